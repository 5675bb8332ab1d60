/*
 * Extends IWorkflowService with accessors for the runtime, task, repository, history and
 * management engine services, plus a generic service lookup. It also declares operations to start
 * a process by key and version, apply rules, fold or complete tasks, evaluate conditions and fire
 * event subscriptions. TryTriggerProcessTask obtains an implementation through ServiceFactory and
 * calls triggerEventSubscribeJobs and the inherited tryTriggerProcess.
 */
package kd.bos.workflow.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.msg.MessageServiceConfig;

public abstract interface WorkflowService extends IWorkflowService {

	public abstract RuntimeService getRuntimeService();

	public abstract TaskService getTaskService();

	public abstract RepositoryService getRepositoryService();

	public abstract HistoryService getHistoryService();

	public abstract ManagementService getManagementService();

	/**
	 * Returns an implementation for the requested class type, typed by the class argument so the
	 * caller needs no cast.
	 */
	public abstract <T> T getService(Class<T> paramClass);

	public abstract List<MessageServiceConfig> getMessageServiceConfigs();

	public abstract void startProcessInstanceByKeyAndVersion(String paramString1, String paramString2,
			String paramString3, Map<String, Object> paramMap);

	public abstract void applyRuleToExistTask(Long taskId, Long ruleId, String ruleNumber);

	public abstract void addExistTaskToFold(Long taskId, Long foldId, boolean batch);

	public abstract boolean hasTrueCondition(String paramString, VariableScope paramVariableScope);

	/**
	 * TryTriggerProcessTask calls this only after existEvent reports a subscription for the entity
	 * and operation. It passes the caller's variable map through a raw cast.
	 */
	public abstract void triggerEventSubscribeJobs(DynamicObject[] paramArrayOfDynamicObject, String paramString,
			Map<String, Object> paramMap);

	public abstract Object triggerEventSubscribe(String paramString1, String paramString2);

	public abstract void completeTaskForNewPage(Long taskId, Long processInstanceId, String operation, String message,
			Map<String, Object> variables);

}
