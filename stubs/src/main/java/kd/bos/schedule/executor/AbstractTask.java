/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A scheduled task: the schedule runs it with the request context and the job's parameters. */
public abstract class AbstractTask {
    public abstract void execute(RequestContext context, Map<String, Object> param) throws KDException;
}
