package kd.bos.workflow.monitor.plugin;

import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostExample;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class WorkflowProcessInstancePluginTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void runningInstanceIsListedAndSuspended() throws Exception {
        signInAsAdmin();
        DB.execute(DBRoute.workflow, "insert into t_wf_execution (fid,fprocinstid,fisscope,fisactive,fprocesstype,"
                + "fbillno,fsuspensionstate) values (?,?,?,?,?,?,?)",
                new Object[] {7401L, 7401L, "1", "1", "AuditFlow", "BX-1", "enable"});
        DB.execute(DBRoute.workflow, "insert into t_wf_execution (fid,fprocinstid,fisscope,fprocesstype) values (?,?,?,?)",
                new Object[] {7402L, 7402L, "1", "BizFlow"});
        ListView view = (ListView) host.openForm(WorkflowProcessInstancePlugin.class.getName(), "billFormId=wf_execution");
        assertEquals(Collections.singletonList(7401L), view.getRowKeys());
        host.run(view, new BufferedReader(new StringReader("selectpk 7401\nitem toolbarap suspend\nconfirm Yes\n")));
        assertEquals("disable", QueryServiceHelper.queryOne("wf_execution", "suspensionstate",
                new QFilter[] {new QFilter("id", "=", 7401L)}).getString("suspensionstate"));
    }
}
