/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.db;

/** A statement parameter with its JDBC type. */
public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }

    public SqlParameter(int dbType, Object value) {
        super(dbType, value);
    }
}
