/*
 * Prepares the state the run tests need and wraps the engine calls they repeat. startEngine has to
 * run first, because executor(), definition() and task() all read ProcessEngines' default engine.
 * The deploy overloads narrow down from raw JSON: one command stores a resource and a model, a
 * second command deploys that model, and the latest definition's version is read back.
 * startProcess goes through the workflow service, then finds the bill's task by business key. Rows
 * are built with row() and saved through SaveServiceHelper.
 */
package kd.bos.workflow.engine.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * What the run tests set up as the platform has it before a job runs: the engine started, users and
 * the test bill's form, a model stored and deployed through the deployment builder (the designer's
 * publish checks the licence first, which refuses), and processes started for bills.
 */
public final class EngineRunSupport {

    private EngineRunSupport() {
    }

    /** Starts the engine for the signed-in user, with the setting that lets the workflow service start it. */
    public static ProcessEngine startEngine(String userId) {
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        // The user set here stays the request's current user until a caller changes it through
        // RequestContext.get(), as the route tests do before each decision.
        RequestContext.create().setUserId(userId);
        ProcessEngines.init();
        return ProcessEngines.getDefaultProcessEngine();
    }

    /**
     * Reads whatever engine is the default at call time, so it works only after startEngine or
     * ProcessEngines.init has run.
     */
    public static CommandExecutor executor() {
        return ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration())
                .getCommandExecutor();
    }

    /** A row of the entity: its id, then field and value in turn. */
    public static DynamicObject row(String entity, long id, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        // Values come in field and value pairs: row("bos_user", 7, "enable", "1") sets id 7, then
        // enable to "1". An odd count of values makes values[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** Saves an enabled user u<id> for each id. */
    public static void users(long... ids) {
        DynamicObject[] users = new DynamicObject[ids.length];
        // Each user gets its id, enable "1" and the name u<id>. For example users(207, 208) saves
        // u207 and u208 in a single save call.
        for (int i = 0; i < ids.length; i++) {
            users[i] = row("bos_user", ids[i], "enable", "1", "name", new LocaleString("u" + ids[i]));
        }
        SaveServiceHelper.save(users);
    }

    /**
     * A claim bill (wf_entrybill, EX<id>, status C) with its amount and the amounts of its entry's rows (entryentity),
     * its tables there before its type is first read, as the platform holds them.
     */
    public static DynamicObject entryBill(long id, String amount, String... rowAmounts) {
        // IF NOT EXISTS lets every call run this DDL, so several bills can be made in one run.
        // Amounts are DECIMAL(19,2) both on the bill and on its entry rows.
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_entrybill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR,"
                + " fbillstatus VARCHAR, famount DECIMAL(19,2))");
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_entrybillentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT,"
                + " fseq INT, famount DECIMAL(19,2))");
        DynamicObject bill = row("wf_entrybill", id, "billno", "EX" + id, "billstatus", "C", "amount", new BigDecimal(amount));
        // Each further amount adds one entry row. entryBill(2395, "120", "80", "40") gives a bill
        // of 120 with rows of 80 and 40. Amounts are parsed from their text into BigDecimal, so no
        // binary rounding enters.
        for (String rowAmount : rowAmounts) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("amount", new BigDecimal(rowAmount));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /** The test bill's form (wf_testbill) with its caption, as the platform's metadata gives it. */
    public static void bill(String caption) {
        FormConfig bill = new FormConfig();
        bill.setCaption(new LocaleString(caption));
        // The caption stored here is what the to-do list reports as entityname, "Leave bill" in
        // the instance run test.
        FormMetadataCache.putFormConfig("wf_testbill", bill);
    }

    public static String deploy(String key, String json) {
        // The model is deployed with no starting operation.
        return deploy(key, json, null);
    }

    /** Stores the model of the test bill, started by the operation, with its resource; deploys it and returns its version. */
    public static String deploy(String key, String json, String operation) {
        return deploy(key, json, "AuditFlow", "wf_testbill", operation);
    }

    /** The same for a model of the type (AuditFlow, BizFlow) of the bill entity. */
    public static String deploy(String key, String json, String type, String bill, String operation) {
        // The resource is inserted before the model because the model refers to it through
        // setBPMNXMLID(resource.getId()).
        Long modelId = executor().execute(commandContext -> {
            ResourceEntity resource = commandContext.getResourceEntityManager().create();
            resource.setData(json);
            commandContext.getResourceEntityManager().insert(resource);
            ModelEntity model = commandContext.getModelEntityManager().create();
            model.setKey(key);
            model.setName(key);
            model.setType(type);
            model.setEntraBill(bill);
            model.setOperation(operation);
            model.setBPMNXMLID(resource.getId());
            commandContext.getModelEntityManager().insert(model);
            return model.getId();
        });
        // Deployment runs in a second command, which reads the model back by its id.
        return deploy(key, modelId);
    }

    /** Deploys the stored model through the deployment builder; returns the version of its process. */
    public static String deploy(String key, Long modelId) {
        executor().execute(commandContext -> {
            ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(model.getBPMNXMLID());
            // The file name is key + ".bpmn20.json" and carries the model id and its resource.
            // activateProcessDefinitions asks for the new definitions to be deployed active.
            return ProcessEngines.getDefaultProcessEngine().getRepositoryService().createDeployment()
                    .addString(key + ".bpmn20.json", modelId, resource).activateProcessDefinitions().name(key).deploy();
        });
        // The version is read back from the latest definition of the key, so deploying one key
        // twice returns the second deployment's version.
        return definition(key).getVersion();
    }

    /** The latest deployed definition of the process, null before its deployment. */
    public static ProcessDefinitionEntity definition(String key) {
        return executor().execute(commandContext -> commandContext.getProcessDefinitionEntityManager()
                .findLatestProcessDefinitionByKey(key));
    }

    /** The start variables that give each node its participants: node id and user ids in turn. */
    public static Map<String, Object> participants(String... nodeUsers) {
        StringBuilder nodes = new StringBuilder();
        // Arguments pair a node id with comma-separated user ids. participants("audit", "207",
        // "audit2", "208,210") gives
        // [{"nodeId":"audit","userIds":"207"},{"nodeId":"audit2","userIds":"208,210"}] under the
        // key dynParticipant.
        for (int i = 0; i < nodeUsers.length; i += 2) {
            nodes.append(i == 0 ? "[" : ",").append("{\"nodeId\":\"").append(nodeUsers[i]).append("\",\"userIds\":\"")
                    .append(nodeUsers[i + 1]).append("\"}");
        }
        Map<String, Object> variables = new HashMap<>();
        variables.put("dynParticipant", nodes.append("]").toString());
        return variables;
    }

    /** Starts the process for the bill through the workflow service; returns the bill's task. */
    public static TaskEntity startProcess(String billId, String key, String version, Map<String, Object> variables) {
        // The service's answer is dropped; the task is looked up afterwards with task(billId).
        ServiceFactory.getService(WorkflowService.class).startProcessInstanceByKeyAndVersion(billId, key, version, variables);
        return task(billId);
    }

    /** The bill's open task (one of them where it has several), null where it has none. */
    public static TaskEntity task(String billId) {
        // queryOne takes a single wf_task row for the business key, so when a bill has several
        // open tasks, which one comes back depends on the query.
        DynamicObject row = QueryServiceHelper.queryOne("wf_task", "id", new QFilter[] {new QFilter("businesskey", "=", billId)});
        return row == null ? null : ProcessEngines.getDefaultProcessEngine().getTaskService().getTask(row.getLong("id"));
    }
}
