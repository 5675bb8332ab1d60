/*
 * Publishes one or more stored workflow models as a single deployment and returns the deployment
 * id. execute first checks the license against the count of enabled process definitions. It then
 * loads each model and its graph resource and adds every resource to one deployment builder. It
 * sets immediate or dated activation and a name, deploys, and writes an operation log. It fires
 * "AfterPublishModelEvent" with details of the last model handled and registers a close listener
 * that runs the lifecycle publish listeners once the command context closes.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WFLicenseUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.repository.Deployment;
import kd.bos.workflow.engine.repository.DeploymentBuilder;

/**
 * 发布流程定义
 */
public class PublishModelCmd implements Command<Long> {

	/**
	 * Models deployed together in one deployment; when null or empty, execute returns null, but
	 * only after the license check.
	 */
	private Long[] modelIds;
	private String deployName;
	/**
	 * When null, execute activates the process definitions at once; otherwise it activates them on
	 * this date.
	 */
	private Date activationDate;
	/**
	 * Extra deployment properties; execute copies them only when the builder is a
	 * DeploymentBuilderImpl, and only the third constructor sets them.
	 */
	private Map<String, Map<String, Object>> deploymentProperties;


	public PublishModelCmd(Long[] modelIds, String deployName, Date activationDate) {
		this.modelIds = modelIds;
		this.deployName = deployName;
		this.activationDate = activationDate;
	}

	public PublishModelCmd(Long[] modelIds) {
		this.modelIds = modelIds;
	}

	public PublishModelCmd(Long[] modelIds, Map<String, Map<String, Object>> deploymentProperties) {
		this.modelIds = modelIds;
	    this.deploymentProperties = deploymentProperties;
    }
	
	public Long execute(final CommandContext commandContext) {

		// 验证作用的许可范围数量是否足够
		WFLicenseUtil.checkLicenseAllowCount(commandContext.getProcessDefinitionEntityManager().getEnableProcessCount());

		if(modelIds == null || modelIds.length == 0){
			return null;
		}

		StringBuilder logInfo = new StringBuilder();
		Long logBizId = null;
		// 流程发布
		DeploymentBuilder deploymentBuilder = commandContext.getProcessEngineConfiguration().getRepositoryService()
				.createDeployment();
		
		ModelEntity model = null;
		// model is reassigned on each pass, so after the loop it holds the last model, and the
		// event parameters below describe only that one.
		for (Long modelId : modelIds) {
			model = commandContext.getModelEntityManager().findById(modelId);
			if (model == null) {
				// A missing id aborts the whole publish before deploy is called, so no partial
				// deployment is built.
				throw new KDBizException(String.format(ResManager.loadKDString("不存在ID为 %s 的流程！", "PublishModelCmd_1", "bos-wf-engine"), modelId));
			}

			ResourceEntity resource = commandContext.getResourceEntityManager().findById(model.getBPMNXMLID());

			// Each entry is named from the model key, e.g. key "leave" gives "leave.bpmn20.json",
			// and it carries the model id and the stored graph resource.
			deploymentBuilder.addString(model.getKey() + "." + "bpmn20.json", modelId,
					resource);
			// The log text gathers "key/version " for each model, e.g. "leave/3 expense/1 " for
			// two models.
			logInfo.append(model.getKey()).append('/').append(model.getVersion()).append(' ');
			logBizId = model.getId();
		}

		if (activationDate == null) {
			deploymentBuilder.activateProcessDefinitions();
		} else {
			deploymentBuilder.activateProcessDefinitionsOn(activationDate);
		}
		// The default name is "publish" plus the current milliseconds. It is written to the field,
		// so a second execute on the same instance reuses it.
		if (deployName == null) {
			deployName = "publish" + System.currentTimeMillis();
		}
		deploymentBuilder.name(deployName);
		if (deploymentBuilder instanceof DeploymentBuilderImpl && deploymentProperties != null) {
			((DeploymentBuilderImpl) deploymentBuilder).getDeploymentProperties().putAll(deploymentProperties);
        }
		final Deployment deployment = deploymentBuilder.deploy();
		WfUtils.addLog("wf_model", ResManager.loadKDString("发布流程", "PublishModelCmd_2", "bos-wf-engine"),
				String.format(
						ResManager.loadKDString("流程Id:[%1$s]%2$s", "PublishModelCmd_3", "bos-wf-engine"),
						logBizId, logInfo.toString()));


		// 发布后触发事件
		final Map<String, Object> params = new HashMap<String, Object>(5);
		if (null != model) {
			params.put("modelId", model.getId());
			params.put("processNumber", model.getKey());
		}
		// Version data goes into the event only when a deployment exists and a latest definition
		// is found for it; otherwise the event carries just the model fields.
		if (null != deployment) {
			ProcessDefinitionEntity entity = commandContext.getProcessDefinitionEntityManager()
					.findLatestProcessDefinitionByDeploymentId(deployment.getId());
			if (null != entity) {
				params.put("processDefinitionId", entity.getId());
				params.put("processVersion", entity.getVersion());
			}
		}

		new EventTriggerCmd("AfterPublishModelEvent",
				SerializationUtils.toJsonString(params)).execute(commandContext);

		// The lifecycle publish listeners run only when the command context closes, after the rest
		// of this command. Their exceptions are logged and not rethrown.
		commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener") {

			@Override
			public void closed(CommandContext commandContext) {

				try {
					NodeLifecycleUtil.executeLifecyclePublishListener(deployment.getId());
				} catch (Exception e) {
					this.log.error(WfUtils.getExceptionStacktrace(e));
				}
			}
		});
		// -1 is returned when deploy yields no deployment.
		Long id = -1L;
		if (deployment != null) {
			id = deployment.getId();
		}
		return id;
	}
}
