/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, WORKFLOW
}
