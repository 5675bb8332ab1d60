/*
 * Saves one wf_participant row of type coordinate for task 9100, then opens the coordinate-records
 * form for that task with automatic coordinates excluded. It checks that the entry grid shows
 * exactly that participant, taking the assignee name from the row's username.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WorkflowViewCoordinateRecordsPluginTest {
    /**
     * Host output is discarded.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void pendingCoordinatorIsListedWithoutTheMarker() throws Exception {
        RequestContext.create().setUserId("1");
        // The participant row is built field by field. Its type "coordinate" and task id 9100 are
        // what the form's query matches.
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("wf_participant");
        link.set("id", 9101L);
        link.set("taskid", 9100L);
        link.set("userid", 9102L);
        link.set("ownerid", 9103L);
        link.set("type", "coordinate");
        link.set("username", "Li");
        SaveServiceHelper.save(new DynamicObject[] {link});
        // The task id is passed as a quoted string and the flag as a plain false, both in
        // key=value form.
        FormView view = host.openForm(WorkflowViewCoordinateRecordsPlugin.class.getName(), "taskid=\"9100\"",
                "containAutoCoordinate=false");
        // One row means the single coordinate participant was found and nothing else was added.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("Li", view.getModel().getValue("assignee", 0));
    }
}
