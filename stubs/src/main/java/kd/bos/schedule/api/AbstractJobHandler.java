/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.schedule.api;

public abstract class AbstractJobHandler implements JobHandler {
}
