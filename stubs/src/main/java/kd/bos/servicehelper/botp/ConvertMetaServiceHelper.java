/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** The tables of the bill tracker: botp_tabledefine (id, entitynumber), one per entity. */
public class ConvertMetaServiceHelper {
    private static final String TABLES = "botp_tabledefine";

    private ConvertMetaServiceHelper() {
    }

    /** The table with the id, or null. */
    public static TableDefine loadTableDefine(Long tableId) {
        DynamicObject row = ORM.create().queryOne(TABLES, "id,entitynumber", new QFilter[] {new QFilter("id", "=", tableId)});
        return row == null ? null : new TableDefine(row.getLong("id"), row.getString("entitynumber"));
    }

    /** The table of the entity, made on first use. */
    static synchronized TableDefine loadTableDefine(String entityNumber) {
        DynamicObject row = ORM.create().queryOne(TABLES, "id,entitynumber", new QFilter[] {new QFilter("entitynumber", "=", entityNumber)});
        if (row != null) {
            return new TableDefine(row.getLong("id"), entityNumber);
        }
        DynamicObject table = ORM.create().newDynamicObject(TABLES);
        table.set("entitynumber", entityNumber);
        Object id = ORM.create().save(new DynamicObject[] {table})[0];
        return new TableDefine(((Number) id).longValue(), entityNumber);
    }
}
