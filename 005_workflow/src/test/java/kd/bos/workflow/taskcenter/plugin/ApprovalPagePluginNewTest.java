package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;

/** A user's running approval task opens on the approval page; submitting "Agree" completes it and ends the process. */
class ApprovalPagePluginNewTest {
    private static final String MODEL = "{\"resourceId\":\"proc1\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"process_id\":\"claim\",\"name\":\"Claim\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit\"}},"
            + "{\"resourceId\":\"audit\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Approve\",\"decisionoptions\":["
            + "{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\",\"defaultdecision\":true}]},"
            + "\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /** The process instance and bill every row of the running task carries. */
    private static final Object[] BILL = {"processinstanceid", 7106L, "processdefinitionid", 7102L, "businesskey", "7105",
        "entitynumber", "wf_testbill"};

    private static final Object[] RUNNING = {"active", "1", "suspensionstate", "1"};

    private static DynamicObject row(String entity, long id, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Object[]) {
                row(row, (Object[]) values[i]);
            } else {
                row.set((String) values[i], values[++i]);
            }
        }
        return row;
    }

    private static void row(DynamicObject row, Object[] values) {
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
    }

    @Test
    void approvalPageOpensOnTheTaskAndSubmits() throws Exception {
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        RequestContext.create().setUserId("7101");
        SaveServiceHelper.save(new DynamicObject[] {
            row("bos_user", 7101L, "enable", "1", "name", "Wang"),
            row("wf_processdefinition", 7102L, "key", "claim", "version", "1", "type", "AuditFlow", "resourceid", 7103L),
            row("wf_resource", 7103L, "content", new LocaleString(MODEL)),
            row("wf_task", 7104L, BILL, RUNNING, "executionid", 7107L, "taskdefinitionkey", "audit", "source", "wf", "display", "1",
                "createdate", new Date(), "subject", new LocaleString("Travel claim"), "name", new LocaleString("Approve")),
            row("wf_participant", 7108L, "taskid", 7104L, "userid", 7101L, "type", "participant", "createdate", new Date()),
            row("wf_hiparticipant", 7109L, "taskid", 7104L, "userid", 7101L, "type", "participant", "createdate", new Date()),
            row("wf_execution", 7106L, BILL, RUNNING, "parentid", 0L),
            row("wf_execution", 7107L, BILL, RUNNING, "parentid", 7106L, "activityid", "audit"),
            row("wf_hiprocinst", 7106L, BILL)});
        FormView view = host.openForm(ApprovalPagePluginNew.class.getName(), "taskId=\"7104\"", "type=toHandle",
                "combo_decision:ComboEdit");
        assertEquals("Agree_and_Consent_and_approve", view.getModel().getValue("combo_decision"));
        // What the platform has once the bill page inside has loaded, and the empty attachment field.
        view.getPageCache().put("billLoadingEnded", "true");
        view.getModel().setValue("process_attachment", new DynamicObjectCollection());
        view.getModel().setValue(ApprovalPagePluginNew.MSG_APPROVAL, new LocaleString("fine"));
        host.run(view, new BufferedReader(new StringReader("click btnsubmit_approval\n")));
        assertEquals(0, view.getMessages().size());
        assertTrue(view.isClosed());
        assertFalse(QueryServiceHelper.exists("wf_task", 7104L));
        DynamicObject comment = QueryServiceHelper.queryOne("wf_hicomment", "message,userid",
            new QFilter[] {new QFilter("taskid", "=", 7104L)});
        assertEquals("fine", comment.getString("message"));
        assertEquals(7101L, comment.getLong("userid"));
        assertNotNull(QueryServiceHelper.queryOne("wf_hiprocinst", "endtime",
            new QFilter[] {new QFilter("id", "=", 7106L)}).getDate("endtime"));
    }
}
