/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Queries on entities: plain rows with the selected fields. */
public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, Object pk) {
        return ORM.create().exists(entityName, pk);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.create().exists(entityName, filters);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /** Plain rows: each field as its column holds it (a multi-language text as its text). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        try (DataSet ds = ORM.create().queryDataSet(entityName, selectFields, filters, orderBys, top)) {
            return ORM.create().toPlainDynamicObjectCollection(ds);
        }
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return ORM.create().queryDataSet(entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return ORM.create().queryDataSet(entityName, selectFields, filters, orderBys, top);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        try (DataSet ds = ORM.create().queryDataSet(entityName, "id", filters, orderBys, top)) {
            for (Row row : ds) {
                pks.add(row.get(0));
            }
        }
        return pks;
    }
}
