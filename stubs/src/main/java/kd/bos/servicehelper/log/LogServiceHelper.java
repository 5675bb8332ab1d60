/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Writes operation log entries to the application log. */
public class LogServiceHelper {
    private static final Log LOG = LogFactory.getLog("operation-log");

    public static void addLog(AppLogInfo info) {
        LOG.info(info.toString());
    }
}
