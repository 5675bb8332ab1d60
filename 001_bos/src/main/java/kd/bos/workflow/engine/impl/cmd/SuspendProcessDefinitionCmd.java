/*
 * Puts a process definition into the suspended state and then runs the follow-up work for a
 * suspension. The inherited execute runs first. Two overrides feed it: the SUSPENDED state, and a
 * SuspendProcessInstanceCmd for each process instance. The override of execute then resolves the
 * definition id. When batch settings allow, it deletes the definition's stored process info and
 * model change logs. It then fires an AfterSuspendProcessEvent and registers a listener that runs
 * the lifecycle suspend listeners once the command context closes.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.runtime.ProcessInstance;

public class SuspendProcessDefinitionCmd extends AbstractSetProcessDefinitionStateCmd {

	public SuspendProcessDefinitionCmd(ProcessDefinitionEntity processDefinitionEntity, boolean includeProcessInstances, Date executionDate) {
		super(processDefinitionEntity, executionDate);
	}

	public SuspendProcessDefinitionCmd(Long processDefinitionId, String processDefinitionKey, Date suspensionDate) {
		super(processDefinitionId, processDefinitionKey, suspensionDate);
	}

	@Override
	protected SuspensionState getProcessDefinitionSuspensionState() {
		return ManagementConstants.SUSPENDED;
	}

	@Override
	public List<ProcessDefinitionEntity> execute(CommandContext commandContext) {
		// The inherited state change runs first, so the cleanup, event and listener below only
		// happen if it returns without throwing.
		List<ProcessDefinitionEntity> result = super.execute(commandContext);

		Long procDefId = this.processDefinitionId;
		// The command can be built from an id and key or from an entity; when no id was given, the
		// entity's id is used instead.
		if (procDefId == null) {
			procDefId = this.processDefinitionEntity.getId();
		}
		// 批量配置 禁用的流程，删除档案
		deleteProcessInfosAndModelChangeLogs(commandContext, procDefId);
		
		Map<String, Object> params = new HashMap<>(1);
		params.put("processDefinitionId", procDefId);
		// The payload is the JSON of a one-entry map, {"processDefinitionId": id}, and the event
		// command runs at once in the same command context.
		new EventTriggerCmd("AfterSuspendProcessEvent", SerializationUtils.toJsonString(params)).execute(commandContext);
		// This is copied into a local that is never reassigned, so the anonymous listener below
		// can capture it.
		Long definitionId = procDefId;
		// The lifecycle listeners run when the command context closes, after this command's work.
		// Their exceptions are logged rather than thrown out of the close.
		commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener") {
			@Override
			public void closed(CommandContext commandContext) {
				try {
					NodeLifecycleUtil.executeLifecycleSuspendListener(definitionId);
				} catch (Exception e) {
					log.error(WfUtils.getExceptionStacktrace(e));
				}
			}
		});
		return result;
	}
	
	private void deleteProcessInfosAndModelChangeLogs(CommandContext commandContext, Long procDefId) {
		// Any exception, including one from the permission check, is caught and logged, so
		// suspension never fails because of this cleanup.
		try {
			// 批量配置，判断是否可以删除档案信息
			if (BatchSettingUtil.isProcessInfoCanBeDeleted(commandContext, procDefId, null)) {
				commandContext.getProcessInfoEntityManager().deleteProcessInfoByProcDefId(procDefId);
				commandContext.getModelDataChangeLogEntityManager().deleteChangeLogsByProcDefId(procDefId);
			}
		} catch (Exception e) {
			logger.error(String.format("deleteProcessInfosAndModelChangeLogs failed! %s %s", procDefId, WfUtils.getExceptionStacktrace(e)));
		}
	}

	@Override
	protected String getOperationLogName() {
		return WFMultiLangConstants.getDisableProcessName();
	}

	@Override
	protected String getDelayedExecutionJobHandlerType() {
		return null;
	}

	@Override
	protected AbstractSetProcessInstanceStateCmd getProcessInstanceChangeStateCmd(ProcessInstance processInstance) {
		// Used for each process instance of the definition, so those instances are suspended along
		// with it.
		return new SuspendProcessInstanceCmd(processInstance.getId());
	}
}
