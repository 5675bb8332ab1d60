package kd.bos.workflow.monitor.plugin;

import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostExample;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

class WorkflowDeadLetterJobListPluginTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void failedJobIsListedAndActivatingRetriesIt() throws Exception {
        signInAsAdmin();
        DB.execute(DBRoute.workflow, "insert into t_wf_deadletterjob (fid,fprocessinstanceid,ftype,fhandlertype,"
                + "fexceptionmsg,ferrortype,fprocesstype,fcreatedate) values (?,?,?,?,?,?,?,?)",
                new Object[] {7301L, 7302L, "message", "donothing-event", "boom", "other", "AuditFlow", new Date()});
        ListView view = (ListView) host.openForm(WorkflowDeadLetterJobListPlugin.class.getName(),
                "billFormId=wf_deadletterjob");
        assertEquals(Collections.singletonList(7301L), view.getRowKeys());
        host.run(view, new BufferedReader(new StringReader("selectpk 7301\nitem toolbarap baractivate\n")));
        assertEquals(Collections.emptyList(), view.getRowKeys());
        DynamicObjectCollection jobs = QueryServiceHelper.query("wf_job", "retries,state",
                new QFilter[] {new QFilter("processinstanceid", "=", 7302L), new QFilter("handlertype", "=", "donothing-event")});
        assertEquals(1, jobs.size());
        assertEquals(3, jobs.get(0).getInt("retries"));
        assertEquals(JobStateEnum.COMPLETED.getNumber(), jobs.get(0).getString("state"));
    }
}
