/*
 * Tests the workflow designer page and its node property panels end to end. A model graph is saved
 * through RepositoryService: MODEL, often extended by string replacement. The designer form is
 * opened on it with HostExample, and WorkflowDesigner.loadData fills its graph model.
 * WorkflowDesigner.change selects a cell, which opens that cell's panel as the designer's last
 * child form. The panel's plugin then runs scripted commands, the graph model's JSON is posted
 * back, and "click save" stores it. Assertions read the saved resource JSON (savedNode), parse it
 * into a BPMN model with ProcessDefinitionUtil, reopen panels to see values shown again, copy
 * models with dulicateAndSaveModel, or deploy and start processes. The helpers panel,
 * openAuditPanel, tabPage and designCallActivity share this open, select, run, post back, save
 * order.
 */
package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.definition;
import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
import static kd.bos.workflow.engine.impl.EngineRunSupport.participants;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startProcess;
import static kd.bos.workflow.engine.impl.EngineRunSupport.task;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.ApprovalBillPlugin;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCToHandlePlugin;

class WorkflowDesignerIDEPluginTest {

    /**
     * The diagram root's resourceId node_1 is the cell that tests select as "Diagram" to open the
     * process panel. Tests edit this JSON by plain text replacement, and each anchor matches only
     * one place. The text "resourceId":"end"}} matches only the close of f1's target, so replacing
     * it adds a new shape just after f1. The text "properties":{},"target" matches only f1's
     * properties. Lower-case "designed" matches only process_id, since the name is "Designed".
     */
    private static final String MODEL = "{\"resourceId\":\"node_1\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"process_id\":\"designed\",\"name\":\"Designed\",\"orgUnitId\":\"100000\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    /**
     * A mutable HashMap rather than Map.of, because openAuditPanel adds further keys to the map
     * this returns.
     */
    private static Map<String, Object> param(String key, Object value) {
        Map<String, Object> param = new HashMap<>();
        param.put(key, value);
        return param;
    }

    @Test
    void aSelectedNodeOpensItsPanelAndANodeRemovedAgainIsNotSaved() throws Exception {
        signInAsAdmin();
        // Each test starts the engine again and takes the repository service from the engine
        // returned.
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = new ModelEntityImpl();
        model.setKey("designed");
        model.setName("Designed");
        model.setType("AuditFlow");
        // After saveModel the entity carries the id and BPMN resource id that the rest of the test
        // opens and reads.
        repository.saveModel(model, param("graph_json", MODEL));

        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        // Entries of the form key:type declare a control of that type on the opened form. Here
        // that is the WorkflowDesigner control, which the test fetches and drives directly.
        FormView designer = host.openForm(WorkflowDesignerIDEPlugin.class.getName(), "formId=ide_workflowdesigner",
                "model_type=WorkflowModel", "id=\"" + model.getId() + "\"", "workflowdesigner:" + WorkflowDesigner.class.getName());
        WorkflowDesigner control = designer.getControl("workflowdesigner");
        // The graph model must be loaded before cells are inserted, selected or removed, so that
        // it holds the saved shapes.
        control.loadData("ide_workflowdesigner", param("modelId", String.valueOf(model.getId())));
        // The inserted user task exists only in the designer's graph model at this point, not in
        // the saved resource.
        control.cellsInserted("ide_workflowdesigner", param("cell",
                "{\"resourceId\":\"u9\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"Check\"}}"));
        control.change("ide_workflowdesigner", "UserTask", "u9", new HashMap<>());
        // a panel sets a node's setting by the name the model reads
        control.getGraphModel().setProperty("u9", "UserTask", "entityNumber", "wf_testbill");
        assertEquals("wf_testbill", control.getGraphModel().getCellProperties("u9").get("entityNumber"));
        // Selecting the node opened the user task property page as the designer's newest child
        // form.
        assertEquals("wf_usertask_propconf", designer.getChildren().get(designer.getChildren().size() - 1).getFormShowParameter().getFormId());

        control.removeCells("ide_workflowdesigner", param("cells", "[{\"resourceId\":\"u9\",\"stencil\":{\"id\":\"UserTask\"}}]"));
        // Posting the graph JSON back, as the browser client would, is what the following save
        // stores.
        control.postBack(param("graph_json", control.getGraphModel().getBpmnModelJson()));
        host.run(designer, new BufferedReader(new StringReader("click save\n")));
        String saved = repository.getResourceById(model.getBPMNXMLID()).getData();
        // Three shapes are MODEL's own start, f1 and end, so the inserted and then removed node
        // left nothing behind.
        assertEquals(3, JSON.parseObject(saved).getJSONArray("childShapes").size());
        assertFalse(saved.contains("u9"));
    }

