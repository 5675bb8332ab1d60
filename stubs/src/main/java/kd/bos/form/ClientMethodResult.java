/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import java.util.Map;

/** What a client method answered: whether it worked and the values it gave back. */
public class ClientMethodResult {
    private final Boolean success;
    private final Map<Object, Object> result;

    public ClientMethodResult(Boolean success, Map<Object, Object> result) {
        this.success = success;
        this.result = result;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Map<Object, Object> getResult() {
        return result;
    }
}
