/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }
}
