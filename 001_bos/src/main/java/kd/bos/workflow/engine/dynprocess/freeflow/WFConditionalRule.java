/*
 * Holds a condition either as lines in entryentity or as a plugin name. Both can be set at once,
 * and type is a free string, so nothing here decides which one applies. The rule points back to
 * its owner only through the elementid and property strings, not by reference.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;
import java.io.Serializable;

/**
 * A condition of a flow element (flow condition, skip, auto approval): its lines or a plugin, the element and property it belongs to.
 */
public class WFConditionalRule {

    private String elementid;
    private String property;
    private String type;
    private String plugin;
    /**
     * The lines keep their list order. That order matters because each line's logic joins it to
     * the next.
     */
    private List<WFConditionalEntity> entryentity;

    public String getElementid() {
        return elementid;
    }

    public void setElementid(String elementid) {
        this.elementid = elementid;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public List<WFConditionalEntity> getEntryentity() {
        return entryentity;
    }

    public void setEntryentity(List<WFConditionalEntity> entryentity) {
        this.entryentity = entryentity;
    }

    private static final long serialVersionUID = 1L;

}
