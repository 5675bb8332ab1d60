package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;

class WorkflowKeyAuditorListPluginTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void deletingAReferencedKeyAuditorIsRefusedWithItsProcesses() throws Exception {
        RequestContext.create().setUserId("1");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        DynamicObject auditor = BusinessDataServiceHelper.newDynamicObject("wf_keyauditor");
        auditor.set("id", 5000000101L);
        auditor.set("number", "KA01");
        auditor.set("name", new LocaleString("Finance auditors"));
        SaveServiceHelper.save(new DynamicObject[] {auditor});
        String insert = "insert into t_wf_basedatarefrecord (fid,fprocnum,ftype,fvalue) values (?,?,?,?)";
        DB.execute(DBRoute.workflow, insert, new Object[] {5000000102L, "Proc_A", "WorkflowKeyAuditor", "5000000101"});
        DB.execute(DBRoute.workflow, insert, new Object[] {5000000103L, "Proc_A", "WorkflowKeyAuditor", "5000000101"});
        FormView view = host.openForm(WorkflowKeyAuditorListPlugin.class.getName());
        host.run(view, new BufferedReader(new StringReader("selectpk 5000000101\nop delete\n")));
        assertEquals(1, view.getMessages().size());
        String tip = view.getMessages().get(0);
        assertTrue(tip.startsWith("tip: Finance auditors"));
        assertEquals(tip.indexOf("Proc_A"), tip.lastIndexOf("Proc_A"));
    }
}
