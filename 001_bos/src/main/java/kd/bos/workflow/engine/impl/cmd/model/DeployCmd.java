/*
 * execute saves one deployment row and then calls deployModel for each model id in the builder's
 * resources, in map order. deployModel copies the resource and creates the next-version
 * definition, choosing its state from the builder's activation flags. From the model parsed out of
 * the copied data it then writes the start signal subscription, the start configurations, the
 * operation info rows built from those configurations, and the default scheme. Delayed activation,
 * suspension of earlier versions, the operation cache and the model's publish fields come last,
 * once the definition row exists. Every write goes through the one command context.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CreateDefaultConfigSchemeCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntityImpl;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * Deploys what a deployment builder collected: one deployment row, and per model a new process
 * definition (the next version of the model's key) with its own copy of the model's graph resource.
 * The definitions are active at once, or suspended until the activation date. A model's deployment
 * property "disablePrevious" suspends the enabled earlier versions of its key; "versionDescription"
 * becomes the new version's description.
 */
public class DeployCmd implements Command<DeploymentEntity> {

    /**
     * Keys read from each model's deployment properties map.
     */
    private static final String DISABLE_PREVIOUS = "disablePrevious";
    private static final String VERSION_DESCRIPTION = "versionDescription";

    /**
     * Supplies the resources per model id, the properties per model id as a string, and the
     * activation flag and date.
     */
    private final DeploymentBuilderImpl deploymentBuilder;

    public DeployCmd(DeploymentBuilderImpl deploymentBuilder) {
        this.deploymentBuilder = deploymentBuilder;
    }

    @Override
    public DeploymentEntity execute(CommandContext commandContext) {
        // One timestamp is shared by the deployment time and every definition's create and modify
        // dates.
        Date now = new Date();
        DynamicObject deploymentObject = BusinessDataServiceHelper.newDynamicObject(EntityNumberConstant.DEPLOYMENT);
        deploymentObject.set("name", deploymentBuilder.getName());
        deploymentObject.set("deploytime", now);
        // Saved before any definition, so its id can be set on them.
        SaveServiceHelper.save(new DynamicObject[] {deploymentObject});
        DeploymentEntity deployment = new DeploymentEntityImpl(deploymentObject);

        // A builder without resources still saves an empty deployment.
        for (Map.Entry<Long, ResourceEntity> entry : deploymentBuilder.getResources().entrySet()) {
            deployModel(commandContext, deployment, entry.getKey(), entry.getValue(), now);
        }
        return deployment;
    }

