/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

    public int getValue() {
        return ordinal();
    }
}
