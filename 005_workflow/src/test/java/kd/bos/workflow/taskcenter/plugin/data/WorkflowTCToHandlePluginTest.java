/*
 * Tests the to-do list plugin against stored data. Each test stores tasks, each with one
 * participant row and one bill row, sets the current user, and opens the list form through the
 * host. It then checks which task ids come back as row keys. A subject link click should open an
 * approval page child carrying that task id. Added QFilters should narrow the rows by subject or
 * bill number.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostExample;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * The to-do list shows the tasks the current user takes part in, and only those; a subject link opens the approval page;
 * a subject filter keeps the tasks of that subject, a bill number filter those of that bill.
 */
class WorkflowTCToHandlePluginTest {
    /**
     * Host output goes into a byte array nobody reads, so running commands prints nothing to the
     * console.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /**
     * Uses three ids per task, one in each entity. For example, task(7002, 7001) stores wf_task
     * 7002 with billno "BILL-7002" and businesskey "7004". It stores wf_participant 7003 tying
     * user 7001 to that task, and wf_testbill 7004, the bill the businesskey names.
     */
    private static void task(long id, long userId) {
        SaveServiceHelper.save(new DynamicObject[] {row("wf_task", id, "billno", "BILL-" + id, "entitynumber", "wf_testbill",
            "businesskey", String.valueOf(id + 2), "display", "1", "createdate", new Date(), "subject", new LocaleString("Travel claim " + id)),
            row("wf_participant", id + 1, "taskid", id, "userid", userId, "type", "participant", "createdate", new Date()),
            row("wf_testbill", id + 2)});
    }

    /** The to-do list of the user, opened once the given tasks (task id, user id) are stored. */
    private ListView toHandleList(String userId, long... tasks) throws Exception {
        // Sets a system property, so it stays set for later tests in the same JVM.
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        // Participant rows store the user as a long, so the string given here must be the same
        // number, e.g. "7001" for 7001L.
        RequestContext.create().setUserId(userId);
        // The varargs are read as (task id, user id) pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last tasks[i + 1].
        for (int i = 0; i < tasks.length; i += 2) {
            task(tasks[i], tasks[i + 1]);
        }
        return (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName());
    }

    @Test
    void toHandleListShowsTheUsersTask() throws Exception {
        // Task 7002 belongs to user 7001 and task 7004 to user 7009, so only 7002 may show for
        // user 7001.
        ListView view = toHandleList("7001", 7002L, 7001L, 7004L, 7009L);
        host.run(view, new BufferedReader(new StringReader("refresh\nlistlink subject 0\n")));
        assertEquals(List.of(7002L), view.getRowKeys());
        // The approval page is looked for as the first child of the list's parent view, which is
        // where the link click is expected to open it.
        FormShowParameter approval = ((FormView) view.getParentView()).getChildren().get(0).getFormShowParameter();
        assertEquals("wf_approvalpage_bac", approval.getFormId());
        assertEquals(7002L, approval.getCustomParams().get("taskId"));
        assertEquals("toHandle", approval.getCustomParams().get("type"));
    }

    @Test
    void toHandleListFiltersBySubject() throws Exception {
        // Both tasks belong to the current user, so only the filter decides which row remains.
        ListView view = toHandleList("7011", 7012L, 7011L, 7014L, 7011L);
        ((BillList) view.getControl("billlistap")).getQueryFilterParameter().getQFilters()
                .add(new QFilter("subject", "like", "%claim 7014%"));
        view.refresh();
        assertEquals(List.of(7014L), view.getRowKeys());
        List<QFilter> filters = ((BillList) view.getControl("billlistap")).getQueryFilterParameter().getQFilters();
        // Replaces the subject filter, the last one added, instead of adding a second. With both
        // filters applied no task would match both, and the list would be empty.
        filters.set(filters.size() - 1, new QFilter("billno", "like", "%BILL-7012%"));
        view.refresh();
        assertEquals(List.of(7012L), view.getRowKeys());
    }
}
