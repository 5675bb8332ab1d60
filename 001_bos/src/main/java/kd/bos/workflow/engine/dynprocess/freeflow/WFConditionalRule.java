package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.List;

public class WFConditionalRule implements Serializable {

    private static final long serialVersionUID = 1L;
    private String elementid;
    private String type;
    private String property;
    private String plugin;
    private List<WFConditionalEntity> entryentity;

    public String getElementid() {
        return elementid;
    }

    public void setElementid(String elementid) {
        this.elementid = elementid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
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
}