    private void deployModel(CommandContext commandContext, DeploymentEntity deployment, Long modelId,
            ResourceEntity resource, Date now) {
        // An unknown model id throws and ends the loop in execute at that model.
        ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
        if (model == null) {
            throw new WFObjectNotFoundException("Cannot find model for id '" + modelId + "'");
        }
        ProcessDefinitionEntityManager processDefinitionManager = commandContext.getProcessDefinitionEntityManager();
        // Read before the new definition is inserted, so it is the previous latest version, or
        // null on a key's first deploy.
        ProcessDefinitionEntity latest = processDefinitionManager.findLatestProcessDefinitionByKey(model.getKey());
        // Properties are keyed by the model id as a string; a model without them gets null, which
        // versionDescription and the disablePrevious check both accept.
        Map<String, Object> properties = deploymentBuilder.getDeploymentProperties().get(String.valueOf(modelId));

        // A new resource row, so the definition's resource id differs from the model's; a null
        // resource gives a row with null data and content, which leaves bpmnModel null below.
        ResourceEntity definitionResource = commandContext.getResourceEntityManager().create();
        definitionResource.setData(resource == null ? null : resource.getData());
        definitionResource.setContent(resource == null ? null : resource.getContent());
        commandContext.getResourceEntityManager().insert(definitionResource);

        ProcessDefinitionEntity processDefinition = processDefinitionManager.create();
        processDefinition.setKey(model.getKey());
        processDefinition.setName(model.getName());
        processDefinition.setDescription(model.getDescription());
        processDefinition.setCategory(model.getCategory());
        processDefinition.setType(model.getType());
        processDefinition.setOperation(model.getOperation());
        processDefinition.setEntraBill(model.getEntraBill());
        processDefinition.setEntraBillId(model.getEntraBillId());
        processDefinition.setBusinessId(model.getBusinessId());
        processDefinition.setApplicationId(model.getApplicationId());
        processDefinition.setOrgUnitId(model.getOrgUnitId());
        processDefinition.setModelId(modelId);
        processDefinition.setResourceId(definitionResource.getId());
        processDefinition.setDeploymentId(deployment.getId());
        // The version follows the latest one of the same key; with no earlier definition, null is
        // passed.
        processDefinition.setVersion(VersionUtils.getNextVersion(latest == null ? null : latest.getVersion()));
        processDefinition.setVersionDesc(versionDescription(properties));
        processDefinition.setCreateDate(now);
        processDefinition.setModifyDate(now);
        processDefinition.setCreatorId(currentUserId());
        processDefinition.setModifierId(currentUserId());
        // Active now only when activation is asked for without a date; e.g. activation with a date
        // stores the definition suspended and hands the date to ActivateProcessDefinitionCmd
        // below.
        boolean activeNow = deploymentBuilder.isActivateProcessDefinitions() && deploymentBuilder.getActivationDate() == null;
        SuspensionState state = activeNow ? ManagementConstants.ACTIVE : ManagementConstants.SUSPENDED;
        SuspensionState.SuspensionStateUtil.setSuspensionState(processDefinition, state);
        // Inserted before the rows below, because they all carry its id.
        processDefinitionManager.insert(processDefinition);
        // Parsed from the copied data; null data leaves the model null, and each helper below
        // copes with that.
        BpmnModel bpmnModel = definitionResource.getData() == null ? null
                : ProcessDefinitionUtil.getBpmnModel(definitionResource.getData());
        insertStartSubscription(commandContext, processDefinition, bpmnModel);
        // The configurations are returned so insertOperationInfos can register the operations that
        // start the definition.
        List<ProcessConfigEntity> configs = insertStartConfigs(commandContext, processDefinition, bpmnModel,
                definitionResource.getData());
        insertOperationInfos(commandContext, processDefinition, bpmnModel, configs);
        // each definition has its default scheme, on which its instances run unless a scheme of its own fits
        new CreateDefaultConfigSchemeCmd(processDefinition.getId(), true).execute(commandContext);

        // The delayed case: the definition is already stored suspended and the activation command
        // gets the date.
        if (deploymentBuilder.isActivateProcessDefinitions() && deploymentBuilder.getActivationDate() != null) {
            new ActivateProcessDefinitionCmd(processDefinition.getId(), null, deploymentBuilder.getActivationDate())
                    .execute(commandContext);
        }
        // Only a Boolean TRUE counts; a string "true" does not suspend earlier versions.
        if (properties != null && Boolean.TRUE.equals(properties.get(DISABLE_PREVIOUS))) {
            disablePreviousVersions(commandContext, processDefinition);
        }

        // Runs after the definition and its info rows exist.
        DynamicSchemeUtil.disposeOperationCache(commandContext, processDefinition.getId(), bpmnModel, true);
        // The model records its latest deployment and version and is marked published.
        model.setDeploymentId(deployment.getId());
        model.setVersion(processDefinition.getVersion());
        model.setPublish(true);
        commandContext.getModelEntityManager().update(model);
    }

    /**
     * The definition's start is a signal named after its type, key and bill (what addressing sends),
     * of its version, at the start event of its main process.
     */
    private static void insertStartSubscription(CommandContext commandContext, ProcessDefinitionEntity processDefinition,
            BpmnModel bpmnModel) {
        // A missing model or main process still inserts a subscription, with a null activity id.
        FlowElement startElement = bpmnModel == null || bpmnModel.getMainProcess() == null ? null
                : bpmnModel.getMainProcess().getInitialFlowElement();
        SignalEventSubscriptionEntityImpl subscription = new SignalEventSubscriptionEntityImpl();
        subscription.setEventName(BizFlowUtil.getSignalEvent(processDefinition.getType(), processDefinition.getKey(),
                processDefinition.getEntityNumber()));
        subscription.setVersion(processDefinition.getVersion());
        subscription.setProcessDefinitionId(processDefinition.getId());
        subscription.setActivityId(startElement == null ? null : startElement.getId());
        commandContext.getEventSubscriptionEntityManager().insert(subscription);
    }

