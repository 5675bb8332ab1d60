/*
 * Pairs a bill with a flag that says whether the current user may see it. The bean is
 * serializable.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class CardBillInfo implements Serializable {

    private static final long serialVersionUID = -1529960595450180193L;

    public CardBillInfo() {
    }

    /**
     * The no-argument constructor leaves the flag true; this one lets a caller create a bill entry
     * without permission.
     */
    public CardBillInfo(boolean hasPermission) {
        this.hasPermission = hasPermission;
    }

    private DynamicObject bill;

    private boolean hasPermission = true;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public boolean isHasPermission() {
        return hasPermission;
    }

    public void setHasPermission(boolean hasPermission) {
        this.hasPermission = hasPermission;
    }

}
