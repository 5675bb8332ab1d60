/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

/** A call to the client whose answer comes back to the page later. */
public class ClientCallback {
    /** Which signing client signs. */
    public enum SignClientType {
        Primary, Secondry
    }

    private ClientCallback() {
    }
}
