package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

public class WFRejectNodesModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private String itemId;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
