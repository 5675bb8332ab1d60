/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.ca;

/** The result of checking a bill's signature. */
public class VerifySignInfo {
    private final boolean success;
    private final String message;

    public VerifySignInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
