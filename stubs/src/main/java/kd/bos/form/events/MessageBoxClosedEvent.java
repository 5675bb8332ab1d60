/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/** A confirm was answered. */
public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final MessageBoxResult result;
    private String resultValue;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getResultValue() {
        return resultValue;
    }

    public void setResultValue(String resultValue) {
        this.resultValue = resultValue;
    }
}
