/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.schedule.api;

import kd.bos.context.RequestContext;

public interface JobHandler {
    void execute(RequestContext rc, MessageInfo messageInfo, JobInfo jobInfo);
}
