/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel;

/** One selected row of a list: its primary key and row position. */
public class ListSelectedRow {
    private Object primaryKeyValue;
    private int rowKey;
    private String billNo;
    private String name;
    private String number;
    private boolean allEntryRows;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** A selected bill; with allEntryRows all its entry rows count as selected too. */
    public ListSelectedRow(Object primaryKeyValue, boolean allEntryRows) {
        this.primaryKeyValue = primaryKeyValue;
        this.allEntryRows = allEntryRows;
    }

    public boolean isAllEntryRows() {
        return allEntryRows;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
