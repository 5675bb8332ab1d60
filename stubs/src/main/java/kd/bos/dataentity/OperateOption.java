/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Named option values handed to an operation. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
