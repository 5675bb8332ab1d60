/*
 * Checks the dead letter job list and the instance monitor's error list against dead letter rows
 * in t_wf_deadletterjob. The first test inserts a row by hand, lists it, and activates it; the job
 * it turns back into is found in wf_job by its instance and handler type. The second test makes a
 * real dead letter: it deploys a flow whose condition cannot be parsed, starts it, and forces its
 * timer jobs to run until the job fails for good. It then checks that the error list shows that
 * dead letter beside a hand-made untyped one, and that handling opens the process scheme form.
 * Both tests drive forms through the shared host with scripted command lines, and they must sign
 * in first.
 */
package kd.bos.workflow.monitor.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireTimerJobsTask;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Each test signs in again and relies on the workflow tables holding no other dead letters for the
 * rows and counts it asserts.
 */
class WorkflowDeadLetterJobListPluginTest {
    /**
     * The host's output goes to an in-memory buffer, so scripted runs print nothing to the
     * console.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void failedJobIsListedAndActivatingRetriesIt() throws Exception {
        signInAsAdmin();
        // The dead letter is written straight to the table with id 7301 on instance 7302; its
        // handler type is what the wf_job query below matches on after activation.
        DB.execute(DBRoute.workflow, "insert into t_wf_deadletterjob (fid,fprocessinstanceid,ftype,fhandlertype,"
                + "fexceptionmsg,ferrortype,fprocesstype,fcreatedate) values (?,?,?,?,?,?,?,?)",
                new Object[] {7301L, 7302L, "message", "donothing-event", "boom", "other", "AuditFlow", new Date()});
        ListView view = (ListView) host.openForm(WorkflowDeadLetterJobListPlugin.class.getName(),
                "billFormId=wf_deadletterjob");
        // Exactly the inserted row is listed, so the list must not be filtered away from the
        // "message" type or the AuditFlow process type.
        assertEquals(Collections.singletonList(7301L), view.getRowKeys());
        // Each script line is one host command: select the row by primary key, then click the
        // activate item on the toolbar.
        host.run(view, new BufferedReader(new StringReader("selectpk 7301\nitem toolbarap baractivate\n")));
        // Activation removes the dead letter, so the refreshed list is empty.
        assertEquals(Collections.emptyList(), view.getRowKeys());
        // The job that activation produced is found by the dead letter's instance and handler
        // type, not by its id.
        DynamicObjectCollection jobs = QueryServiceHelper.query("wf_job", "retries,state",
                new QFilter[] {new QFilter("processinstanceid", "=", 7302L), new QFilter("handlertype", "=", "donothing-event")});
        assertEquals(1, jobs.size());
        // The job carries 3 retries again, and its completed state shows it has already run.
        assertEquals(3, jobs.get(0).getInt("retries"));
        assertEquals(JobStateEnum.COMPLETED.getNumber(), jobs.get(0).getString("state"));
    }

    /**
     * A job failing on a condition that cannot be parsed leaves a dead letter of that type: the instance monitor's error
     * list shows it and an untyped one of the instance, and handle opens the scheme to mend the condition in.
     */
    @Test
    void aConditionParseDeadLetterIsListedForItsInstanceAndHandledInItsScheme() throws Exception {
        signInAsAdmin();
        // The engine must be running for deploy, the process start and timer acquisition.
        startEngine("1");
        // The condition on the flow out of start is not a complete expression, so evaluating it
        // fails and the job that moves the token cannot succeed.
        String version = deploy("l13cond", "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"l13cond\"},"
                + "\"childShapes\":[{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
                + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{\"conditionalrule\":{\"expression\":\"${amount >}\"}},"
                + "\"target\":{\"resourceId\":\"end\"}},{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}");
        // The business key "3410" ties the instance to its timer jobs, the dead letter and the
        // hand-made row below.
        ServiceFactory.getService(WorkflowService.class).startProcessInstanceByKeyAndVersion("3410", "l13cond", version, new HashMap<>());
        // Each pass makes every timer job of the bill due at once and then runs one acquisition.
        // After two passes the failing job has become a dead letter, which the query below expects
        // to find.
        for (int i = 0; i < 2; i++) {
            DB.execute(DBRoute.workflow, "UPDATE t_wf_timerjob SET fduedate = ? WHERE fbusinesskey = ?", new Object[] {new Date(0L), "3410"});
            new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
        }
        // queryOne takes the dead letter of this bill; its id and instance are used by both forms
        // below.
        DynamicObject dead = QueryServiceHelper.queryOne("wf_deadletterjob", "id,processinstanceid", new QFilter[] {new QFilter("businesskey", "=", "3410")});
        // The second row has only id, instance and business key, so it has no type; it must still
        // show in the instance's error list.
        DB.execute(DBRoute.workflow, "insert into t_wf_deadletterjob (fid,fprocessinstanceid,fbusinesskey) values (?,?,?)",
                new Object[] {3411L, dead.getLong("processinstanceid"), "3410"});
        ListView monitor = (ListView) host.openForm(WorkflowProcessInstancePlugin.class.getName(), "billFormId=wf_execution");
        // The error message item opens the error list for the selected instance.
        host.run(monitor, new BufferedReader(new StringReader("selectpk " + dead.getLong("processinstanceid") + "\nitem toolbarap barerrormessage\n")));
        // A newly opened form is the last child of the monitor's parent view.
        List<FormView> opened = ((FormView) monitor.getParentView()).getChildren();
        // The untyped row 3411 comes first, then the condition parse dead letter.
        assertEquals(List.of(3411L, dead.getLong("id")), ((ListView) opened.get(opened.size() - 1)).getRowKeys());
        ListView list = (ListView) host.openForm(WorkflowDeadLetterJobListPlugin.class.getName(), "billFormId=wf_deadletterjob");
        // Handle on the condition dead letter opens the form where the condition can be mended.
        host.run(list, new BufferedReader(new StringReader("selectpk " + dead.getLong("id") + "\nitem toolbarap handle\n")));
        opened = ((FormView) list.getParentView()).getChildren();
        assertEquals("wf_processconfig_scheme", opened.get(opened.size() - 1).getFormShowParameter().getFormId());
        // The instance is abandoned, so later acquisitions in other tests do not pick up its
        // failing job again.
        ServiceFactory.getService(WorkflowService.class).getManagementService().abandonProInstance(dead.getLong("processinstanceid"));
    }
}
