/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

/** A bill: a main entity with a bill number field (and possibly a bill type field). */
public class BillEntityType extends MainEntityType {
    private String billNo = "billno";
    private String billType;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
