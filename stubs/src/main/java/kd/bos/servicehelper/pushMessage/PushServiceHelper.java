/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.pushMessage;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Pushes an action to the browsers of users; the stand-in has no browsers and logs each push. */
public class PushServiceHelper {
    private static final Log LOG = LogFactory.getLog(PushServiceHelper.class);

    private PushServiceHelper() {
    }

    public static void sendWebSocketAction(String action, List<Object> args, List<String> userIds) {
        LOG.info(String.format("push %s %s to users %s", action, args, userIds));
    }
}
