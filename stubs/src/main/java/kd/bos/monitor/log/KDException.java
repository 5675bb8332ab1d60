/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.monitor.log;

/** A failure the monitoring log reports. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
