/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.schedule.api;

/** Where a job handler gets the objects it runs with; the platform hands one to each handler. */
public interface ObjectFactory {
}
