/*
 * Checks that the back-node selection page, opened on the nodes that
 * DesignerModelUtil.getPreviousNodes finds before "end" in a small model, stays open when OK is
 * clicked with no row selected, and returns the chosen node's id once a row is selected. The node
 * list is serialized to JSON, and that JSON string is serialized once more to form the page's
 * "nodes" parameter.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.design.util.DesignerModelUtil;

class WfBackNodeSelectPluginTest {

    /**
     * A straight line start → f1 → k_AuditTask3 → f2 → end, so the one approval node that comes
     * before "end" is k_AuditTask3, and that id is the one the page must return.
     */
    private static final String MODEL = "{\"resourceId\":\"node_1\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"back\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"k_AuditTask3\"}},"
            + "{\"resourceId\":\"k_AuditTask3\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Approve\",\"number\":\"AuditTask3\"},\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    @Test
    void theChosenNodeOfTheModelComesBackWithItsId() throws Exception {
        String nodes = SerializationUtils.toJsonString(DesignerModelUtil.getPreviousNodes(MODEL, "end"));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        FormView page = host.openForm(WfBackNodeSelectPlugin.class.getName(), "formId=wf_backnodeselect",
                "nodes=" + SerializationUtils.toJsonString(nodes), "btnok:Button", "btncancel:Button", "entryentity:EntryGrid");
        // OK with no row selected must not close the page; the assertion after this run depends on
        // that refusal.
        host.run(page, new BufferedReader(new StringReader("click btnok\n")));
        assertFalse(page.isClosed());
        // Row 0 is the only node the model yields, so selecting it and clicking OK closes the page
        // with that node's map as return data.
        host.run(page, new BufferedReader(new StringReader("select entryentity 0\nclick btnok\n")));
        assertEquals("k_AuditTask3", ((Map<?, ?>) page.getReturnData()).get("id"));
    }
}
