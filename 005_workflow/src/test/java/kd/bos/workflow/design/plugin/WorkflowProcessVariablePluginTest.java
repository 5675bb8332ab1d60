/*
 * Checks that the process variable panel undoes a rename of a variable that a sequence flow's
 * condition uses. The nested Designer is the parent view's plugin and supplies the graph the panel
 * inspects. In that graph, flow F1, named "Long leave", has a condition entry naming the parameter
 * "days". The test opens the panel as a child of the designer view, adds a row named "days" and
 * then renames it. It expects the old name to come back and a new message naming the flow.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.design.graph.model.GraphModel;

class WorkflowProcessVariablePluginTest {

    /**
     * The graph is start, then flow f1, then end. The paramnumber "days" in f1's conditionalrule
     * entry is what links the variable to the flow.
     */
    private static final String MODEL = "{\"resourceId\":\"proc1\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"process_id\":\"leave\",\"name\":\"Leave\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}],\"childShapes\":[]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{\"name\":\"Long leave\",\"number\":\"F1\","
            + "\"conditionalrule\":{\"type\":\"sequenceFlow\",\"expression\":\"${days > 3}\",\"entryentity\":[{\"paramnumber\":\"days\"}]}},"
            + "\"target\":{\"resourceId\":\"end\"},\"childShapes\":[]},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{},\"childShapes\":[]}]}";

    /** The designer the panel belongs to: it holds the graph of the model being edited. */
    public static class Designer extends AbstractWorkflowConfigPlugin {
        private final GraphModel graphModel = new GraphModel("AuditFlow", MODEL);

        @Override
        public GraphModel getGraphModel() {
            return graphModel;
        }

        @Override
        protected String getType() {
            return "designer";
        }

        @Override
        protected void initGraphModel(String modelJson) {
        }
    }

    @Test
    void renamingAVariableAConditionUsesIsUndone() {
        RequestContext.create().setUserId("1");
        FormView designer = new FormView(new FormShowParameter(), null);
        designer.addPlugin(new Designer());
        FormView panel = new FormView(new FormShowParameter(), designer);
        // Only these two controls are declared; the variables entry itself comes from creating
        // rows in the model.
        panel.declareControl("variables_name", TextEdit.class);
        panel.declareControl("variables_defaultvalue", TextEdit.class);
        panel.addPlugin(new WorkflowProcessVariablePlugin());
        panel.open();
        int row = panel.getModel().createNewEntryRow("variables");
        panel.getModel().setValue("variables_name", "days", row);
        // The message count is taken before the rename so that get(before) reads the first message
        // the rename produced.
        int before = panel.getMessages().size();
        panel.getModel().setValue("variables_name", "leaveDays", row);
        // The value stays "days" because the plugin rejected the change to "leaveDays".
        assertEquals("days", panel.getModel().getValue("variables_name", row));
        String tip = panel.getMessages().get(before);
        assertTrue(tip.contains("Long leave") && tip.contains("F1"), tip);
    }
}
