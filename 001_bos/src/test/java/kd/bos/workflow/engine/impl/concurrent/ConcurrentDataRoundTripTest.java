/*
 * Saves one staging row with the entity and field names that ConcurrentDataService defines, then
 * reads it back by SQL from t_wf_concurrentdata. It then loads the row through the ORM by type and
 * state, marks it dealdone and deletes it by id. The ORM names and the SQL columns must agree, or
 * the SQL reads would miss what the save wrote.
 */
package kd.bos.workflow.engine.impl.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A staging row saved the way the concurrent data service saves it is seen by SQL and by the loader. */
class ConcurrentDataRoundTripTest {

    @Test
    void savedRowIsReadBackThroughSqlAndOrm() {
        String type = ConcurrentBizType.MESSAGEQUANTITYSUMMARY.getType();
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ConcurrentDataService.ENTITY_CONCURRENTDATA);
        data.set(ConcurrentDataService.DATA, "{\"userId\":7}");
        data.set(ConcurrentDataService.TYPE, type);
        data.set(ConcurrentDataService.STATE, "create");
        data.set(ConcurrentDataService.PARAM, " ");
        data.set(ConcurrentDataService.CREATEDATE, new Date());
        Object id = SaveServiceHelper.save(new DynamicObject[] {data})[0];

        // The row is found by type alone and ds.next() takes the first one, so no other row of
        // this type may be left in the table.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.workflow,
                "select fid, fdata, fstate from t_wf_concurrentdata where ftype = ?", new Object[] {type})) {
            Row row = ds.next();
            assertEquals(id, row.getLong("fid"));
            assertEquals("{\"userId\":7}", row.getString("fdata"));
            assertEquals("create", row.getString("fstate"));
        }

        QFilter f1 = new QFilter(ConcurrentDataService.TYPE, "=", type);
        QFilter f2 = new QFilter(ConcurrentDataService.STATE, "=", "create");
        // state is among the loaded fields so that it can be set and saved back; the results are
        // ordered by create date and capped at 10.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ConcurrentDataService.ENTITY_CONCURRENTDATA,
                "id,data,param,modifydate,state", new QFilter[] {f1, f2}, ConcurrentDataService.CREATEDATE, 10);
        assertEquals(1, loaded.length);
        loaded[0].set(ConcurrentDataService.STATE, "dealdone");
        SaveServiceHelper.save(loaded);
        // When no row matches, the handler returns null, so a lost row fails the equality check
        // instead of throwing.
        Object state = DB.query(DBRoute.workflow, "select fstate from t_wf_concurrentdata where fid = ?",
                new Object[] {id}, rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("dealdone", state);

        // delete returns the number of rows removed; 1 means only the saved row matched the id
        // filter.
        assertEquals(1, DeleteServiceHelper.delete(ConcurrentDataService.ENTITY_CONCURRENTDATA,
                new QFilter[] {new QFilter(ConcurrentDataService.ID, "in", new Object[] {id})}));
    }
}
