/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import java.util.EventObject;

/** The client signed (or failed to): its answer and the text it was asked to sign. */
public class SignCallbackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ClientMethodResult result;
    private final String clearText;

    public SignCallbackEvent(Object source, ClientMethodResult result, String clearText) {
        super(source);
        this.result = result;
        this.clearText = clearText;
    }

    public ClientMethodResult getResult() {
        return result;
    }

    public String getClearText() {
        return clearText;
    }
}
