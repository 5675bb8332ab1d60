/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    boolean isPrimaryKey();

    /** The JDBC type of the column (java.sql.Types). */
    int getDbType();
}
