package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntityImpl;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * Deploys what a deployment builder collected: one deployment row, and per model a new process
 * definition (the next version of the model's key) with its own copy of the model's graph resource.
 * The definitions are active at once, or suspended until the activation date. A model's deployment
 * property "disablePrevious" suspends the enabled earlier versions of its key; "versionDescription"
 * becomes the new version's description.
 */
public class DeployCmd implements Command<DeploymentEntity> {

    private static final String DISABLE_PREVIOUS = "disablePrevious";
    private static final String VERSION_DESCRIPTION = "versionDescription";

    private final DeploymentBuilderImpl deploymentBuilder;

    public DeployCmd(DeploymentBuilderImpl deploymentBuilder) {
        this.deploymentBuilder = deploymentBuilder;
    }

    @Override
    public DeploymentEntity execute(CommandContext commandContext) {
        Date now = new Date();
        DynamicObject deploymentObject = BusinessDataServiceHelper.newDynamicObject(EntityNumberConstant.DEPLOYMENT);
        deploymentObject.set("name", deploymentBuilder.getName());
        deploymentObject.set("deploytime", now);
        SaveServiceHelper.save(new DynamicObject[] {deploymentObject});
        DeploymentEntity deployment = new DeploymentEntityImpl(deploymentObject);

        for (Map.Entry<Long, ResourceEntity> entry : deploymentBuilder.getResources().entrySet()) {
            deployModel(commandContext, deployment, entry.getKey(), entry.getValue(), now);
        }
        return deployment;
    }

    private void deployModel(CommandContext commandContext, DeploymentEntity deployment, Long modelId,
            ResourceEntity resource, Date now) {
        ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
        if (model == null) {
            throw new WFObjectNotFoundException("Cannot find model for id '" + modelId + "'");
        }
        ProcessDefinitionEntityManager processDefinitionManager = commandContext.getProcessDefinitionEntityManager();
        ProcessDefinitionEntity latest = processDefinitionManager.findLatestProcessDefinitionByKey(model.getKey());
        Map<String, Object> properties = deploymentBuilder.getDeploymentProperties().get(String.valueOf(modelId));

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
        processDefinition.setVersion(VersionUtils.getNextVersion(latest == null ? null : latest.getVersion()));
        processDefinition.setVersionDesc(versionDescription(properties));
        processDefinition.setCreateDate(now);
        processDefinition.setModifyDate(now);
        processDefinition.setCreatorId(currentUserId());
        processDefinition.setModifierId(currentUserId());
        boolean activeNow = deploymentBuilder.isActivateProcessDefinitions() && deploymentBuilder.getActivationDate() == null;
        SuspensionState state = activeNow ? ManagementConstants.ACTIVE : ManagementConstants.SUSPENDED;
        SuspensionState.SuspensionStateUtil.setSuspensionState(processDefinition, state);
        processDefinitionManager.insert(processDefinition);
        insertStartSubscription(commandContext, processDefinition, definitionResource);

        if (deploymentBuilder.isActivateProcessDefinitions() && deploymentBuilder.getActivationDate() != null) {
            new ActivateProcessDefinitionCmd(processDefinition.getId(), null, deploymentBuilder.getActivationDate())
                    .execute(commandContext);
        }
        if (properties != null && Boolean.TRUE.equals(properties.get(DISABLE_PREVIOUS))) {
            disablePreviousVersions(commandContext, processDefinition);
        }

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
            ResourceEntity resource) {
        BpmnModel bpmnModel = resource.getData() == null ? null : ProcessDefinitionUtil.getBpmnModel(resource.getData());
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

    private void disablePreviousVersions(CommandContext commandContext, ProcessDefinitionEntity processDefinition) {
        ProcessDefinitionEntityManager processDefinitionManager = commandContext.getProcessDefinitionEntityManager();
        QFilter[] filters = {new QFilter("key", "=", processDefinition.getKey()),
            new QFilter("enable", "=", ManagementConstants.ACTIVE.getStateCode()),
            new QFilter("id", "!=", processDefinition.getId())};
        for (ProcessDefinitionEntity previous : processDefinitionManager.findByQueryFilters(filters)) {
            for (ProcessDefinitionEntity suspended : new SuspendProcessDefinitionCmd(previous.getId(), null, null)
                    .execute(commandContext)) {
                processDefinitionManager.update(suspended);
            }
        }
    }

    private static ILocaleString versionDescription(Map<String, Object> properties) {
        Object description = properties == null ? null : properties.get(VERSION_DESCRIPTION);
        if (description == null || description instanceof ILocaleString) {
            return (ILocaleString) description;
        }
        return new LocaleString(String.valueOf(description));
    }

    private static Long currentUserId() {
        String userId = RequestContext.get().getUserId();
        return userId == null || userId.isEmpty() ? null : Long.valueOf(userId);
    }
}
