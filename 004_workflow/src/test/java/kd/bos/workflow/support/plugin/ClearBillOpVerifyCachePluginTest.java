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
        FormMetadataCache.putFormConfig("wf_cachebill", new FormConfig());
        WfCacheHelper.putExecutingBusinesskeysByEntityNumber("8101", "wf_cachebill");
        WfCacheHelper.putExecutingBusinesskeysByEntityNumber("8102", "wf_cachebill");
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("wf_job");
        job.set("id", 8103L);
        job.set("businesskey", "8102");
        job.set("jobhandlertype", "async-continuation");
        job.set("state", "executing");
        SaveServiceHelper.save(new DynamicObject[] {job});
        FormView view = host.openForm(ClearBillOpVerifyCachePlugin.class.getName(), "btn_clearcacheall:Button");
        host.run(view, new BufferedReader(new StringReader("set txt_entitynumber wf_cachebill\nclick btn_clearcacheall\n")));
        assertArrayEquals(new String[] {"8102"}, WfCacheHelper.getExecutingBusinesskeysByEntityNumber("wf_cachebill"));
        assertEquals(1, view.getMessages().size());
    }
}
