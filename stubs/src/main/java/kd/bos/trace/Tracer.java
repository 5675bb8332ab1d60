/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.trace;

/** Starts traced pieces of work. */
public class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
