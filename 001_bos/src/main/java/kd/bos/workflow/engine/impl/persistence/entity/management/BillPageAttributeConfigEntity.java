package kd.bos.workflow.engine.impl.persistence.entity.management;

/** How a node shows one field of the bill page: the field's number and whether it is hidden. */
public class BillPageAttributeConfigEntity {

    protected String fieldnumber;

    public String getFieldnumber() {
        return fieldnumber;
    }

    protected boolean hide;

    public boolean isHide() {
        return hide;
    }

}
