/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.botp.runtime;

/** The table of an entity as the bill tracker names it: a table id for an entity number. */
public class TableDefine {
    private final Long tableId;
    private final String entityNumber;

    public TableDefine(Long tableId, String entityNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
