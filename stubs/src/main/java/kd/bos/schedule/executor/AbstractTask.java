/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** A scheduled task: the schedule runs it with the request context and the job's parameters. */
public abstract class AbstractTask {
    private static final Log log = LogFactory.getLog(AbstractTask.class);

    private volatile boolean stopped;

    public abstract void execute(RequestContext context, Map<String, Object> param) throws KDException;

    /** Reports how far the task got (0 to 100), with a description and data for the caller. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        log.info(String.format("%s progress %d%% %s %s", getClass().getName(), progress, desc,
                customData == null ? "" : customData));
    }

    /** Hands data back to whoever started the task. */
    public void feedbackCustomdata(Map<String, Object> customData) {
        log.info(String.format("%s result %s", getClass().getName(), customData));
    }

    /** Whether the task was asked to stop. */
    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }
}
