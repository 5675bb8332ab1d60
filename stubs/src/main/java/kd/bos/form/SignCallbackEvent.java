/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import java.util.EventObject;

public class SignCallbackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    
    public SignCallbackEvent(Object source) {
        super(source);
    }
}