    /**
     * The start configurations of the definition: a business flow's start items (the bills whose
     * operations start it, and the event that does), any other process's own bill with the
     * definition's operations and start condition. Enabled as the definition is.
     */
    private static List<ProcessConfigEntity> insertStartConfigs(CommandContext commandContext,
            ProcessDefinitionEntity processDefinition, BpmnModel bpmnModel, String data) {
        // Stays empty for a non-business-flow definition without its own bill, so no configuration
        // is written.
        List<ProcessConfigEntity> configs = new ArrayList<>();
        Process process = bpmnModel == null ? null : bpmnModel.getMainProcess();
        if (ModelType.BizFlow.name().equals(processDefinition.getType())) {
            JSONObject modelJSON = data == null ? null : JSON.parseObject(data);
            // Start items are read from the raw JSON, and their conditions come from the parsed
            // model's start item at the same index; e.g. JSON item 2 takes the condition of
            // process.getStartItems().get(2).
            JSONArray items = modelJSON == null ? null : (JSONArray) BpmnModelUtil.getProperty(modelJSON, "properties.startItems");
            for (int i = 0; items != null && i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                // When the parsed model has fewer start items than the JSON, the extra items get
                // no condition.
                ProcessConfigEntity config = newStartConfig(commandContext, processDefinition, process,
                        process == null || process.getStartItems() == null || process.getStartItems().size() <= i ? null
                                : process.getStartItems().get(i).getCondition());
                config.setEntityNumber(item.getString("entitynumber"));
                // The designer's operation value is normalised to a comma list by
                // operationNumbers.
                config.setOperation(operationNumbers(item.get("operation")));
                // Only an explicit false blocks starting; a missing allowstart counts as allowed.
                config.setAllowStart(!Boolean.FALSE.equals(item.getBoolean("allowstart")));
                config.setBatchNumber(item.getString("batchnumber"));
                config.setBatchNumName(item.getString("batchnumname"));
                configs.add(config);
            }
            JSONArray evtItems = modelJSON == null ? null : (JSONArray) BpmnModelUtil.getProperty(modelJSON, "properties.evtStartItems");
            for (int i = 0; evtItems != null && i < evtItems.size(); i++) {
                // Event start items are paired with the parsed event start items by index, the
                // same way.
                ProcessConfigEntity config = newStartConfig(commandContext, processDefinition, process,
                        process.getEvtStartItems().size() <= i ? null : process.getEvtStartItems().get(i).getCondition());
                config.setStartType("event");
                config.setEventNumber(evtItems.getJSONObject(i).getString("eventNumber"));
                configs.add(config);
            }
        } else if (processDefinition.getEntraBill() != null) {
            ProcessConfigEntity config = newStartConfig(commandContext, processDefinition, process,
                    process == null ? null : process.getStartupcondrule());
            config.setEntityNumber(processDefinition.getEntraBill());
            config.setOperation(processDefinition.getOperation());
            config.setAllowStart(true);
            configs.add(config);
        }
        // All configurations are inserted together once they are built.
        for (ProcessConfigEntity config : configs) {
            commandContext.getProcessConfigEntityManager().insert(config);
        }
        return configs;
    }

    private static ProcessConfigEntity newStartConfig(CommandContext commandContext,
            ProcessDefinitionEntity processDefinition, Process process, ConditionalRuleEntity condition) {
        ProcessConfigEntity config = commandContext.getProcessConfigEntityManager().create();
        config.setProcDefId(processDefinition.getId());
        config.setProcessType(processDefinition.getType());
        // Enabled exactly when the definition's enable state is "enable".
        config.setEnable("enable".equals(processDefinition.getEnable()));
        if (condition != null) {
            // a rule read from the model is not stored yet and holds its expression or plugin: it is stored as the
            // definition's own new rule, taken as the rule page's JSON gives it (its rows without the model's ids),
            // its expression (else plugin) the condition, as the management center stores one
            condition = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(ConditionalRuleConvertUtil.conditionalRuleToJson(condition));
            if (WfUtils.isEmpty(condition.getConditionRule())) {
                condition.setConditionRule(WfUtils.isNotEmpty(condition.getExpression()) ? condition.getExpression()
                        : condition.getPlugin());
            }
            condition.setProcdefid(processDefinition.getId());
            // The id and rule are read after the save, so the configuration points at the stored
            // rule.
            commandContext.getConditionRuleEntityManager().saveOrUpdateConditionRule(condition);
            config.setStartCondition(condition.getConditionRule());
            config.setCondRuleId(condition.getId());
        }
        // Set only when the process has this setting; otherwise the configuration keeps its own
        // default.
        AllowNextPersonSettingModel allowNextPerson = process == null ? null : process.getAllowNextPersonSettingModel();
        if (allowNextPerson != null) {
            config.setAllowNextPerson(allowNextPerson.isAllowNextPersonWhenMatch());
        }
        return config;
    }

    /** A start item's operations as the comma list the lookups read; the designer keeps them as a JSON list. */
    private static String operationNumbers(Object operation) {
        // A string starting with "[" is parsed as JSON; e.g. "[{\"number\":\"submit\"},\"audit\"]"
        // becomes "submit,audit", taking "number" from map items and the text of the others.
        Object value = operation instanceof String && ((String) operation).trim().startsWith("[")
                ? JSON.parse((String) operation) : operation;
        if (!(value instanceof List)) {
            // Other strings and non-list values come back as their text, e.g. "submit,audit"
            // unchanged, and null stays null.
            return value == null ? null : String.valueOf(value);
        }
        StringJoiner numbers = new StringJoiner(",");
        for (Object item : (List<?>) value) {
            numbers.add(String.valueOf(item instanceof Map ? ((Map<?, ?>) item).get("number") : item));
        }
        return numbers.toString();
    }

