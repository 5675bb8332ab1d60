/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.workflow;

import java.util.Map;

import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.message.MessageServiceHelper;

/**
 * The message center as other applications call it: the workflow application serves it under the
 * name MessageCenterService from its own service factory.
 */
public class MessageCenterServiceHelper {
    private static final String WORKFLOW_FACTORY = "kd.bos.workflow.service.impl.ServiceFactory";

    private MessageCenterServiceHelper() {
    }

    private static Object invoke(String methodName, Object... params) {
        return ServiceLookup.lookup(DispatchService.class, "wf").invoke(WORKFLOW_FACTORY, "MessageCenterService", methodName, params);
    }

    /** Sends the message (a message info of the message center). */
    public static Object sendMessage(Object messageInfo) {
        return invoke("sendMessage", messageInfo);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> params) {
        return (Map<String, Object>) invoke("builMessageUrl", formId, mobFormId, pkId, params);
    }

    /** The channel numbers of the message type, comma-separated. */
    public static String getChannelsOfMsgType(String typeNumber) {
        return MessageServiceHelper.getChannelsByMsgTypeNum(typeNumber);
    }
}
