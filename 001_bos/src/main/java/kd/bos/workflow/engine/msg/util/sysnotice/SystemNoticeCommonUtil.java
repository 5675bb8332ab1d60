/*
 * Sends a workflow notice as the showSystemNotice web socket action, addressed to the users the
 * map lists, with the whole map passed unchanged as the action's single argument.
 */
package kd.bos.workflow.engine.msg.util.sysnotice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

/**
 * Shows a system notice (a popup in the users' open pages) through the host's web socket push.
 */
public class SystemNoticeCommonUtil {
    private static Log logger = LogFactory.getLog(SystemNoticeCommonUtil.class);
    /** Milliseconds a notice stays when the message does not say otherwise. */
    public static final long TIMEOUT = 5000L;
    private static final String ACTION = "showSystemNotice";

    private SystemNoticeCommonUtil() {
    }

    /**
     * The notice's settings (showType, timeOut, url, duration, clickClassName, content, title,
     * msgId, msgType, toAll) go to every user of "userId".
     */
    public static void sendSystemNoticeMessage(Map<String, Object> param) {
        List<String> users = new ArrayList<>();
        Object userIds = param.get("userId");
        // Anything other than a List under "userId" leaves the user list empty; ids are passed as
        // text.
        if (userIds instanceof List) {
            for (Object userId : (List<?>) userIds) {
                users.add(String.valueOf(userId));
            }
        }
        List<Object> args = new ArrayList<>(1);
        args.add(param);
        PushServiceHelper.sendWebSocketAction(ACTION, args, users);
        // The log line names the notice by its msgId and lists the receivers it was sent to.
        logger.info(String.format("system notice %s sent to %s", param.get("msgId"), users));
    }
}
