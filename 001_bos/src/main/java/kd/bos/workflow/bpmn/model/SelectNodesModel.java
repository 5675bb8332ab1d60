package kd.bos.workflow.bpmn.model;

public class SelectNodesModel extends BaseElement {

    protected String itemId;

    public String getItemId() {
        return itemId;
    }

    protected String name;

    public String getName() {
        return name;
    }

}
