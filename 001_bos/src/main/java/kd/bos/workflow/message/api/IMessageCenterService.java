package kd.bos.workflow.message.api;

import java.util.Map;

/**
 * The message center as other applications call it.
 */
public interface IMessageCenterService {
    /**
     * The link that opens a bill from a message: "data" holds the URL, "success" whether it could
     * be built.
     */
    Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> params);
}