    @Test
    void aJointAuditPanelOpensOnASavedNodeAndKeepsItsSignTypeWhereTheConverterReadsIt() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // The joint audit node starts with a parallel sign type and the allVote business model
        // under the "dountersign" key, spelled as the model reads it.
        ModelEntityImpl model = savedModel(repository, "jointpanel", MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"joint\",\"stencil\":{\"id\":\"YunzhijiaTask\"},\"properties\":{\"name\":\"Joint\","
                + "\"dountersign\":{\"signType\":\"parallelAudit\",\"businessModel\":\"allVote\"}}}"));

        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        FormView designer = host.openForm(WorkflowDesignerIDEPlugin.class.getName(), "formId=ide_workflowdesigner",
                "model_type=WorkflowModel", "id=\"" + model.getId() + "\"", "workflowdesigner:" + WorkflowDesigner.class.getName());
        WorkflowDesigner control = designer.getControl("workflowdesigner");
        control.loadData("ide_workflowdesigner", param("modelId", String.valueOf(model.getId())));
        control.change("ide_workflowdesigner", "YunzhijiaTask", "joint", new HashMap<>());
        FormView panel = designer.getChildren().get(designer.getChildren().size() - 1);
        // The two combos are declared before the plugin is added and the page opened, so the
        // plugin can fill and set them on open.
        panel.declareControl("businessmodel", ComboEdit.class);
        panel.declareControl("passtype", ComboEdit.class);
        panel.addPlugin(new WorkflowYunzhijiaConfigurePlugin());
        panel.open();
        // The business model shown comes from the node's saved settings.
        assertEquals("allVote", panel.getModel().getValue("businessmodel"));
        host.run(panel, new BufferedReader(new StringReader("set signtype serialAudit\n")));
        assertEquals("[]", panel.getMessages().toString());
        // The sign type changed on the panel must already be in the designer's graph model, before
        // any save, under the same "dountersign" key.
        assertEquals("serialAudit", ((JSONObject) control.getGraphModel().getCellProperties("joint").get("dountersign")).get("signType"));
    }

    /** The designer on the saved model with its wait node's panel open (the panel's commands run, then the designer saves). */
    private static FormView waitPanel(HostExample host, ModelEntityImpl model, String commands) throws Exception {
        return panel(host, model, "WaitTask", "wait", new WorkflowWaitTaskConfigurePlugin(), commands);
    }

    /** The designer on the saved model with the item's panel open (its controls declared, the panel's commands run, then the designer saves). */
    private static FormView panel(HostExample host, ModelEntityImpl model, String stencil, String itemId, IFormPlugin plugin,
            String commands, Object... controls) throws Exception {
        // The shorter overload opens the designer as an approval workflow model. Business flow
        // tests call the full overload with "BizFlowModel".
        return panel(host, model, "WorkflowModel", stencil, itemId, plugin, commands, controls);
    }

    private static FormView panel(HostExample host, ModelEntityImpl model, String modelType, String stencil, String itemId, IFormPlugin plugin,
            String commands, Object... controls) throws Exception {
        FormView designer = host.openForm(WorkflowDesignerIDEPlugin.class.getName(), "formId=ide_workflowdesigner",
                "model_type=" + modelType, "id=\"" + model.getId() + "\"", "workflowdesigner:" + WorkflowDesigner.class.getName());
        WorkflowDesigner control = designer.getControl("workflowdesigner");
        control.loadData("ide_workflowdesigner", param("modelId", String.valueOf(model.getId())));
        control.change("ide_workflowdesigner", stencil, itemId, new HashMap<>());
        FormView panel = designer.getChildren().get(designer.getChildren().size() - 1);
        // The "type" combo and a boolean "defaultflow" field are declared for every panel,
        // whatever the node. This lets the wait panel and flow panel plugins find them.
        panel.declareControl("type", ComboEdit.class);
        panel.getDataModel().declareField("defaultflow", new BooleanProp());
        // The trailing arguments are read as name and control-class pairs, so their count must be
        // even. An odd count makes controls[i + 1] throw.
        for (int i = 0; i < controls.length; i += 2) {
            panel.declareControl((String) controls[i], (Class<? extends Control>) controls[i + 1]);
        }
        panel.addPlugin(plugin);
        panel.open();
        // The panel's commands run before the post back, so their changes are in the graph JSON
        // that the save stores.
        host.run(panel, new BufferedReader(new StringReader(commands)));
        control.postBack(param("graph_json", control.getGraphModel().getBpmnModelJson()));
        host.run(designer, new BufferedReader(new StringReader("click save\n")));
        // The panel, not the designer, is returned so that callers can assert on the values a
        // reopened panel shows.
        return panel;
    }

    @Test
    void aWaitNodesPanelKeepsItsTimingInTheTimingModelWhichTheModelReadsAndThePanelShowsAgain() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "waitpanel", MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"wait\",\"stencil\":{\"id\":\"WaitTask\"},\"properties\":{\"name\":\"Wait\"}}"));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        // The wait node is set to a delay of 5, which the plugin is expected to keep in the node's
        // timingModel.
        waitPanel(host, model, "set type delay\nset duration 5\n");
        JSONObject timing = savedNode(repository, model, "wait").getJSONObject("timingModel");
        assertEquals("delay", timing.get("type"));
        assertEquals("5", timing.get("duration"));
        String saved = repository.getResourceById(model.getBPMNXMLID()).getData();
        // The saved JSON is also parsed into the BPMN model, which proves that the runtime model
        // reads the same timing.
        assertEquals("delay", ((WaitTask) ProcessDefinitionUtil.getBpmnModel(saved).getMainProcess().getFlowElement("wait")).getTimingModel().getType());
        // Reopening with no commands shows the stored duration. This pass also saves the model
        // again unchanged.
        assertEquals("5", waitPanel(host, model, "").getModel().getValue("duration"));
    }

    @Test
    void aFlowsConditionSetOnItsPanelIsShownAgainAndTheConditionPageOpensOnIt() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "flowcondition", MODEL);
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        // "click conditionalrule" opens the condition page as the panel's first child. "close 0"
        // then returns the given rule JSON as that child's result, as if the user had picked it.
        panel(host, model, "SequenceFlow", "f1", new WorkflowSequenceFlowConfigurePlugin(), "click conditionalrule\n"
                + "close 0 {\"expression\":\"${days > 3}\",\"showtext\":{\"zh_CN\":\"days more than 3\"}}\n");
        FormView panel = panel(host, model, "SequenceFlow", "f1", new WorkflowSequenceFlowConfigurePlugin(), "click conditionalrule\n");
        assertEquals("days more than 3", panel.getModel().getValue("conditionalrule"));
        // The Object cast makes String.valueOf(Object) the chosen overload. Without it, the
        // generic custom parameter could be taken for the char[] overload and fail with a cast
        // error. The condition page opened again must receive the saved expression as its "value".
        assertTrue(String.valueOf((Object) panel.getChildren().get(0).getFormShowParameter().getCustomParam("value")).contains("${days > 3}"));
    }

    /** The process selected opens its panel; variables added, edited and deleted there are kept in its variable group, saved, read and shown again. */
    @Test
    void theVariablesOfTheProcessesPanelAreSavedInItsVariableGroupWhereTheModelsReadersReadThem() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "processvars", MODEL);
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        Object[] controls = {"variables_name", TextEdit.class, "variables_defaultvalue", TextEdit.class};
        // Script trace: row 0 is days with default 5, and row 1 is added as gone. Row 0's default
        // is then changed to 7, and row 1 is deleted. That leaves exactly days=7.
        panel(host, model, "Diagram", "node_1", new WorkflowProcessVariablePlugin(), "addrow variables\nset variables_name[0] days\nset "
                + "variables_defaultvalue[0] 5\naddrow variables\nset variables_name[1] gone\nset variables_defaultvalue[0] 7\ndelrow variables 1\n", controls);
        // The variable map read by the lifecycle utility from the saved resource must be exactly
        // {days=7}.
        assertEquals("{days=7}", NodeLifecycleUtil.getProcessVariable(model.getBPMNXMLID()).toString());
        assertTrue(ProcessDefinitionUtil.getBpmnModel(repository.getResourceById(model.getBPMNXMLID()).getData()).getMainProcess().getVariables()
                .contains("\"days\""));
        // Reopening with no commands shows the kept variable name in row 0 of the grid.
        assertEquals("days", panel(host, model, "Diagram", "node_1", new WorkflowProcessVariablePlugin(), "", controls).getModel().getValue("variables_name", 0));
    }

    /** The default value of a taskGroupBy variable clicked on the process's panel opens the group-by form, the focused row's. */
    @Test
    void theDefaultValueOfAGroupByVariableClickedOnTheProcessesPanelOpensTheGroupByForm() throws Exception {
        signInAsAdmin();
        ModelEntityImpl model = savedModel(startEngine("1").getRepositoryService(), "groupbyvar", MODEL);
        // Two rows are added, and "row variables 1" focuses the taskGroupBy row before the default
        // value cell is clicked. The form opened therefore belongs to that row.
        FormView panel = panel(new HostExample(new PrintStream(new ByteArrayOutputStream())), model, "Diagram", "node_1", new WorkflowProcessVariablePlugin(),
                "addrow variables\nset variables_name[0] days\naddrow variables\nset variables_name[1] taskGroupBy\nrow variables 1\nclick variables_defaultvalue\n",
                "variables_name", TextEdit.class, "variables_defaultvalue", TextEdit.class);
        assertEquals("wf_tohandle_groupby", panel.getChildren().get(0).getFormShowParameter().getFormId());
    }

    /** A flow ticked default on its panel is shown ticked again and is the deployed gateway's default flow, taken only when no other flow's condition holds. */
    @Test
    void aFlowTickedDefaultOnItsPanelIsTakenOnlyWhenNoOtherFlowsConditionHolds() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // the branches are notice nodes, passed through: the bill's process ends on the branch taken
        String notice = "\"stencil\":{\"id\":\"NotifyTask\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"to_end_%s\"}]},{\"resourceId\":"
                + "\"to_end_%<s\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},";
        // The graph becomes start, f1, inclusive gateway gw and then two branches. Branch f2
        // carries ${days > 3} and leads to the notice node long. Branch f3 has no condition and
        // leads to short. Both notices lead to end. The process id is renamed to the deploy key.
        ModelEntityImpl model = savedModel(repository, "defaultflow", MODEL.replace("designed", "defaultflow").replace("{\"resourceId\":\"f1\",\"stencil\":"
                + "{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},", "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},"
                + "\"properties\":{},\"target\":{\"resourceId\":\"gw\"}},{\"resourceId\":\"gw\",\"stencil\":{\"id\":\"InclusiveGateway\"},\"properties\":{},"
                + "\"outgoing\":[{\"resourceId\":\"f2\"},{\"resourceId\":\"f3\"}]},{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":"
                + "{\"conditionalRule\":{\"expression\":\"${days > 3}\"}},\"target\":{\"resourceId\":\"long\"}},{\"resourceId\":\"f3\",\"stencil\":{\"id\":"
                + "\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"short\"}},{\"resourceId\":\"long\"," + String.format(notice, "long")
                + "{\"resourceId\":\"short\"," + String.format(notice, "short")));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        // Only f3 is ticked as default; f2 keeps its condition.
        panel(host, model, "SequenceFlow", "f3", new WorkflowSequenceFlowConfigurePlugin(), "set defaultflow true\n");
        assertEquals(Boolean.TRUE, panel(host, model, "SequenceFlow", "f3", new WorkflowSequenceFlowConfigurePlugin(), "").getModel().getValue("defaultflow"));
        // The deployed version returned is the one each process below is started on.
        String version = deploy("defaultflow", model.getId());
        // Bill 8650 with days 9 satisfies f2, so only long may run; the default f3 must not also
        // fire. Bill 8651 with days 2 satisfies nothing, so the default f3 leads to short.
        for (String[] bill : new String[][] {{"8650", "9", "long"}, {"8651", "2", "short"}}) {
            // Map.of is wrapped in a HashMap so the variables map handed to the engine is mutable.
            startProcess(bill[0], "defaultflow", version, new HashMap<>(Map.of("days", Integer.valueOf(bill[1]))));
            // The test lists the activity instances of this bill among the two notice nodes. For
            // example the first bill must give exactly "[long]".
            assertEquals("[" + bill[2] + "]", QueryServiceHelper.query("wf_hiactinst", "activityid", new QFilter[] {new QFilter("businesskey", "=", bill[0]),
                    new QFilter("activityid", "in", new String[] {"long", "short"})}).stream().map(node -> node.getString("activityid")).toList().toString());
        }
    }

    /** A copied model saves in the designer with the process's variables in their group, and its default flow is the flow ticked on the copy: none once unticked there. */
    @Test
    void aCopiedModelSavesInTheDesignerKeepsItsProcessVariablesAndHasNoDefaultFlowOnceUntickedThere() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // The original's f1 is saved with defaultFlow true, and the root gets a variable group
        // with a number and a text default.
        ModelEntityImpl model = savedModel(repository, "copied", MODEL.replace("designed", "copied").replace("\"properties\":{},\"target\"",
                "\"properties\":{\"defaultFlow\":true},\"target\"").replace("\"orgUnitId\":\"100000\"", "\"orgUnitId\":\"100000\",\"variableGroup\":"
                + "{\"variables\":[{\"name\":\"days\",\"defaultvalue\":5},{\"name\":\"region\",\"defaultvalue\":\"north\"}]}"));
        // The copy's own key, name, description and organisation. Each copy here needs a key that
        // is not used yet.
        Map<String, Object> copy = new HashMap<>(Map.of("key", "copiedagain", "name", new OrmLocaleValue("Copy"), "description",
                new OrmLocaleValue("Copy"), "orgunitid", 100000L));
        // The copy call returns the new model's id, which is then loaded as an entity so the
        // designer can open it.
        ModelEntityImpl copied = (ModelEntityImpl) repository.getModel(repository.dulicateAndSaveModel(model.getId(), copy));
        // The tick is removed on the copy only. The original's f1 is left untouched.
        panel(new HostExample(new PrintStream(new ByteArrayOutputStream())), copied, "SequenceFlow", "f1", new WorkflowSequenceFlowConfigurePlugin(),
                "set defaultflow false\n");
        String saved = repository.getResourceById(copied.getBPMNXMLID()).getData();
        // The default flow is stored on the flow's source node, start, so unticking it must leave
        // start with none.
        assertNull(((FlowNode) ProcessDefinitionUtil.getBpmnModel(saved).getMainProcess().getFlowElement("start")).getDefaultFlow());
        // The variables must keep their default value types, the number 5 and the text "north",
        // after the copy and a designer save.
        assertEquals(Map.of("days", 5, "region", "north"), NodeLifecycleUtil.getProcessVariable(copied.getBPMNXMLID()));
    }

    /** A copied model's node-control tab shows its extended buttons' operation names and its common comments' numbers and contents, its flow panel the condition's text. */
    @Test
    void aCopiedModelsNodeControlTabAndFlowPanelShowTheCellsTheOriginalsShow() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // f1 gets a condition with shown text. A new approval node a1 gets a decision option, one
        // extended button and one common audit comment.
        ModelEntityImpl model = savedModel(repository, "copiedcells", MODEL.replace("\"properties\":{},\"target\"", "\"properties\":{\"conditionalRule\":"
                + "{\"expression\":\"${amount > 100}\",\"showtext\":{\"zh_CN\":\"amount > 100\"}}},\"target\"").replace("\"resourceId\":\"end\"}}",
                "\"resourceId\":\"end\"}},{\"resourceId\":\"a1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Check\",\"decisionOptions\":"
                + "[{\"number\":\"Consent\",\"name\":\"Agree\",\"auditType\":\"approve\"}],\"btnModel\":{\"extendBtns\":[{\"id\":\"5100\",\"btnName\":\"Print\","
                + "\"operationName\":\"Print bill\",\"operationNumber\":\"print\"}]},\"auditCommentModel\":{\"auditComments\":[{\"id\":\"5101\","
                + "\"number\":\"CM-5101\",\"content\":\"Amounts checked\",\"decision\":\"Consent\",\"basedataid\":5101}]}}}"));
        ModelEntityImpl copied = (ModelEntityImpl) repository.getModel(repository.dulicateAndSaveModel(model.getId(), new HashMap<>(Map.of("key",
                "copiedcells2", "name", new OrmLocaleValue("Copy"), "description", new OrmLocaleValue("Copy"), "orgunitid", 100000L))));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        assertEquals("amount > 100", panel(host, copied, "SequenceFlow", "f1", new WorkflowSequenceFlowConfigurePlugin(), "").getModel().getValue("conditionalrule"));
        // The approval panel is the designer's first child here, since no other panel was opened
        // on this designer.
        FormView panel = openAuditPanel(host, copied, "a1", null, new WorkflowAudittaskPropConfPlugin()).getChildren().get(0);
        // An empty column array declares no grid columns. The named controls are declared on the
        // tab page before its plugin opens.
        FormView buttons = tabPage(host, panel, "tab_nodecontrol", new WorkflowAudittaskNodeControlPlugin(), new String[0], "autoauditcondition",
                TextEdit.class, "batchapprovecond", TextEdit.class, "batchrejectcond", TextEdit.class, "autodecisionwhenmatch", ComboEdit.class,
                "batchapprovedec", ComboEdit.class, "batchrejectdec", ComboEdit.class);
        // Selecting the same tab again opens a second page, now the newest child, which is opened
        // with the comments plugin.
        FormView comments = tabPage(host, panel, "tab_nodecontrol", new WorkflowCommonAuditCommentPlugin(), new String[0], "auditcomments_decision", ComboEdit.class);
        assertEquals("Print bill", buttons.getModel().getValue("extendbtns_operationname", 0));
        // The comment's number and content are joined with a space, so one assertion checks both
        // cells of row 0.
        assertEquals("CM-5101 Amounts checked", comments.getModel().getValue("auditcomments_number", 0) + " " + comments.getModel().getValue("auditcomments_content", 0));
    }

    /** A copy of a copied model keeps the wait node's event, a flow's bill conversion and the nodes' bills: the panels show the original's. */
    @Test
    void aCopyOfACopiedModelsPanelsShowTheWaitEventTheBillConversionAndTheNodesBillsOfTheOriginal() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // f1 gains a bill relation of push conversion after audit and now leads to the bill task
        // b1. Unconnected nodes are added: a user task with a bill and a decision option, a joint
        // audit node with a bill, and a wait node on an event.
        ModelEntityImpl model = savedModel(repository, "copiedbills", MODEL.replace("\"properties\":{},\"target\":{\"resourceId\":\"end\"}}",
                "\"properties\":{\"enableAggregation\":false,\"billRelationshipModel\":{\"relationType\":\"botpTargetBills\",\"conversionMode\":\"auto\","
                + "\"conversionType\":\"push\",\"conversionTime\":\"afterAudit\"}},\"target\":{\"resourceId\":\"b1\"}},{\"resourceId\":\"b1\",\"stencil\":"
                + "{\"id\":\"BillTask\"},\"properties\":{\"entityId\":\"4304\"}},{\"resourceId\":\"u1\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":"
                + "{\"entityId\":\"4301\",\"entityName\":\"Travel claim\",\"decisionOptions\":[{\"number\":\"submit\",\"name\":\"Submit\"}]}},"
                + "{\"resourceId\":\"j1\",\"stencil\":{\"id\":\"YunzhijiaTask\"},\"properties\":{\"entityId\":\"4303\"}},{\"resourceId\":\"wait\","
                + "\"stencil\":{\"id\":\"WaitTask\"},\"properties\":{\"timingModel\":{\"type\":\"event\",\"eventType\":\"becevent\",\"eventName\":\"Claim paid\"}}}"));
        ModelEntityImpl again = copyOfCopy(repository, model);
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        FormView wait = waitPanel(host, again, "");
        // The event's name is shown while the "event" control stays hidden, both read in one
        // joined string.
        assertEquals("Claim paid, event shown false", wait.getModel().getValue("eventname") + ", event shown " + wait.isVisible("event"));
        // The business flow overload with the conversion method combo declared. "click plugin"
        // opens a child that must receive b1's bill id 4304.
        FormView flow = panel(host, again, "BizFlowModel", "SequenceFlow", "f1", new WorkflowSequenceFlowConfigurePlugin(), "click plugin\n",
                "conversionmethod", ComboEdit.class);
        assertEquals("push afterAudit", flow.getModel().getValue("conversiontype") + " " + flow.getModel().getValue("conversiontime"));
        assertEquals("4304", flow.getChildren().get(0).getFormShowParameter().getCustomParam("entityId"));
        // The user task panel shows the node's decision option name as its participant operation.
        assertEquals("Submit", panel(host, again, "UserTask", "u1", new WorkflowUsertaskPropConfPlugin(), "").getModel().getValue("participant_operation"));
        assertEquals("Travel claim", savedNode(repository, again, "u1").get("entityName"));
        // "click customclassname" opens a child that must receive j1's bill id 4303.
        FormView joint = panel(host, again, "YunzhijiaTask", "j1", new WorkflowYunzhijiaConfigurePlugin(), "click customclassname\n");
        assertEquals("4303", joint.getChildren().get(0).getFormShowParameter().getCustomParam("entityId"));
    }

    /** A copied model keeps its conditions' rows, so its variables panel refuses to rename a variable its flow's condition uses, and a participant row's lists. */
    @Test
    void aCopiedModelsVariablesPanelRefusesRenamingAVariableItsFlowsConditionUsesAndItsParticipantKeepsItsParameters() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // f1 gains a name, the number F4100 and a condition whose row uses the variable days. The
        // root declares days. A new approval node names a plugin participant whose collaboration
        // parameter takes days.
        ModelEntityImpl model = savedModel(repository, "copiedrows", MODEL.replace("\"properties\":{},\"target\"", "\"properties\":{\"name\":\"Long\","
                + "\"number\":\"F4100\",\"conditionalRule\":{\"expression\":\"${days > 3}\",\"entryentity\":[{\"paramnumber\":\"days\",\"operation\":\">\","
                + "\"value\":\"3\"}]}},\"target\"").replace("\"orgUnitId\":\"100000\"", "\"orgUnitId\":\"100000\",\"variableGroup\":{\"variables\":"
                + "[{\"name\":\"days\"}]}").replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},{\"resourceId\":\"a1\",\"stencil\":{\"id\":"
                + "\"AuditTask\"},\"properties\":{\"name\":\"Check\",\"participant\":{\"participant\":[{\"type\":\"plugin\",\"value\":\"x.Parser\","
                + "\"collaborationparams\":[{\"number\":\"p1\",\"valueexpression\":\"days\",\"valueformat\":\"1\"}]}]}}}"));
        ModelEntityImpl copied = (ModelEntityImpl) repository.getModel(repository.dulicateAndSaveModel(model.getId(), new HashMap<>(Map.of("key",
                "copiedrows2", "name", new OrmLocaleValue("Copy"), "description", new OrmLocaleValue("Copy"), "orgunitid", 100000L))));
        // An attempt to rename variable days to leaveDays on the copy's process panel.
        FormView panel = panel(new HostExample(new PrintStream(new ByteArrayOutputStream())), copied, "Diagram", "node_1",
                new WorkflowProcessVariablePlugin(), "set variables_name[0] leaveDays\n", "variables_name", TextEdit.class, "variables_defaultvalue", TextEdit.class);
        // The rename is refused: row 0 still shows days. The panel's messages name the flow number
        // F4100 whose condition uses the variable.
        assertEquals("days", panel.getModel().getValue("variables_name", 0));
        assertTrue(panel.getMessages().toString().contains("F4100"), panel.getMessages().toString());
        AuditTask check = (AuditTask) ProcessDefinitionUtil.getBpmnModel(repository.getResourceById(copied.getBPMNXMLID()).getData()).getMainProcess()
                .getFlowElement("a1");
        // The participant's collaboration parameter still holds days in the copy's saved model.
        assertEquals("days", check.getParticipant().getParticipant().get(0).getCollaborationParams().get(0).getValueExpression());
    }

    /** The model's copy of its copy (RepositoryService.dulicateAndSaveModel twice). */
    private static ModelEntityImpl copyOfCopy(RepositoryService repository, ModelEntityImpl model) {
        // Each pass copies the model made by the previous pass. For key "copiedbills" this makes
        // "copiedbills2" from the original, then "copiedbills3" from that copy.
        Long id = model.getId();
        for (String key : new String[] {model.getKey() + "2", model.getKey() + "3"}) {
            id = repository.dulicateAndSaveModel(id, new HashMap<>(Map.of("key", key, "name", new OrmLocaleValue(key), "description",
                    new OrmLocaleValue(key), "orgunitid", 100000L)));
        }
        // Only the second copy is returned; the first copy stays in the repository.
        return (ModelEntityImpl) repository.getModel(id);
    }

    /** A copy (of a copy) of a joint node keeps its vote settings in their group, so its panel shows the original's. */
    @Test
    void aCopiedJointNodesPanelShowsTheOriginalsVoteSettings() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "copiedjoint", MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"joint\",\"stencil\":{\"id\":\"YunzhijiaTask\"},\"properties\":{\"name\":\"Joint\",\"dountersign\":{\"signType\":"
                + "\"parallelAudit\",\"businessModel\":\"allVote\",\"passtype\":\"passByFraction\",\"passfraction\":\"2/3\",\"customClassName\":"
                + "\"{\\\"type\\\":\\\"class\\\",\\\"value\\\":\\\"a.Vote4201\\\"}\"}}}"));
        FormView panel = panel(new HostExample(new PrintStream(new ByteArrayOutputStream())), copyOfCopy(repository, model), "YunzhijiaTask", "joint",
                new WorkflowYunzhijiaConfigurePlugin(), "", "businessmodel", ComboEdit.class, "passtype", ComboEdit.class);
        // The fraction "2/3" is shown split into two fields, rejoined here with "/". The class
        // value a.Vote4201 is shown as Vote4201.
        assertEquals("allVote passByFraction 2/3 Vote4201", panel.getModel().getValue("businessmodel") + " " + panel.getModel().getValue("passtype") + " "
                + panel.getModel().getValue("passfraction_one") + "/" + panel.getModel().getValue("passfraction_two") + " " + panel.getModel().getValue("customclassname"));
    }

    /** The approval node of a model's copy (of a copy) with the original's batch conditions and custom approval message: its node-control tab. */
    private static FormView copiedNodeControlTab(String key) throws Exception {
        // Each caller passes its own key, so the two tests using this setup save different models.
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // The approval node uses a custom audit message and has batch approve and batch reject,
        // each with a condition and shown text.
        ModelEntityImpl model = savedModel(repository, key, MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"a1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Check\",\"useSameAuditMsg\":\"custom\","
                + "\"customAuditMsg\":\"Check the amounts\",\"batchApprove\":{\"batchApprove\":true,\"batchApproveCond\":{\"expression\":\"${amount > 4210}\","
                + "\"showtext\":{\"zh_CN\":\"amount > 4210\"}}},\"batchReject\":{\"batchReject\":true,\"batchRejectCond\":{\"expression\":"
                + "\"${amount > 4220}\",\"showtext\":{\"zh_CN\":\"amount > 4220\"}}}}}"));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        // The approval panel opened on the second copy is the designer's first child.
        FormView panel = openAuditPanel(host, copyOfCopy(repository, model), "a1", null, new WorkflowAudittaskPropConfPlugin()).getChildren().get(0);
        return tabPage(host, panel, "tab_nodecontrol", new WorkflowAudittaskNodeControlPlugin(), new String[0], "usesameauditmsg", ComboEdit.class,
                "customauditmsg", TextEdit.class, "autoauditcondition", TextEdit.class, "batchapprovecond", TextEdit.class, "batchrejectcond", TextEdit.class,
                "autodecisionwhenmatch", ComboEdit.class, "batchapprovedec", ComboEdit.class, "batchrejectdec", ComboEdit.class);
    }

    @Test
    void aCopiedApprovalNodesNodeControlTabShowsTheOriginalsBatchConditions() throws Exception {
        FormView tab = copiedNodeControlTab("copiedbatch");
        // The tab shows the shown text of both batch conditions, not their expressions.
        assertEquals("amount > 4210 amount > 4220", tab.getModel().getValue("batchapprovecond") + " " + tab.getModel().getValue("batchrejectcond"));
    }

    @Test
    void aCopiedApprovalNodesNodeControlTabShowsTheOriginalsCustomApprovalMessage() throws Exception {
        assertEquals("Check the amounts", copiedNodeControlTab("copiedmsg").getModel().getValue("customauditmsg"));
    }

    /** A start-up condition picked on the process's panel is saved as its startupcondrule, where the model reads it, shown again and kept by a copy. */
    @Test
    void aStartUpConditionPickedOnTheProcessesPanelIsSavedShownAgainAndKeptByACopy() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "startup5420", MODEL.replace("designed", "startup5420"));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        // The start-up condition page returns a rule of type processStartUp with an expression and
        // shown text.
        panel(host, model, "Diagram", "node_1", new WorkflowProcessPropConfPlugin(), "click startupcondition\nclose 0 {\"expression\":"
                + "\"${model.amount > 1000}\",\"type\":\"processStartUp\",\"showtext\":{\"zh_CN\":\"amount > 1000\"}}\n", "startupcondition", TextEdit.class);
        ConditionalRuleEntity rule = ProcessDefinitionUtil.getBpmnModel(repository.getResourceById(model.getBPMNXMLID()).getData()).getMainProcess()
                .getStartupcondrule();
        // A missing rule becomes a null comparison here rather than a NullPointerException.
        assertEquals("${model.amount > 1000}", rule == null ? null : rule.getExpression());
        ModelEntityImpl copied = (ModelEntityImpl) repository.getModel(repository.dulicateAndSaveModel(model.getId(), new HashMap<>(Map.of("key",
                "startup5421", "name", new OrmLocaleValue("Copy"), "description", new OrmLocaleValue("Copy"), "orgunitid", 100000L))));
        // The original and its copy must both show the condition's text when their process panels
        // are reopened.
        for (ModelEntityImpl reopened : new ModelEntityImpl[] {model, copied}) {
            assertEquals("amount > 1000", panel(host, reopened, "Diagram", "node_1", new WorkflowProcessPropConfPlugin(), "", "startupcondition",
                    TextEdit.class).getModel().getValue("startupcondition"));
        }
    }

    /** A copy of a copied model keeps its signal start, so the window of a bill not yet started walks from it as on the original. */
    @Test
    void theWindowOfAnUnstartedBillOnACopyOfACopiedModelWalksFromItsStart() {
        signInAsAdmin();
        ProcessEngine engine = startEngine("1");
        // The copy of a copy is made from the bare MODEL with its process id renamed to match its
        // key.
        ModelEntityImpl again = copyOfCopy(engine.getRepositoryService(), savedModel(engine.getRepositoryService(), "copiedstart",
                MODEL.replace("designed", "copiedstart")));
        // The copy is deployed under its own key, and the window looks up that definition by key.
        deploy(again.getKey(), again.getId());
        // The window is asked for a bill object that is built but never saved. Its first entry's
        // next node must be end, reached from the signal start through f1.
        assertEquals("[end]", String.valueOf(engine.getTaskService().getProcessWindow(definition(again.getKey()).getId(),
                row("wf_testbill", 5330L)).get(0).get("nextNode")));
    }

    /** A copy of a copied model keeps a flow's task close rule and drawing parameter: its flow panel shows the original's. */
    @Test
    void aCopyOfACopiedModelsFlowPanelShowsTheOriginalsTaskCloseRuleAndDrawingParameter() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // f1's bill relation uses manual draw with a draw parameter and a task close rule with
        // shown text.
        ModelEntityImpl model = savedModel(repository, "copiedclose", MODEL.replace("\"properties\":{},\"target\"", "\"properties\":{\"enableAggregation\":false,"
                + "\"billRelationshipModel\":{\"relationType\":\"botpTargetBills\",\"conversionMode\":\"manualdraw\",\"drawParameter\":\"P-5310\","
                + "\"taskCloseRule\":{\"expression\":\"${amount > 5311}\",\"showtext\":{\"zh_CN\":\"amount > 5311\"}}}},\"target\""));
        FormView flow = panel(new HostExample(new PrintStream(new ByteArrayOutputStream())), copyOfCopy(repository, model), "BizFlowModel", "SequenceFlow",
                "f1", new WorkflowSequenceFlowConfigurePlugin(), "", "conversionmethod", ComboEdit.class);
        // The shown rule text and the draw parameter are read back in one joined string.
        assertEquals("amount > 5311 P-5310", flow.getModel().getValue("taskcloserule") + " " + flow.getModel().getValue("parameter"));
    }

    /** The bill relation settings set on a business flow's flow panel are saved in its bill relation: a copy shows them and its deployed model reads them. */
    @Test
    void theBillRelationSettingsSetOnABusinessFlowsPanelAreShownOnACopyAndReadByItsDeployedModel() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "billrel5910", MODEL.replace("designed", "billrel5910").replace("\"properties\":{},\"target\"",
                "\"properties\":{\"enableAggregation\":false,\"billRelationshipModel\":{\"relationType\":\"botpTargetBills\",\"conversionMode\":\"auto\"}},\"target\""));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        // The script picks a task close rule through its page, then sets the draw parameter,
        // conversion time and conversion mode directly.
        panel(host, model, "BizFlowModel", "SequenceFlow", "f1", new WorkflowSequenceFlowConfigurePlugin(), "click taskcloserule\nclose 0 {\"expression\":"
                + "\"${days > 2}\",\"showtext\":{\"zh_CN\":\"days over 2\"}}\nset parameter g6param=2\nset conversiontime afterSubmit\nset conversionmode manualdraw\n",
                "conversionmethod", ComboEdit.class);
        ModelEntityImpl copied = (ModelEntityImpl) repository.getModel(repository.dulicateAndSaveModel(model.getId(), new HashMap<>(Map.of("key",
                "billrel5911", "name", new OrmLocaleValue("Copy"), "description", new OrmLocaleValue("Copy"), "orgunitid", 100000L))));
        FormView flow = panel(host, copied, "BizFlowModel", "SequenceFlow", "f1", new WorkflowSequenceFlowConfigurePlugin(), "", "conversionmethod", ComboEdit.class);
        assertEquals("days over 2 g6param=2 afterSubmit manualdraw", flow.getModel().getValue("taskcloserule") + " " + flow.getModel().getValue("parameter")
                + " " + flow.getModel().getValue("conversiontime") + " " + flow.getModel().getValue("conversionmode"));
        // The copy is deployed, and the deployed definition's BPMN model is read back by
        // definition id.
        deploy(copied.getKey(), copied.getId());
        assertEquals("manualdraw", ((SequenceFlow) repository.getBpmnModel(definition(copied.getKey()).getId(), null).getMainProcess().getFlowElement("f1"))
                .getBillRelationshipModel().getConversionMode());
    }

    /** A line newly drawn in a business flow (its cell with no settings) opens its panel with aggregation off and its relation settings; those set there are shown again. */
    @Test
    void aLineNewlyDrawnInABusinessFlowOpensItsPanelAndShowsTheRelationSettingsSetThereAgain() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // A bill task b1 is added, not yet connected to anything.
        ModelEntityImpl model = savedModel(repository, "newline6300", MODEL.replace("designed", "newline6300").replace("\"resourceId\":\"end\"}}",
                "\"resourceId\":\"end\"}},{\"resourceId\":\"b1\",\"stencil\":{\"id\":\"BillTask\"},\"properties\":{\"entityId\":\"6301\"}}"));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        FormView designer = host.openForm(WorkflowDesignerIDEPlugin.class.getName(), "formId=ide_workflowdesigner",
                "model_type=BizFlowModel", "id=\"" + model.getId() + "\"", "workflowdesigner:" + WorkflowDesigner.class.getName());
        WorkflowDesigner control = designer.getControl("workflowdesigner");
        control.loadData("ide_workflowdesigner", param("modelId", String.valueOf(model.getId())));
        // The new line n1 goes from start to b1 with empty properties, as the client draws it.
        control.connect("ide_workflowdesigner", Map.of("sourceId", "start", "targetId", "b1", "edge",
                "{\"resourceId\":\"n1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"b1\"}}"));
        control.change("ide_workflowdesigner", "SequenceFlow", "n1", new HashMap<>());
        // The new line's panel is set up by hand, as the panel helper does, but without its "type"
        // control.
        FormView flow = designer.getChildren().get(designer.getChildren().size() - 1);
        flow.declareControl("conversionmethod", ComboEdit.class);
        flow.getDataModel().declareField("defaultflow", new BooleanProp());
        flow.addPlugin(new WorkflowSequenceFlowConfigurePlugin());
        flow.open();
        // No messages, aggregation off with its control hidden, and a relation type of
        // sameWithPreNode: all are defaults for a line that has no settings.
        assertEquals("[] false false sameWithPreNode", flow.getMessages() + " " + flow.getModel().getValue("enableaggregation") + " "
                + flow.isVisible("dataaggregationctr") + " " + flow.getModel().getValue("relationtype"));
        host.run(flow, new BufferedReader(new StringReader("set relationtype botpTargetBills\nset conversionmode manualdraw\nset conversiontime afterSubmit\n"
                + "click taskcloserule\nclose 0 {\"expression\":\"${amount > 6300}\",\"showtext\":{\"zh_CN\":\"amount over 6300\"}}\nset parameter p6300=1\n")));
        control.postBack(param("graph_json", control.getGraphModel().getBpmnModelJson()));
        host.run(designer, new BufferedReader(new StringReader("click save\n")));
        // The line is reopened through the helper on the saved model to check what was stored for
        // n1.
        flow = panel(host, model, "BizFlowModel", "SequenceFlow", "n1", new WorkflowSequenceFlowConfigurePlugin(), "", "conversionmethod", ComboEdit.class);
        assertEquals("[] amount over 6300 p6300=1 afterSubmit manualdraw", flow.getMessages() + " " + flow.getModel().getValue("taskcloserule") + " "
                + flow.getModel().getValue("parameter") + " " + flow.getModel().getValue("conversiontime") + " " + flow.getModel().getValue("conversionmode"));
    }

    /** An automatic node whose panel was opened with nothing changed stays asynchronous: its failing service holds the bill at it in its own job. */
    @Test
    void anAutomaticNodeWhosePanelWasOpenedHoldsTheBillInItsOwnJobWhenItsServiceFails() throws Exception {
        signInAsAdmin();
        ProcessEngine engine = startEngine("1");
        RepositoryService repository = engine.getRepositoryService();
        users(7L);
        // The bill the process is started on.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 8010L, "billno", "S2-8010")});
        // f1 now leads to the approval node a1 and its default Consent decision. a1 leads to the
        // automatic node auto1, whose only service names a class, and auto1 leads to end.
        ModelEntityImpl model = savedModel(repository, "async8010", MODEL.replace("designed", "async8010").replace("\"target\":{\"resourceId\":\"end\"}},",
                "\"target\":{\"resourceId\":\"a1\"}},{\"resourceId\":\"a1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Check\","
                + "\"billsetting\":{},\"processingpage\":\"wf_approvalpage_bac\",\"decisionoptions\":[{\"number\":\"Consent\",\"name\":\"Agree\","
                + "\"audittype\":\"approve\",\"defaultdecision\":true}]},\"outgoing\":[{\"resourceId\":\"f2\"}]},{\"resourceId\":\"f2\",\"stencil\":"
                + "{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"auto1\"}},{\"resourceId\":\"auto1\",\"stencil\":{\"id\":"
                + "\"AutoTask\"},\"properties\":{\"name\":\"Post\",\"service\":{\"extItf\":[\"{\\\"type\\\":\\\"class\\\",\\\"value\\\":"
                + "\\\"a.Missing8010\\\"}\"]}},\"outgoing\":[{\"resourceId\":\"f3\"}]},{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},"
                + "\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"));
        // The automatic node's panel is opened and the model saved with no change made.
        panel(new HostExample(new PrintStream(new ByteArrayOutputStream())), model, "AutoTask", "auto1", new WorkflowAutoTaskConfigurePlugin(), "",
                "extitf", EntryGrid.class, "advcontoolbarap1", Toolbar.class, "tabap", Tab.class);
        // The process runs on the deployed version with user 7 as the participant of a1.
        TaskEntity task = startProcess("8010", "async8010", deploy("async8010", model.getId()), participants("a1", "7"));
        // The task is completed as its participant, so the request's user is switched first.
        RequestContext.get().setUserId("7");
        ServiceFactory.getService(WorkflowService.class).completeTask(task.getId(), 7L, "Consent", "");
        // Completing the task passes to auto1. The test requires a timer job for the bill whose
        // handler type and element show an asynchronous continuation at auto1.
        DynamicObject job = QueryServiceHelper.queryOne("wf_timerjob", "handlertype,elementid", new QFilter[] {new QFilter("businesskey", "=", "8010")});
        assertEquals("async-continuation auto1", job.getString("handlertype") + " " + job.getString("elementid"));
        // the bill held is force terminated, leaving no instance running for the other tests' lists
        engine.getManagementService().abandonProInstance(task.getProcessInstanceId());
    }

    /** A copy of a copied model keeps its automatic node's services in their group: its panel lists the original's and opens a new one on its bill. */
    @Test
    void aCopyOfACopiedModelsAutomaticNodePanelListsTheOriginalsServices() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "copiedauto", MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"auto1\",\"stencil\":{\"id\":\"AutoTask\"},\"properties\":{\"name\":\"Post\",\"service\":{\"entityId\":\"5320\","
                + "\"extItf\":[\"{\\\"type\\\":\\\"class\\\",\\\"value\\\":\\\"a.Post5321\\\"}\"]}}}"));
        // The toolbar's add item opens the service form as the panel's first child. It must get
        // the node's bill id 5320.
        FormView panel = panel(new HostExample(new PrintStream(new ByteArrayOutputStream())), copyOfCopy(repository, model), "AutoTask", "auto1",
                new WorkflowAutoTaskConfigurePlugin(), "item advcontoolbarap1 advbtnadd\n", "extitf", EntryGrid.class, "advcontoolbarap1", Toolbar.class,
                "tabap", Tab.class);
        // The copy keeps exactly the one service row from the original.
        assertEquals(1, panel.getModel().getEntryRowCount("extitf"));
        assertEquals("{\"type\":\"class\",\"value\":\"a.Post5321\"} 5320", panel.getModel().getValue("extitf_implementation", 0) + " "
                + panel.getChildren().get(0).getFormShowParameter().getCustomParam("entityId"));
    }

    @Test
    void theBillAWaitNodesEventPanelPicksAndTheOperationACallActivitysPanelPicksAreShownAgain() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "eventbill", MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"wait\",\"stencil\":{\"id\":\"WaitTask\"},\"properties\":{\"name\":\"Wait\"}},"
                + "{\"resourceId\":\"call\",\"stencil\":{\"id\":\"CallActivity\"},\"properties\":{\"name\":\"Sub flow\"}}"));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        // The wait node is set to an event, and the bill pick returns id 9431 with name Claim.
        waitPanel(host, model, "set type event\nclick entityname\nclose 0 {\"id\":\"9431\",\"name\":\"Claim\",\"number\":\"wf_testbill\"}\n");
        // The call activity is set to be called by address, and the operation Submit is picked.
        designCallActivity(host, model, "set calledway processAddress\nclick addresskeyname\nclose 0 {\"name\":\"Submit\",\"number\":\"submit\"}\n");
        // "click evtparams" opens the event parameter page, which must receive the picked bill's
        // id.
        FormView wait = waitPanel(host, model, "click evtparams\n");
        assertEquals("Claim", wait.getModel().getValue("entityname"));
        assertEquals("9431", wait.getChildren().get(0).getFormShowParameter().getCustomParam("entityId"));
        assertEquals("Submit", designCallActivity(host, model, "").getModel().getValue("addresskeyname"));
    }

    /** The call activity's panel on the saved model (WfCallActivityConfigPlugin) runs the commands; the designer saves. */
    private static FormView designCallActivity(HostExample host, ModelEntityImpl model, String commands) throws Exception {
        FormView designer = host.openForm(WorkflowDesignerIDEPlugin.class.getName(), "formId=ide_workflowdesigner",
                "model_type=WorkflowModel", "id=\"" + model.getId() + "\"", "workflowdesigner:" + WorkflowDesigner.class.getName());
        WorkflowDesigner control = designer.getControl("workflowdesigner");
        control.loadData("ide_workflowdesigner", param("modelId", String.valueOf(model.getId())));
        control.change("ide_workflowdesigner", "CallActivity", "call", new HashMap<>());
        FormView panel = designer.getChildren().get(designer.getChildren().size() - 1);
        // The tab container is declared before open for the call activity plugin.
        panel.declareControl("tabap", Tab.class);
        panel.addPlugin(new WfCallActivityConfigPlugin());
        panel.open();
        host.run(panel, new BufferedReader(new StringReader(commands)));
        control.postBack(param("graph_json", control.getGraphModel().getBpmnModelJson()));
        host.run(designer, new BufferedReader(new StringReader("click save\n")));
        return panel;
    }

    /** A tab page of the panel, its tab selected, opened with its plugin (its grids' columns and the controls declared). */
    private static FormView tabPage(HostExample host, FormView panel, String tab, IFormPlugin plugin, String[] columns, Object... controls)
            throws Exception {
        // Selecting the tab opens its page as the panel's newest child form.
        host.run(panel, new BufferedReader(new StringReader("tab tabap " + tab + "\n")));
        FormView page = panel.getChildren().get(panel.getChildren().size() - 1);
        // The entry name is the text before the first underscore. For example "entry_id" declares
        // the field "entry_id" on entry "entry". A column with no underscore makes substring(0,
        // -1) throw.
        for (String column : columns) {
            page.getDataModel().declareEntryField(column.substring(0, column.indexOf('_')), column);
        }
        for (int i = 0; i < controls.length; i += 2) {
            page.declareControl((String) controls[i], (Class<? extends Control>) controls[i + 1]);
        }
        page.addPlugin(plugin);
        page.open();
        return page;
    }

    @Test
    void thePluginsAddedOnAnApprovalNodesPluginTabAndOneDeletedAreOnTheNodeAndSaved() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "plugintab", MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"a1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Check\"}}"));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        FormView designer = openAuditPanel(host, model, "a1", null, new WorkflowAudittaskPropConfPlugin());
        // The plugin tab's entry grid columns are declared. The leave and run grids are declared
        // only as controls.
        FormView page = tabPage(host, designer.getChildren().get(designer.getChildren().size() - 1), "tab_plugin", new WorkflowTaskPluginsPlugin(),
                new String[] {"entry_id", "entry_implementationtype", "entry_implementation", "entry_operation"},
                "entry_operation", ComboEdit.class, "leave_operation", ComboEdit.class, "run_operation", ComboEdit.class, "leave", EntryGrid.class,
                "run", EntryGrid.class);
        // two enter plugins come back from the plugin dialog, then the first row is deleted
        host.run(page, new BufferedReader(new StringReader("click addentryplugin\nclose 0 {\"type\":\"start\",\"operation\":\"normal\","
                + "\"extItf\":\"{\\\"type\\\":\\\"class\\\",\\\"value\\\":\\\"a.First\\\"}\"}\nclick addentryplugin\nclose 1 {\"type\":\"start\","
                + "\"operation\":\"normal\",\"extItf\":\"{\\\"type\\\":\\\"class\\\",\\\"value\\\":\\\"a.Second\\\"}\"}\ndelrow entry 0\n")));
        WorkflowDesigner control = designer.getControl("workflowdesigner");
        control.postBack(param("graph_json", control.getGraphModel().getBpmnModelJson()));
        host.run(designer, new BufferedReader(new StringReader("click save\n")));
        // The saved node keeps one execution listener, the second plugin added, since the first
        // row was deleted.
        JSONArray listeners = savedNode(repository, model, "a1").getJSONArray("executionListeners");
        assertEquals(1, listeners.size());
        assertEquals("start", listeners.getJSONObject(0).get("event"));
        assertTrue(listeners.getJSONObject(0).getString("implementation").contains("a.Second"));
    }

    /** The saved node of the model with the properties, its panel open; the tab page opened with its plugin, no grid column declared. */
    private static FormView reopenedTab(String key, String properties, String tab, IFormPlugin plugin, Object... controls) throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // The caller's properties text is placed inside a1's properties after its name, so it must
        // be valid JSON members without braces.
        ModelEntityImpl model = savedModel(repository, key, MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"a1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Check\"," + properties + "}}"));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        FormView designer = openAuditPanel(host, model, "a1", null, new WorkflowAudittaskPropConfPlugin());
        // No grid columns are declared here, unlike the plugin tab test above.
        return tabPage(host, designer.getChildren().get(designer.getChildren().size() - 1), tab, plugin, new String[0], controls);
    }

    @Test
    void aSavedApprovalNodesPluginTabReopenedShowsItsPluginInItsCells() throws Exception {
        FormView page = reopenedTab("reopenedplugins", "\"executionListeners\":[{\"id\":\"l1\",\"event\":\"start\",\"implementationType\":\"class\","
                + "\"implementation\":\"{\\\"type\\\":\\\"class\\\",\\\"value\\\":\\\"a.Enter\\\"}\",\"operation\":\"normal\"}]", "tab_plugin",
                new WorkflowTaskPluginsPlugin(), "entry_operation", ComboEdit.class, "leave_operation", ComboEdit.class, "run_operation", ComboEdit.class);
        assertEquals("l1", page.getModel().getValue("entry_id", 0));
        assertEquals("normal", page.getModel().getValue("entry_operation", 0));
    }

    @Test
    void aCallActivitysInParametersReopenedShowTheirNamesAndDescriptionsAndKeepThemWhenAValueIsEdited() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "inparams", MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"call\",\"stencil\":{\"id\":\"CallActivity\"},\"properties\":{\"name\":\"Sub flow\",\"inParameters\":["
                + "{\"id\":\"5150\",\"paramName\":\"billno\",\"paramValue\":\"${model.billno}\",\"desc\":\"Bill number\"},"
                + "{\"id\":\"5151\",\"paramName\":\"amount\",\"paramValue\":\"amount\",\"desc\":\"Amount claimed\"}]}}"));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        // Row 1 is focused, and its value is picked through the expression page, which returns
        // model.amount.
        designCallActivity(host, model, "row inparameters 1\nclick inparameters_paramvalue\nclose 0 {\"expression\":\"model.amount\"}\n");
        FormView panel = designCallActivity(host, model, "");
        assertEquals("Amount claimed", panel.getModel().getValue("inparameters_desc", 1));
        // The picked expression is stored wrapped as ${model.amount}. Row 1's description must
        // survive the edit.
        assertEquals("${model.amount}", panel.getModel().getValue("inparameters_paramvalue", 1));
        assertEquals("billno", savedNode(repository, model, "call").getJSONArray("inParameters").getJSONObject(0).get("paramName"));
    }

    @Test
    void aSavedNoticesPersonReceiverIsShownByNameOnTheReopenedNoticeTab() throws Exception {
        // The person receiver saved on the node below refers to this user id, 3350.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_user", 3350L, "name", new LocaleString("Wang"))});
        List<Object> controls = new ArrayList<>();
        // The notice tab's controls: keys that start with "sv_" are text fields and all others are
        // combos, added as name and class pairs.
        for (String key : "sv_outmsg_content sv_inmsg_content sv_outmsg_rule sv_inmsg_rule sv_outmsg_receiver sv_inmsg_receiver outmsg_notifytype "
                .concat("inmsg_notifytype inmsg_messagetype outmsg_sendevt inmsg_sendevt").split(" ")) {
            controls.addAll(List.of(key, key.startsWith("sv_") ? TextEdit.class : ComboEdit.class));
        }
        FormView page = reopenedTab("reopenednotice", "\"outMsg\":[{\"id\":\"m1\",\"sendEvt\":\"start\",\"receiver\":[{\"type\":\"person\",\"value\":\"3350\"}]}]",
                "tab_msg", new WorkflowMsgNotifyConfigurePlugin(), controls.toArray());
        // The receiver cell of row 0 must end with the saved user's name, so the stored person id
        // has been resolved to a name.
        assertTrue(String.valueOf(page.getModel().getValue("sv_outmsg_receiver", 0)).endsWith("Wang"));
    }

    @Test
    void theAutomaticAndBatchDecisionsChosenOnTheNodeControlTabAreKeptInTheirGroupsWhereTheModelReadsThem() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "nodecontrol", MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"a1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Check\",\"decisionOptions\":["
                + "{\"number\":\"Consent\",\"name\":\"Agree\",\"auditType\":\"approve\",\"defaultDecision\":true},"
                + "{\"number\":\"Reject\",\"name\":\"Reject\",\"auditType\":\"reject\"}]}}"));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        FormView designer = openAuditPanel(host, model, "a1", null, new WorkflowAudittaskPropConfPlugin());
        FormView page = tabPage(host, designer.getChildren().get(designer.getChildren().size() - 1), "tab_nodecontrol",
                new WorkflowAudittaskNodeControlPlugin(), new String[0], "autodecisionwhenmatch", ComboEdit.class, "batchapprovedec", ComboEdit.class,
                "batchrejectdec", ComboEdit.class, "batchrejectnode", ComboEdit.class, "autoauditcondition", TextEdit.class,
                "batchapprovecond", TextEdit.class, "batchrejectcond", TextEdit.class);
        // The script sets the automatic decision on match to Reject, ticks batch approve and sets
        // its decision to Consent.
        host.run(page, new BufferedReader(new StringReader("set autodecisionwhenmatch Reject\nset batchapprove true\nset batchapprovedec Consent\n")));
        WorkflowDesigner control = designer.getControl("workflowdesigner");
        control.postBack(param("graph_json", control.getGraphModel().getBpmnModelJson()));
        host.run(designer, new BufferedReader(new StringReader("click save\n")));
        // The saved JSON is parsed into the BPMN model so that each choice is read from the group
        // the runtime uses.
        AuditTask node = (AuditTask) ProcessDefinitionUtil.getBpmnModel(repository.getResourceById(model.getBPMNXMLID()).getData())
                .getMainProcess().getFlowElement("a1");
        assertEquals("Reject", node.getAutoAudit().getAutoDecisionWhenMatch());
        assertTrue(node.getBatchApprove().isBatchApprove());
        assertEquals("Consent", node.getBatchApprove().getBatchApproveDec());
    }

    @Test
    void aCustomApprovalMessageChosenOnTheNodeControlTabIsSavedWithTheNodeAndShownAgain() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "auditmsg", MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"a1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Check\"}}"));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        FormView page = null;
        // The first pass sets and saves the custom message. The second pass opens the saved node
        // with no commands and saves again. The page kept after the loop is therefore the reopened
        // one.
        for (String commands : new String[] {"set usesameauditmsg custom\nset customauditmsg Check the amounts\n", ""}) {
            FormView designer = openAuditPanel(host, model, "a1", null, new WorkflowAudittaskPropConfPlugin());
            page = tabPage(host, designer.getChildren().get(designer.getChildren().size() - 1), "tab_nodecontrol", new WorkflowAudittaskNodeControlPlugin(),
                    new String[0], "usesameauditmsg", ComboEdit.class, "customauditmsg", TextEdit.class, "batchapprovedec", ComboEdit.class,
                    "batchrejectdec", ComboEdit.class, "autoauditcondition", TextEdit.class, "batchapprovecond", TextEdit.class, "batchrejectcond", TextEdit.class);
            host.run(page, new BufferedReader(new StringReader(commands)));
            WorkflowDesigner control = designer.getControl("workflowdesigner");
            control.postBack(param("graph_json", control.getGraphModel().getBpmnModelJson()));
            host.run(designer, new BufferedReader(new StringReader("click save\n")));
        }
        // The message stays in the saved node after both saves.
        assertEquals("Check the amounts", savedNode(repository, model, "a1").get("customAuditMsg"));
        assertEquals("custom", page.getModel().getValue("usesameauditmsg"));
        assertEquals("Check the amounts", page.getModel().getValue("customauditmsg"));
        assertTrue(page.isVisible("customauditmsg"));
    }

    /** With data signing on, a node that verifies signatures opens its node control tab with the composite tasks option locked. */
    @Test
    void aNodeThatVerifiesDataSignaturesOpensItsNodeControlTabWithCompositeTasksLocked() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "signednode", MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"a1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Check\",\"billSetting\":{\"dataSignedVerify\":true},"
                + "\"dountersign\":{\"signType\":\"parallelAudit\"}}}"));
        // Data signing is switched on with an application parameter row written through the
        // entity.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_appparameter", 40040L, "appid", "a479ec06000000ac", "orgid", 0L, "key", "needdatasigned", "value", true)});
        try {
            HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
            FormView designer = openAuditPanel(host, model, "a1", null, new WorkflowAudittaskPropConfPlugin());
            FormView page = tabPage(host, designer.getChildren().get(designer.getChildren().size() - 1), "tab_nodecontrol",
                    new WorkflowAudittaskNodeControlPlugin(), new String[0], "autodecisionwhenmatch", ComboEdit.class, "batchapprovedec", ComboEdit.class,
                    "batchrejectdec", ComboEdit.class, "autoauditcondition", TextEdit.class, "batchapprovecond", TextEdit.class, "batchrejectcond", TextEdit.class);
            assertFalse(page.isEnable("compositetasks"));
        } finally {
            // The parameter row is deleted by id in finally, so later tests in the same database
            // see data signing off even when the assertion fails.
            DB.execute(DBRoute.workflow, "DELETE FROM t_bos_appparameter WHERE fid = ?", new Object[] {40040L});
        }
    }

    /** The publish page on the model: OK clicked; what it shows, or else returns to the designer. */
    private static String publish(HostExample host, ModelEntityImpl model) throws Exception {
        // The publish page takes a JSON message with the model's id as text, its key and an empty
        // version. A boolean field and a field control are declared for the plugin.
        FormView page = host.openForm(WorkFlowModelDepConPlugin.class.getName(), "message=" + JSON.toJSONString(Map.of("id",
                String.valueOf(model.getId()), "number", model.getKey(), "version", "")), "ignorevalidateinfo:BooleanProp",
                "otherprocessdisabled:FieldEdit");
        host.run(page, new BufferedReader(new StringReader("click btnok\n")));
        // Messages and return data are joined, so a caller can look for a text in either.
        return page.getMessages() + " " + page.getReturnData();
    }

    @Test
    void aCallActivityThePanelSetsToCallByAnOperationIsPublishedUpToTheLicenceCheckAndRefusedWithoutIt() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // The quoted replacement adds businessid and entraBill after the process id. f1 now leads
        // to the call activity call, which leads through f2 to end.
        ModelEntityImpl model = savedModel(repository, "byoperation", MODEL
                .replace("\"designed\"", "\"byoperation\",\"businessid\":\"byoperation\",\"entraBill\":\"wf_testbill\"")
                .replace("\"target\":{\"resourceId\":\"end\"}},", "\"target\":{\"resourceId\":\"call\"}},{\"resourceId\":\"call\",\"stencil\":"
                + "{\"id\":\"CallActivity\"},\"properties\":{\"name\":\"Sub flow\"},\"outgoing\":[{\"resourceId\":\"f2\"}]},{\"resourceId\":\"f2\","
                + "\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"));

        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        // called by operation, the operation picked (wf_formoperation returns it)
        designCallActivity(host, model, "set calledway processAddress\nclick addresskeyname\nclose 0 {\"name\":\"Submit\",\"number\":\"submit\"}\n");
        // With an operation picked, publishing gets past the empty-subprocess check to a later
        // check, shown by the text it looks for.
        assertTrue(publish(host, model).contains("许可"));
        // Clearing the picked operation makes the same publish stop at the empty-subprocess check
        // instead.
        designCallActivity(host, model, "set addresskeyname \"\"\n");
        assertTrue(publish(host, model).contains("子流程不能为空"));
    }

    /** An approval flow model of the given key, saved with the given graph. */
    private static ModelEntityImpl savedModel(RepositoryService repository, String key, String graph) {
        ModelEntityImpl model = new ModelEntityImpl();
        model.setKey(key);
        // Every model saved here is an approval flow, and no name is set on it.
        model.setType("AuditFlow");
        repository.saveModel(model, param("graph_json", graph));
        return model;
    }

    /** Of two models saved, the first saved again is listed first on the model list, which lists the last modified first. */
    @Test
    void theModelSavedLastIsListedFirst() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl first = savedModel(repository, "savedfirst", MODEL);
        // Short pauses so that the three saves get different modification times and the list order
        // is determined.
        Thread.sleep(5);
        savedModel(repository, "savedsecond", MODEL);
        Thread.sleep(5);
        // Saving the first model again makes it the most recently modified.
        repository.saveModel(first, param("graph_json", MODEL));
        FormView list = new HostExample(new PrintStream(new ByteArrayOutputStream())).openForm(WorkflowModelManagePlugin.class.getName(),
                "billFormId=wf_model");
        // Both sides go through String.valueOf, so the row key's type does not have to match the
        // id's.
        assertEquals(String.valueOf(first.getId()), String.valueOf(((ListView) list).getRowKeys().get(0)));
    }

    /** The designer on the saved model, its user, approval or joint-audit node (new after insertAfter, else saved) selected and its panel open. */
    private static FormView openAuditPanel(HostExample host, ModelEntityImpl model, String itemId, String insertAfter,
            WorkflowUsertaskPropConfPlugin plugin) throws Exception {
        // The plugin's class chooses the stencil: the joint audit plugin gives the joint audit
        // stencil, the approval plugin gives AuditTask, and any other gives UserTask.
        String stencil = plugin instanceof WorkflowYunzhijiaConfigurePlugin ? "YunzhijiaTask"
                : plugin instanceof WorkflowAudittaskPropConfPlugin ? "AuditTask" : "UserTask";
        FormView designer = host.openForm(WorkflowDesignerIDEPlugin.class.getName(), "formId=ide_workflowdesigner",
                "model_type=WorkflowModel", "id=\"" + model.getId() + "\"", "workflowdesigner:" + WorkflowDesigner.class.getName());
        WorkflowDesigner control = designer.getControl("workflowdesigner");
        control.loadData("ide_workflowdesigner", param("modelId", String.valueOf(model.getId())));
        // When insertAfter is null the node must already exist in the saved model.
        if (insertAfter != null) {
            // a new node as the designer's client sends it: its id, stencil type and geometry, with the flow to it
            Map<String, Object> insert = param("sourceId", insertAfter);
            // The new flow's id is "to_" plus the node id; for node a9 this is to_a9.
            insert.put("edge", "{\"resourceId\":\"to_" + itemId + "\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"" + itemId + "\"}}");
            insert.put("target", "{\"resourceId\":\"" + itemId + "\",\"stencil\":{\"id\":\"" + stencil + "\"},\"properties\":{},"
                    + "\"bounds\":{\"upperLeft\":{\"x\":300,\"y\":100},\"lowerRight\":{\"x\":400,\"y\":160}}}");
            // Inserting the node must come after loadData and before change, so that the selected
            // cell exists in the graph model.
            control.cellsInserted("ide_workflowdesigner", insert);
        }
        control.change("ide_workflowdesigner", stencil, itemId, new HashMap<>());
        FormView panel = designer.getChildren().get(designer.getChildren().size() - 1);
        panel.declareControl("businessmodel", ComboEdit.class);
        panel.addPlugin(plugin);
        panel.open();
        // This post back comes before any command runs on the panel. Callers that change a tab
        // page post back again before saving.
        control.postBack(param("graph_json", control.getGraphModel().getBpmnModelJson()));
        return designer;
    }

    private static JSONObject savedNode(RepositoryService repository, ModelEntityImpl model, String itemId) {
        // The persisted resource JSON is read, not the designer's graph model, so only what a save
        // stored can be found.
        for (Object shape : JSON.parseObject(repository.getResourceById(model.getBPMNXMLID()).getData()).getJSONArray("childShapes")) {
            if (itemId.equals(((JSONObject) shape).getString("resourceId"))) {
                return ((JSONObject) shape).getJSONObject("properties");
            }
        }
        // Null when no shape has the id, for example after a node was removed.
        return null;
    }

    @Test
    void aNewApprovalOrJointAuditNodeIsSavedWithTheBillsPcAndMobilePages() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // the bill's PC and mobile forms, as the platform's metadata lists them for the bill
        SaveServiceHelper.save(new DynamicObject[] {row("bos_formmeta", 9401L, "number", "wf_testbill", "modeltype", "BillFormModel", "entityid", "9401"),
            row("bos_formmeta", 9402L, "number", "wf_testbill_mob", "modeltype", "MobileBillFormModel", "entityid", "9401")});
        ModelEntityImpl model = savedModel(repository, "newaudit", MODEL.replace("\"orgUnitId\":\"100000\"",
                "\"orgUnitId\":\"100000\",\"entraBill\":\"wf_testbill\",\"entraBillId\":\"9401\""));

        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        // The approval node a9 is added after start and saved by clicking save on the designer.
        host.run(openAuditPanel(host, model, "a9", "start", new WorkflowAudittaskPropConfPlugin()), new BufferedReader(new StringReader("click save\n")));
        // The joint audit node j9 is added after a9, which the designer finds because the previous
        // pass saved it.
        host.run(openAuditPanel(host, model, "j9", "a9", new WorkflowYunzhijiaConfigurePlugin()), new BufferedReader(new StringReader("click save\n")));
        JSONObject node = savedNode(repository, model, "a9");
        // The new node's bill setting takes both form numbers, under the keys as the model spells
        // them.
        assertEquals("wf_testbill", node.getJSONObject("billSetting").get("formKey"));
        assertEquals("wf_testbill_mob", node.getJSONObject("billSetting").get("mobilFormKey"));
        // handled on the default approval page, which the publish check requires
        assertEquals("wf_approvalpage_bac", node.get("processingPage"));
        // a new joint audit also has its bill's page, and passes by one vote unless its panel sets otherwise
        node = savedNode(repository, model, "j9");
        assertEquals("wf_testbill", node.getJSONObject("billSetting").get("formKey"));
        assertEquals("passByOne", node.getJSONObject("dountersign").get("businessModel"));
    }

    /** A new plain user node's to-do opens the bill handling page, where the bill's submit (the node's operation) handles its task. */
    @Test
    void aNewPlainUserNodesTaskIsHandledOnThePageItsToDoOpens() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        users(7L);
        bill("Claim");
        SaveServiceHelper.save(new DynamicObject[] {row("bos_formmeta", 9411L, "number", "wf_testbill", "modeltype", "BillFormModel", "entityid", "9411"),
            row("wf_testbill", 9412L, "billno", "PL-9412")});
        // the model with its start and end only, not yet joined
        ModelEntityImpl model = savedModel(repository, "plainnode", MODEL.replace("designed", "plainnode").replace("{\"resourceId\":\"f1\"}", "")
                .replace("{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},", "")
                .replace("\"orgUnitId\":\"100000\"", "\"orgUnitId\":\"100000\",\"entraBill\":\"wf_testbill\",\"entraBillId\":\"9411\""));
        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        // The plain user node u9 is inserted after start with the flow to_u9.
        FormView designer = openAuditPanel(host, model, "u9", "start", new WorkflowUsertaskPropConfPlugin());
        WorkflowDesigner control = designer.getControl("workflowdesigner");
        control.connect("ide_workflowdesigner", Map.of("sourceId", "u9", "targetId", "end", "edge",
                "{\"resourceId\":\"u9_end\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}}"));
        // The node's decision options are set straight on the graph model, naming the bill's
        // submit as its operation.
        control.getGraphModel().setProperty("u9", "UserTask", "decisionOptions", JSON.parseArray("[{\"number\":\"submit\",\"name\":\"Submit\"}]"));
        control.postBack(param("graph_json", control.getGraphModel().getBpmnModelJson()));
        host.run(designer, new BufferedReader(new StringReader("click save\n")));
        // The deployed version's process is started on bill 9412 with user 7 as u9's participant.
        Long taskId = startProcess("9412", "plainnode", deploy("plainnode", model.getId()), participants("u9", "7")).getId();

        RequestContext.get().setUserId("7");
        ListView todo = (ListView) host.openForm(WorkflowTCToHandlePlugin.class.getName());
        host.run(todo, new BufferedReader(new StringReader("refresh\n")));
        // The to-do list is clicked on the subject of the row at the task's index in the refreshed
        // list.
        host.run(todo, new BufferedReader(new StringReader("listlink subject " + todo.getRowKeys().indexOf(taskId) + "\n")));
        // The handling page opens as the newest child of the list's parent view.
        FormView page = ((FormView) todo.getParentView()).getChildren().get(((FormView) todo.getParentView()).getChildren().size() - 1);
        assertEquals("wf_approvalbill", page.getFormShowParameter().getFormId());
        page.declareControl("floatmenu", Toolbar.class);
        page.declareControl("tabap", Tab.class);
        page.declareControl("approvalrecordap", ApprovalRecord.class);
        page.addPlugin(new ApprovalBillPlugin());
        page.open();
        // Submit is invoked on the page's first child, the bill form the page embeds.
        page.getChildren().get(0).invokeOperation("submit");
        // No task is left for the bill, so the submit completed u9's task.
        assertNull(task("9412"));
    }

    @Test
    void aNameTypedInASavedApprovalNodesPanelIsSaved() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        ModelEntityImpl model = savedModel(repository, "namedaudit", MODEL.replace("\"resourceId\":\"end\"}}", "\"resourceId\":\"end\"}},"
                + "{\"resourceId\":\"a1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Check\"}}"));

        HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));
        FormView designer = openAuditPanel(host, model, "a1", null, new WorkflowAudittaskPropConfPlugin());
        // The name is set on the panel with no further post back before the save. The saved node
        // must still carry it.
        host.run(designer.getChildren().get(designer.getChildren().size() - 1), new BufferedReader(new StringReader("set name Review\n")));
        host.run(designer, new BufferedReader(new StringReader("click save\n")));
        assertEquals("Review", savedNode(repository, model, "a1").get("name"));
    }
}
