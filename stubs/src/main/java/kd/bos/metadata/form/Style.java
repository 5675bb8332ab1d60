/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** The style of a designed control: its margin and padding. */
public class Style {
    private Margin margin;
    private Margin padding;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Margin getPadding() {
        return padding;
    }

    public void setPadding(Margin padding) {
        this.padding = padding;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (margin != null) {
            map.put("m", margin.toMap());
        }
        if (padding != null) {
            map.put("p", padding.toMap());
        }
        return map;
    }
}
