/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity;

/** A statement parameter with its name and JDBC type (java.sql.Types). */
public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public SqlParameter(int dbType, Object value) {
        this(null, dbType, value);
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
