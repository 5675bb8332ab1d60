/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** Space around a designed control, side by side (values such as "8px"). */
public class Margin {
    private String top;
    private String right;
    private String bottom;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        ControlAp.put(map, "t", top);
        ControlAp.put(map, "r", right);
        ControlAp.put(map, "b", bottom);
        ControlAp.put(map, "l", left);
        return map;
    }
}
