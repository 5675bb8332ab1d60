/*
 * Exercises the workflow repository end to end against a started engine: models are saved through
 * saveModel, either as designer graph JSON or as wizard featuresConfig parts, then validated,
 * deployed through the EngineRunSupport helpers, started, and their tasks completed. MODEL is the
 * shared designer diagram, and each test derives its variant by plain string replacement of
 * MODEL's process key, of its org unit property (the anchor for extra process settings), or of its
 * flows. repository() and save() supply the engine's repository service and a saved model with its
 * category. Results are read back with QueryServiceHelper, or removed with raw SQL, covering
 * start-up conditions, copies, export and import, and node templates.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import static kd.bos.workflow.engine.impl.EngineRunSupport.bill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.definition;
import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
import static kd.bos.workflow.engine.impl.EngineRunSupport.entryBill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.executor;
import static kd.bos.workflow.engine.impl.EngineRunSupport.participants;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startProcess;
import static kd.bos.workflow.engine.impl.EngineRunSupport.task;
import static kd.bos.workflow.engine.impl.EngineRunSupport.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.model.basedata.BaseDataRefRecordInitTask;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationError;

/**
 * A model saved as the designer saves it keeps its diagram and words, runs with its node's participant, and goes through
 * export and import; a model the wizard builds for a bill passes the publish check but for its participants and runs, its
 * bill audited by an agree through the task service and through the workflow service's default check.
 */
class ModelSaveDeployTest {

