/*
 * Records a chosen node as its item id, name and documentation text. Every field has a setter, so
 * code outside the package can fill and change it after creating it.
 */
package kd.bos.workflow.bpmn.model;

public class SelectNodesModel extends BaseElement {

    protected String itemId;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected String documentation;

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

}
