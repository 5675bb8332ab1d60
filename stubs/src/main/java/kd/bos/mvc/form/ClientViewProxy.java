/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/** What a page sends to the client: its actions and control method calls, kept in order; and the client's control states. */
public class ClientViewProxy implements IClientViewProxy {
    private final List<String> actions = new ArrayList<>();
    private final Map<String, Object> viewStates = new LinkedHashMap<>();

    @Override
    public void addAction(String action, Object param) {
        // The action is kept here only as text in this stub; the platform's proxy sends it to the
        // client with the response.
        actions.add(action + " " + param);
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        actions.add(key + "." + methodName + Arrays.deepToString(args));
    }

    @Override
    public Object getViewState(String key) {
        return viewStates.get(key);
    }

    public void setViewState(String key, Object state) {
        viewStates.put(key, state);
    }

    public List<String> getActions() {
        return actions;
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        actions.add(key + "." + property + "=" + value);
    }
}
