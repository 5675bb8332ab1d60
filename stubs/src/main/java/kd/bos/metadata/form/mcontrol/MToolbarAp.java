/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.mcontrol;

import java.util.Map;

import kd.bos.metadata.form.control.ToolbarAp;

/** The design of a mobile toolbar. */
public class MToolbarAp extends ToolbarAp {
    private int itemStyle;

    public void setItemStyle(int itemStyle) {
        this.itemStyle = itemStyle;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        meta.put("itemStyle", itemStyle);
        return meta;
    }
}
