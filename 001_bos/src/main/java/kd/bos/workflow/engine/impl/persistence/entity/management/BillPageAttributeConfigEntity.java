/*
 * A plain holder for one field's display settings, with getters only. Its protected fields have no
 * setters here, so only subclasses or code in the same package can assign them.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * How a node shows one field of the bill page: the field's number and name, whether it is hidden and
 * whether it may be modified.
 */
public class BillPageAttributeConfigEntity {

    protected String fieldnumber;

    public String getFieldnumber() {
        return fieldnumber;
    }

    protected boolean hide;

    public boolean isHide() {
        return hide;
    }

    protected String fieldname;

    public String getFieldname() {
        return fieldname;
    }

    protected boolean modify;

    public boolean isModify() {
        return modify;
    }
}