    /**
     * One info row per bill operation the definition listens to: the operations that start it (at
     * its start event), those its user tasks go on with (at the task) and its bill exception
     * operations (at the main process).
     */
    private static void insertOperationInfos(CommandContext commandContext, ProcessDefinitionEntity processDefinition,
            BpmnModel bpmnModel, List<ProcessConfigEntity> configs) {
        Process process = bpmnModel == null ? null : bpmnModel.getMainProcess();
        if (process == null) {
            return;
        }
        // Entries of entity, operation and activity id, shared by all three sources, so a repeated
        // combination is written once.
        Set<String> written = new HashSet<>();
        // Start operations are bound to the start event, or to null when the process has none.
        String startId = process.getInitialFlowElement() == null ? null : process.getInitialFlowElement().getId();
        for (ProcessConfigEntity config : configs) {
            insertOperationInfo(commandContext, processDefinition, config.getEntityNumber(), config.getOperation(), startId, written);
        }
        for (UserTask task : process.findFlowElementsOfType(UserTask.class)) {
            // A task without its own bill falls back to the definition's bill.
            String entityNumber = task.getEntityNumber() == null ? processDefinition.getEntraBill() : task.getEntityNumber();
            insertOperationInfo(commandContext, processDefinition, entityNumber, task.getOperationStr(), task.getId(), written);
        }
        if (process.getBillExceptionOp() != null) {
            for (BillExceptionOp op : process.getBillExceptionOp()) {
                String entityNumber = op.getBillnumber() == null ? processDefinition.getEntraBill() : op.getBillnumber();
                // Exception operations are bound to the main process id rather than to a node.
                insertOperationInfo(commandContext, processDefinition, entityNumber, op.getOper(), process.getId(), written);
            }
        }
    }

    private static void insertOperationInfo(CommandContext commandContext, ProcessDefinitionEntity processDefinition,
            String entityNumber, String operations, String actId, Set<String> written) {
        // Nothing is written without a bill or an operation list.
        if (entityNumber == null || operations == null) {
            return;
        }
        ProcessDefinitionInfoEntityManager manager = commandContext.getProcessDefinitionInfoEntityManager();
        // Splits the comma list; e.g. "submit, audit,,submit" at one task writes submit and audit
        // once each, skipping the blank piece and catching the repeat through written.
        for (String operation : operations.split(",")) {
            if (operation.trim().isEmpty() || !written.add(entityNumber + "-" + operation.trim() + "-" + actId)) {
                continue;
            }
            ProcessDefinitionInfoEntity info = manager.create();
            info.setProcessDefinitionId(processDefinition.getId());
            info.setEntityNumber(entityNumber);
            info.setOperation(operation.trim());
            info.setActId(actId);
            manager.insert(info);
        }
    }

    private void disablePreviousVersions(CommandContext commandContext, ProcessDefinitionEntity processDefinition) {
        ProcessDefinitionEntityManager processDefinitionManager = commandContext.getProcessDefinitionEntityManager();
        // Earlier enabled versions of the same key, with the new definition excluded by id.
        QFilter[] filters = {new QFilter("key", "=", processDefinition.getKey()),
            new QFilter("enable", "=", "enable"),
            new QFilter("id", "!=", processDefinition.getId())};
        for (ProcessDefinitionEntity previous : processDefinitionManager.findByQueryFilters(filters)) {
            // Each definition the suspend command hands back is then written with update.
            for (ProcessDefinitionEntity suspended : new SuspendProcessDefinitionCmd(previous.getId(), null, null)
                    .execute(commandContext)) {
                processDefinitionManager.update(suspended);
            }
        }
    }

    /**
     * A description given as ILocaleString is used as is, any other object becomes a LocaleString
     * of its text, and a missing one gives null; e.g. the string "v2" becomes a LocaleString of
     * "v2".
     */
    private static ILocaleString versionDescription(Map<String, Object> properties) {
        Object description = properties == null ? null : properties.get(VERSION_DESCRIPTION);
        if (description == null || description instanceof ILocaleString) {
            return (ILocaleString) description;
        }
        return new LocaleString(String.valueOf(description));
    }

    /**
     * A missing or empty user id in the request context gives null instead of a parse.
     */
    private static Long currentUserId() {
        String userId = RequestContext.get().getUserId();
        return userId == null || userId.isEmpty() ? null : Long.valueOf(userId);
    }
}
