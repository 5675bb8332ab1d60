/*
 * Drives the cache-clearing plugin on the executing business keys cached per entity number. The
 * first case seeds two keys, one held by an executing async-continuation job, and expects
 * clear-all to keep only that key and show one message. The second clears one key in detail, then
 * clears all, and expects nothing left.
 */
package kd.bos.workflow.support.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

class ClearBillOpVerifyCachePluginTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void clearingAnEntityKeepsTheBillWhoseJobIsRunning() throws Exception {
        RequestContext.create().setUserId("1");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        // Each test uses its own entity number, wf_cachebill or wf_cachebilltwo, so cached keys
        // from one test cannot leak into the other.
        FormMetadataCache.putFormConfig("wf_cachebill", new FormConfig());
        WfCacheHelper.putExecutingBusinesskeysByEntityNumber("8101", "wf_cachebill");
        WfCacheHelper.putExecutingBusinesskeysByEntityNumber("8102", "wf_cachebill");
        // This job row ties business key 8102 to an executing job, the case the clear is expected
        // to spare.
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("wf_job");
        job.set("id", 8103L);
        job.set("businesskey", "8102");
        job.set("jobhandlertype", "async-continuation");
        job.set("state", "executing");
        SaveServiceHelper.save(new DynamicObject[] {job});
        FormView view = host.openForm(ClearBillOpVerifyCachePlugin.class.getName(), "btn_clearcacheall:Button");
        // Script lines run in order, so the text field is set before the button click reads it.
        host.run(view, new BufferedReader(new StringReader("set txt_entitynumber wf_cachebill\nclick btn_clearcacheall\n")));
        assertArrayEquals(new String[] {"8102"}, WfCacheHelper.getExecutingBusinesskeysByEntityNumber("wf_cachebill"));
        // Exactly one message is expected on the view after the partial clear.
        assertEquals(1, view.getMessages().size());
    }

    @Test
    void clearingAnEntityAfterOneBillClearsTheOtherBills() throws Exception {
        RequestContext.create().setUserId("1");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        FormMetadataCache.putFormConfig("wf_cachebilltwo", new FormConfig());
        // Created if absent and merged by key, so a rerun on the same database neither fails nor
        // duplicates row 9736.
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_cachebilltwo (fid BIGINT PRIMARY KEY, fbillno VARCHAR)");
        DB.execute(DBRoute.workflow, "MERGE INTO t_wf_cachebilltwo VALUES (9736, 'B9736')");
        WfCacheHelper.putExecutingBusinesskeysByEntityNumber("9736", "wf_cachebilltwo");
        WfCacheHelper.putExecutingBusinesskeysByEntityNumber("9737", "wf_cachebilltwo");
        FormView view = host.openForm(ClearBillOpVerifyCachePlugin.class.getName(), "btn_clearcacheall:Button", "btn_clearcachedetail:Button");
        // The detail clear of 9736 runs first, then clear-all takes the remaining 9737; no job row
        // exists here, so no key should be spared.
        host.run(view, new BufferedReader(new StringReader("set txt_entitynumber wf_cachebilltwo\nset txt_businesskey 9736\n"
                + "click btn_clearcachedetail\nclick btn_clearcacheall\n")));
        String[] left = WfCacheHelper.getExecutingBusinesskeysByEntityNumber("wf_cachebilltwo");
        // A null array from the cache counts as empty.
        assertEquals(0, left == null ? 0 : left.length);
    }
}