    /**
     * The diagram runs start → f1 → user task check, whose participant is person 7 → f2 → end.
     * That is five childShapes, which is why several tests expect a size of 5. The token
     * savedleave is what tests replace to rename the process. The text "orgUnitId":"100000" is
     * where they splice in extra process properties, so edits to MODEL must keep both of these
     * strings exactly as written.
     */
    private static final String MODEL = "{\"resourceId\":\"node_1\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"process_id\":\"savedleave\",\"name\":\"Saved leave\",\"orgUnitId\":\"100000\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"check\"}},"
            + "{\"resourceId\":\"check\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"Check\",\"entitynumber\":\"wf_testbill\","
            + "\"billsetting\":{\"formkey\":\"wf_testbill\"},\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"7\",\"showvalue\":\"Wang\"}]}},"
            + "\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    private static RepositoryService repository() {
        // startEngine runs on every call. Tests call repository() and drop the result, so that the
        // engine is started before any deploy helper runs.
        return startEngine("1").getRepositoryService();
    }

    private static ModelEntityImpl save(String key) {
        // Category 7101 with number leave_cat must exist before the model names it. The export
        // test deletes this row by id 7101 and expects the import to recreate a category with the
        // same number.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_processcagetory", 7101L, "number", "leave_cat")});
        ModelEntityImpl model = new ModelEntityImpl();
        model.setKey(key);
        model.setName("Saved leave");
        model.setType("AuditFlow");
        model.setEntraBill("wf_testbill");
        model.setCategory(7101L);
        Map<String, Object> content = new HashMap<>();
        // Both process_id and the model key take the given key, so each saved model deploys under
        // its own process number.
        content.put("graph_json", MODEL.replace("savedleave", key));
        // Callers read getId and getBPMNXMLID from the same object after this call, so saveModel
        // is relied on to fill them in.
        repository().saveModel(model, content);
        return model;
    }

    @Test
    void aSavedModelKeepsItsDiagramAndWordsAndItsNodeParticipantGetsTheTask() {
        ModelEntityImpl model = save("savedleave");
        ResourceEntity resource = repository().getResourceById(model.getBPMNXMLID());
        // The stored resource data is the diagram JSON itself; all five shapes of MODEL must
        // survive the save.
        assertEquals(5, JSON.parseObject(resource.getData()).getJSONArray("childShapes").size());
        // The words saved under locale zh_CN must hold an entry keyed by the node's resourceId
        // plus ".name".
        assertTrue(resource.getContent().getItem("zh_CN").contains("check.name"));

        users(7L);
        bill("Leave");
        // The process starts with business key 7001 and no variables, so the only way user 7 gets
        // the task is through the participant set on the check node.
        startProcess("7001", "savedleave", deploy("savedleave", model.getId()), new HashMap<>());
        List<Map<String, Object>> todo = ProcessEngines.getDefaultProcessEngine().getTaskService().getToHandleTasksMessage(7L, 10);
        // businesskey is compared through String.valueOf, so a numeric or string key both match.
        // On failure, the to-do list is printed.
        assertTrue(todo.stream().anyMatch(task -> "7001".equals(String.valueOf(task.get("businesskey")))), todo.toString());
    }

    /** A part of the model as the wizard hands it over: its settings, name and value in turn. */
    private static Map<String, Object> part(Object... settings) {
        Map<String, Object> part = new HashMap<>();
        // Arguments are read in pairs: for example, part("a", 1, "b", 2) gives {a=1, b=2}. An odd
        // count throws on settings[i + 1], and a key that is not a String fails the cast.
        for (int i = 0; i < settings.length; i += 2) {
            part.put((String) settings[i], settings[i + 1]);
        }
        return part;
    }

    /** A node of the test bill as the wizard hands it over, with its own settings. */
    private static Map<String, Object> node(String type, String itemId, Object... settings) {
        Map<String, Object> node = part(settings);
        // The fixed keys are put after the node's own settings, so a setting with the same name,
        // such as type, is overwritten.
        node.putAll(part("type", type, "itemId", itemId, "entityNumber", "wf_testbill", "entityName", "Leave", "entityId", "9001"));
        return node;
    }

    @Test
    void aWizardModelOfABillLacksOnlyItsParticipantsForPublishingAndItsNodesAreHandledInTurn() {
        // A task listener fires on the complete event and runs the operation Consent. Its
        // implementation is built from the audit and unaudit operation numbers.
        Object audit = part("event", "complete", "implementationType", "operation", "operation", "Consent",
                "implementation", ExternalInterfaceUtil.buildExtItfOperationValue("audit", "audit", "unaudit", "unaudit"));
        // The process settings come first, then the shapes in flow order: plain stencil names for
        // start, flows and end, and maps for the submit user task and the check audit task.
        // Check's single decision option Consent is marked as the approve type and the default
        // decision.
        List<Object> parts = Arrays.asList(part("type", "Process", "number", "wizleave", "entraBill", "wf_testbill", "businessid", "wizleave"),
                "StartSignalEvent", "SequenceFlow", node("UserTask", "submit", "decisionOptions", Collections.singletonList(part("number", "submit"))),
                "SequenceFlow", node("AuditTask", "check", "taskListeners", Collections.singletonList(audit), "decisionOptions",
                        Collections.singletonList(part("number", "Consent", "auditType", "approve", "defaultDecision", true))),
                "SequenceFlow", "EndNoneEvent");
        // Both bills start in status B. The last loop expects the audit listener to have moved
        // each of them to C.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 7201L, "billno", "WZ-7201", "billstatus", "B"),
                row("wf_testbill", 7202L, "billno", "WZ-7202", "billstatus", "B")});
        ModelEntityImpl model = new ModelEntityImpl();
        model.setKey("wizleave");
        model.setName("Wizard leave");
        model.setType("AuditFlow");
        model.setEntraBill("wf_testbill");
        // featuresConfig is given instead of graph_json, so the diagram is built from the wizard
        // parts during the save.
        repository().saveModel(model, part("featuresConfig", parts));

        String json = repository().getResourceById(model.getBPMNXMLID()).getData();
        List<ValidationError> errors = repository().validateProcesses(ProcessDefinitionUtil.getBpmnModel(json), null);
        assertEquals("[参与人设置不能为空]", errors.stream().map(ValidationError::getInfo).collect(Collectors.toList()).toString());

        users(7L, 9L);
        bill("Leave");
        TaskService tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
        // The model is deployed once, so both bills run the same definition version.
        String version = deploy("wizleave", model.getId());
        for (String bill : new String[] {"7201", "7202"}) {
            TaskEntity submit = startProcess(bill, "wizleave", version, participants("submit", "9", "check", "7"));
            // the submit node's to-do opens the bill handling page, the approval node's the approval page
            assertEquals("wf_approvalbill", submit.getProcessingPage());
            // User 9 finishes submit, and task(bill) then returns the check task that is next in
            // the flow.
            tasks.complete(submit.getId(), 9L, null);
            assertEquals("wf_approvalpage_bac", task(bill).getProcessingPage());
        }
        // The decision is passed as the auditNumber variable, matching the Consent decision
        // option's number.
        tasks.complete(task("7201").getId(), 7L, part("auditNumber", "Consent"));
        // the same agree through the workflow service's default check
        ServiceFactory.getService(WorkflowService.class).completeTask(task("7202").getId(), 7L, "Consent", "fine");
        // For both bills, no open task must remain and the bill status must be C, so each
        // completion path ran the listener's audit operation.
        for (long bill : new long[] {7201L, 7202L}) {
            assertNull(task(String.valueOf(bill)));
            assertEquals("C", QueryServiceHelper.queryOne("wf_testbill", "billstatus", new QFilter[] {new QFilter("id", "=", bill)}).getString("billstatus"));
        }
    }

    /** At the publish check a node's flow ticked default needs no condition; two flows without one, neither default, are refused. */
    @Test
    void aNodesFlowTickedDefaultNeedsNoConditionAtThePublishCheck() {
        // The variant adds entrabill to the process and gives check a second outgoing flow. f2
        // gets the condition ${days > 3}. The new flow f3 is ticked default and leads to a
        // NotifyTask node that goes through f4 to end.
        String json = MODEL.replace("100000\"", "100000\",\"entrabill\":\"wf_testbill\"")
                .replace("{\"resourceId\":\"f2\"}]", "{\"resourceId\":\"f2\"},{\"resourceId\":\"f3\"}]")
                .replace("\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{}", "\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},"
                        + "\"properties\":{\"conditionalRule\":{\"expression\":\"${days > 3}\"}}")
                .replace("{\"resourceId\":\"end\",\"stencil\"", "{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":"
                        + "{\"defaultFlow\":true},\"target\":{\"resourceId\":\"note\"}},{\"resourceId\":\"note\",\"stencil\":{\"id\":\"NotifyTask\"},"
                        + "\"properties\":{},\"outgoing\":[{\"resourceId\":\"f4\"}]},{\"resourceId\":\"f4\",\"stencil\":{\"id\":\"SequenceFlow\"},"
                        + "\"properties\":{},\"target\":{\"resourceId\":\"end\"}},{\"resourceId\":\"end\",\"stencil\"");
        // Removing "defaultFlow":true leaves f3 with "properties":{}, which is still valid JSON.
        // Check then has one conditional flow and one flow with neither a condition nor the
        // default tick.
        for (String[] checked : new String[][] {{json, "[]"}, {json.replace("\"defaultFlow\":true", ""), "[出口线设置有误]"}}) {
            assertEquals(checked[1], repository().validateProcesses(ProcessDefinitionUtil.getBpmnModel(checked[0]), null).stream()
                    .map(ValidationError::getInfo).filter("出口线设置有误"::equals).collect(Collectors.toList()).toString());
        }
    }

    /**
     * A model's start-up condition (startupcondrule) is stored at its deploy as its definition's processStartUp rule and its
     * start config's condition: a bill starts the process whose condition holds, else the one without, and the roles the
     * condition names are recorded for the process.
     */
    @Test
    void aDeployedModelsStartUpConditionPicksTheProcessABillStartsAndItsRolesAreRecorded() {
        // The call is made for its side effect: the engine starts before deploy.
        repository();
        // Amounts over 1000 go to sca5410, and amounts from 101 to 1000 go to scb5411. scc5412 has
        // no condition at all.
        String[][] processes = {{"sca5410", "${model.amount > 1000}"}, {"scb5411", "${model.amount > 100 && model.amount <= 1000}"}, {"scc5412", null}};
        for (String[] process : processes) {
            // A null condition becomes an empty string, so scc5412 keeps MODEL's plain properties.
            // The entryentity row names role 5441 under parameter mc_wfRole.
            String condition = process[1] == null ? "" : ",\"startupcondrule\":{\"expression\":\"" + process[1] + "\",\"type\":\"processStartUp\","
                    + "\"entryentity\":[{\"paramnumber\":\"mc_wfRole\",\"operation\":\"BXWF\",\"value\":\"[{\\\"value\\\":\\\"5441\\\"}]\"}]}";
            // Each process is deployed as AuditFlow for entity wf_entrybill on operation submit,
            // so all three compete for the same bills.
            deploy(process[0], MODEL.replace("savedleave", process[0]).replace("\"orgUnitId\":\"100000\"", "\"orgUnitId\":\"100000\"" + condition),
                    "AuditFlow", "wf_entrybill", "submit");
        }
        Long procDefId = definition("sca5410").getId();
        // The config row of sca5410's definition holds the condition text and the id of its rule
        // row.
        DynamicObject config = QueryServiceHelper.queryOne("wf_processconfig", "startcondition,condruleid", new QFilter[] {new QFilter("procdefid", "=", procDefId)});
        assertEquals("${model.amount > 1000}", config.getString("startcondition"));
        DynamicObject rule = QueryServiceHelper.queryOne("wf_conditionalrule", "type,procdefid", new QFilter[] {new QFilter("id", "=", config.getLong("condruleid"))});
        // Type and procdefid are joined into one string so that a single assertion checks both.
        assertEquals("processStartUp " + procDefId, rule.getString("type") + " " + rule.getLong("procdefid"));
        // Tracing the amounts: 500 fails > 1000 but passes the 101–1000 range, giving scb5411.
        // 2000 gives sca5410. 50 passes neither condition and falls back to scc5412.
        for (String[] bill : new String[][] {{"5401", "500", "scb5411"}, {"5402", "2000", "sca5410"}, {"5403", "50", "scc5412"}}) {
            DynamicObject entryBill = entryBill(Long.parseLong(bill[0]), bill[1]);
            // address runs inside a command context from executor() and returns the definition
            // that the submit operation starts for the bill.
            assertEquals(bill[2], executor().execute(commandContext -> AddressProcessUtils.address(commandContext, entryBill, "submit", null)).getNumber());
        }
        // The init task scans deployed definitions, after which the role 5441 from sca5410's
        // condition must be recorded under property startUpCondition.
        new BaseDataRefRecordInitTask().execute(RequestContext.get(), new HashMap<>());
        assertTrue(QueryServiceHelper.exists("wf_basedatarefrecord", new QFilter[] {new QFilter("procdefid", "=", procDefId),
            new QFilter("value", "=", "5441"), new QFilter("property", "=", "startUpCondition")}));
    }

    /** A start-up condition's plugin: holds for the bills whose key ends in 1. */
    public static class EndsInOne implements IWorkflowPlugin {
        @Override
        public boolean hasTrueCondition(AgentExecution execution) {
            // The plugin holds only for wf_entrybill bills whose business key ends in 1; every
            // other entity is refused.
            return "wf_entrybill".equals(execution.getEntityNumber()) && execution.getBusinessKey().endsWith("1");
        }
    }

    /** A start-up condition given by a plugin is asked with the bill, beside a process with an expression on the same operation. */
    @Test
    void aStartUpConditionsPluginIsAskedWithTheBillBesideAnExpression() {
        repository();
        // The plugin setting is a JSON string nested inside the diagram JSON, so its quotes are
        // escaped twice. It names EndsInOne by its class name.
        String plugin = "\"plugin\":\"{\\\"type\\\":\\\"class\\\",\\\"value\\\":\\\"" + EndsInOne.class.getName() + "\\\"}\"";
        for (String[] process : new String[][] {{"sce5801", "\"expression\":\"${model.amount > 1000}\""}, {"scp5800", plugin}}) {
            deploy(process[0], MODEL.replace("savedleave", process[0]).replace("\"orgUnitId\":\"100000\"", "\"orgUnitId\":\"100000\","
                    + "\"startupcondrule\":{" + process[1] + ",\"type\":\"processStartUp\"}"), "AuditFlow", "wf_entrybill", "audit");
        }
        // Bill 5811 has amount 50, so the expression fails; its key ends in 1, so the plugin holds
        // and scp5800 is chosen. Bill 5812 has amount 2000, so the expression holds and gives
        // sce5801; its key ends in 2, so the plugin fails.
        for (String[] bill : new String[][] {{"5811", "50", "scp5800"}, {"5812", "2000", "sce5801"}}) {
            DynamicObject entryBill = entryBill(Long.parseLong(bill[0]), bill[1]);
            assertEquals(bill[2], executor().execute(commandContext -> AddressProcessUtils.address(commandContext, entryBill, "audit", null)).getNumber());
        }
    }

    /** A saved model's start-up condition, its role row given an id by the save, is each definition's own rule: v1, v2, its copy and the copy's copy. */
    @Test
    void aSavedModelsStartUpConditionIsTheOwnRuleOfEachDefinitionOfItsVersionsAndCopies() {
        ModelEntityImpl model = save("scd5700");
        // The second saveModel on the same object replaces the diagram with one whose start-up
        // condition names role 5720.
        repository().saveModel(model, Map.of("graph_json", MODEL.replace("savedleave", "scd5700").replace("\"orgUnitId\":\"100000\"", "\"orgUnitId\":\"100000\","
                + "\"startupcondrule\":{\"expression\":\"${model.amount > 1000}\",\"type\":\"processStartUp\",\"entryentity\":[{\"paramnumber\":\"mc_wfRole\","
                + "\"operation\":\"BXWF\",\"value\":\"[{\\\"value\\\":\\\"5720\\\"}]\"}]}")));
        Long id = model.getId();
        Set<Long> rules = new HashSet<>();
        // scd5700 appears twice to deploy the original as v1 and v2. scd5702 copies the original,
        // and scd5703 copies scd5702, because id now holds the copy's id.
        for (String key : new String[] {"scd5700", "scd5700", "scd5702", "scd5703"}) {
            if (!key.equals(model.getKey())) {
                // dulicateAndSaveModel returns the copy's id. Key, name, description, org unit and
                // bill are given for the copy; the start-up condition comes from the copied model.
                id = repository().dulicateAndSaveModel(id, new HashMap<>(Map.of("key", key, "name", new OrmLocaleValue(key), "description",
                        new OrmLocaleValue(key), "orgunitid", 100000L, "entrabill", "wf_testbill")));
            }
            deploy(key, id);
            rules.add(QueryServiceHelper.queryOne("wf_processconfig", "condruleid", new QFilter[] {new QFilter("procdefid", "=", definition(key).getId())})
                    .getLong("condruleid"));
        }
        // Four distinct condruleid values mean no two definitions share a rule row; any sharing
        // would shrink the set.
        assertEquals(4, rules.size());
    }

    @Test
    void anExportedModelIsImportedWithItsCategoryIntoADatabaseWithoutIt() {
        ModelEntityImpl model = save("exportleave");
        String file = repository().getDeployModel(model.getId()).getFileContent();
        for (String sql : new String[] {"DELETE FROM t_wf_model WHERE fid = ?", "DELETE FROM t_wf_gebytearray WHERE fid = ?", "DELETE FROM t_wf_proccate WHERE fid = ?"}) {
            // The parameter is chosen by table name: t_wf_model takes the model id, t_wf_proccate
            // takes category 7101, and the byte array table takes the resource id.
            DB.execute(DBRoute.workflow, sql, new Object[] {sql.contains("model") ? model.getId() : sql.contains("proccate") ? 7101L : model.getBPMNXMLID()});
        }
        // The model row must be gone before the import, so the import cannot reuse it.
        assertNull(QueryServiceHelper.queryOne("wf_model", "id", new QFilter[] {new QFilter("key", "=", "exportleave")}));

        // The serializer uses DeployModel's binder so the exported text is read back as a
        // DeployModel.
        DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        repository().deployModel((DeployModel) serializer.deserializeFromString(file, null), false, null);

        DynamicObject imported = QueryServiceHelper.queryOne("wf_model", "categoryid,entrabill,bpmnxmlid", new QFilter[] {new QFilter("key", "=", "exportleave")});
        DynamicObject category = QueryServiceHelper.queryOne("wf_processcagetory", "id", new QFilter[] {new QFilter("number", "=", "leave_cat")});
        // The category row was deleted, so the only way the ids match is that the import created a
        // category with number leave_cat and linked the model to it.
        assertEquals(category.getString("id"), imported.getString("categoryid"));
        assertEquals("wf_testbill", imported.getString("entrabill"));
        // The imported diagram must still hold all five shapes of MODEL.
        assertEquals(5, JSON.parseObject(repository().getResourceById(imported.getLong("bpmnxmlid")).getData()).getJSONArray("childShapes").size());
    }

    /**
     * A template made from a node template that extends the approval node (isextend 1), saved through the "copy"
     * strategy, keeps the approval node's settings changed on its panel, and a new template may not take the extended
     * node's number; a template made from a row with isextend 0 has no settings to keep.
     */
    @Test
    void aTemplateOfAnExtendedApprovalNodeKeepsItsSettingsAndItsNumberIsReserved() {
        // 9750 and 9751 are approval-node templates, extended and not extended. 9752 and 9753 are
        // templates whose stenciltype names them. 9754 is the app that the refused template later
        // points to.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_nodetemplate", 9750L, "number", "ptextaudit", "stenciltype", "AuditTask", "isextend", Boolean.TRUE),
            row("wf_nodetemplate", 9751L, "number", "ptextplain", "stenciltype", "AuditTask", "isextend", Boolean.FALSE),
            row("wf_nodetemplate", 9752L, "number", "ptextcopy", "stenciltype", "ptextaudit"),
            row("wf_nodetemplate", 9753L, "number", "ptextcopy2", "stenciltype", "ptextplain"), row("bos_devportal_bizapp", 9754L, "number", "wfapp")});
        for (String number : new String[] {"ptextcopy", "ptextcopy2"}) {
            Map<String, Object> info = new HashMap<>();
            // isNewAdd false and nodenumber make the copy strategy update the existing template
            // rows instead of adding new ones.
            info.put("basicInformation", new HashMap<>(Map.of("isNewAdd", false, "nodenumber", number, "isRetainBillInfo", true)));
            info.put("newestProperties", new HashMap<>(Map.of("allowTransfer", true)));
            info.put("modelType", "WorkflowModel");
            info.put("stenciltype", number.equals("ptextcopy") ? "ptextaudit" : "ptextplain");
            // A null result is what a successful save returns here.
            assertNull(repository().addNodeTemplateByStrategy("copy", info));
        }
        QFilter[] copies = {new QFilter("number", "in", List.of("ptextcopy", "ptextcopy2"))};
        // Results are ordered by number, so ptextcopy comes first. It keeps the panel's
        // allowTransfer setting, while ptextcopy2, made from the non-extended row, stores an empty
        // object.
        assertEquals(List.of("{\"allowTransfer\":true}", "{}"), QueryServiceHelper.query("wf_nodetemplate", "properties", copies, "number").stream()
                .map(t -> t.getString("properties")).collect(Collectors.toList()));
        NodeTemplate template = new NodeTemplate();
        template.setStencilType("AuditTask");
        template.setName("Extended audit");
        template.setNumber("ptextaudit");
        template.setAppId("9754");
        // The number ptextaudit belongs to an extended approval-node template, so adding a new
        // template under that number must throw.
        KDBizException refused = assertThrows(KDBizException.class, () -> repository().addNodeTemplate(template));
        assertEquals("节点模板编码不能与系统内置编码相同。", refused.getMessage());
    }
}
