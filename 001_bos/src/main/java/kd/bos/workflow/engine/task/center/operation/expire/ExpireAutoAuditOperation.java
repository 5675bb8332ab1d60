/*
 * Carries out the "autoAuditExpire" time-out operation on a user task. It reads the wanted
 * decision and opinion from params, checks that the task still exists, then takes a distributed
 * lock keyed by the task id. Holding the lock, it finds the matching decision option and time
 * control, builds localized opinion and handler texts, and deletes the participants' to-dos. It
 * then either logs that a reject is blocked inside a fork, or resumes delegated tasks and runs the
 * auto audit. getOperationMeta describes the operation under the same "autoAuditExpire" value that
 * the time-control search matches.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.JudgeForkTaskCanRejectCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * 自动处理任务操作
 */
public class ExpireAutoAuditOperation implements IExpireOperation {
	protected static Log logger = LogFactory.getLog(ExpireAutoAuditOperation.class);

	/**
	 * These keys are read both from params and from each time control's JSON config, and the
	 * config values must match the params values.
	 */
	public static final String AUTO_DECISION_WHEN_MATCH = "autoDecisionWhenMatch";
	public static final String PROCESS_HANDLER = "processHandler";
	public static final String AUTO_OPINION_WHEN_MATCH = "autoOpinionWhenMatch";

	@Override
	public void execute(OperationContext context, Map<String, Object> params) {
		// A null params map means there is nothing to do.
		if (params == null) {
			return;
		}
		String autoDecisionWhenMatch = (String) params.get(AUTO_DECISION_WHEN_MATCH);
		String autoOpinionWhenMatch = (String) params.get(AUTO_OPINION_WHEN_MATCH);

		Long taskId = context.getTaskId();
		
        // 如果任务已经被处理完，直接返回
        CommandContext commandContext = Context.getCommandContext();
        // A task that is not found is treated as already handled, and this check comes before any
        // lock is taken.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            logger.info("task Id 为：" + context.getTaskId() + "的任务已经被处理!");
            return;
        }
    
        // The lock name contains the task id, so runs for the same task compete for it. The
        // try-with-resources closes the lock when the block ends, and tryLock is given a timeout
        // of 60000L.
        try (DLock lock = DLock.create(String.format("wf/expireOperation/%s", context.getTaskId()),
            String.format(ResManager.loadKDString("执行过期跳过[%s]", "ExpireAutoAuditOperation_1", "bos-wf-engine", new Object[0]), context.getTaskId())).fastMode();) {
        	// 加锁
        	boolean lockNotNeededOrSuccess = lock.tryLock(60000L);
            Long processInstanceId = context.getProcessInstanceId();
        	if (lockNotNeededOrSuccess) {
                UserTask userTask = (UserTask)ProcessDefinitionUtil.getFlowElement(context.getProcessDefinitionId(), processInstanceId, context.getElementId());

                DecisionOption autoDecision = null;
                // The first option whose number equals the requested decision wins. With no match,
                // nothing else happens under the lock: no to-do is deleted and no audit runs.
                for (DecisionOption d : userTask.getDecisionOptions()) {
                    if (d.getNumber().equals(autoDecisionWhenMatch)) {
                        autoDecision = d;
                        break;
                    }
                }
                if (autoDecision != null) {
                    TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                    AutoAudit autoAudit = userTask.getAutoAudit().clone();
                    // The per-call participantAsAutoAuditor flag is set on the clone rather than
                    // on the model's own AutoAudit.
                    autoAudit.setParticipantAsAutoAuditor((Boolean) params.get("participantAsAutoAuditor"));
                    
                    List<TimeControl> tcs = userTask.getExpireModel().getTimeControls();
                     String id = "";
                     String cfg = "";
        			// Picks the first time control whose operation is autoAuditExpire and has a
        			// non-empty JSON config whose opinion and decision both equal the params. If
        			// none matches, id and cfg stay empty strings.
        			if (tcs != null && !tcs.isEmpty()) {
                        for (TimeControl tc : tcs) {
                            ExpireOperation op = tc.getOperation();
                            if (op != null && "autoAuditExpire".equals(op.getOperationNumber()) && WfUtils.isNotEmpty(op.getConfig())) {
                            	Map<String, String> config = (Map<String, String>) SerializationUtils.fromJsonString(op.getConfig(), Map.class);
                                if (autoOpinionWhenMatch.equals(config.get(AUTO_OPINION_WHEN_MATCH)) && autoDecisionWhenMatch.equals(config.get(AUTO_DECISION_WHEN_MATCH))) {
                                     id = tc.getId();
                                     cfg = op.getConfig();
                                	break;
                                }
                            }
                        }
                     }
        			// Example: task key "audit1" and control id "tc2" give
        			// "audit1.expireModel.timeControls.[tc2].operation.config", and cfg is passed
        			// along with this key.
        			String configMultiKey = String.format("%s.expireModel.timeControls.[%s].operation.config", task.getTaskDefinitionKey(), id);
        			ILocaleString opinion = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(),configMultiKey,cfg);
        			ILocaleString localOpinion = new LocaleString();
        			ILocaleString processHandler = new LocaleString();
        			// Each language entry is a JSON config. Its opinion and processHandler fields
        			// become that language's items in the two locale strings, which stay empty
        			// when no localized value is found.
        			if(WfUtils.isNotEmpty(opinion)) {
        				Map<String, String> map = new HashMap<String, String>();
        				Set<String> languages = opinion.keySet();
        				for(String key:languages) {
        					map = (Map<String, String>) SerializationUtils.fromJsonString(opinion.get(key), Map.class);
        					localOpinion.setItem(key, map.get(AUTO_OPINION_WHEN_MATCH));
        					processHandler.setItem(key, map.get(PROCESS_HANDLER));
        				}
        			} 

                    //删除任务参与人的待办
                    List<Long> users = TaskUtils.getParticipantIdsByTaskIdWithoutYzj(taskId);
                    CommandContext commandContext1 = Context.getCommandContext();
                    // To-dos are deleted before the reject check, so they are removed even when
                    // the reject is then blocked.
                    commandContext1.getMessageService().deleteToDo(taskId, users);
                    String elementId = context.getElementId();
                    //分支是否已经出现过驳回，如果出现，则不能再驳回
                    boolean removeReject = new JudgeForkTaskCanRejectCmd(processInstanceId, elementId).execute(commandContext1);
                    String decNumber = autoDecision.getNumber();
                    // Only a decision numbered "reject" (in any case) is blocked, and only when
                    // the fork check returns true. In that case only a log line is written.
                    if(WfUtils.isNotEmpty(decNumber) && "reject".equalsIgnoreCase(decNumber) && removeReject ){
                        logger.info("流程实例 【ProcessInstanceId ：%s 】, 当前节点【%s】为分支内部节点，已经有其他分支节点驳回，暂时不能驳回！", processInstanceId ,elementId);
                    } else {
                        // Delegated tasks are resumed before the auto audit runs on the task's
                        // execution.
                        new ResumeDelegateTasksCmd(taskId, "expireAutoAuditTask").execute(commandContext1);
                        taskHelper.doAutoAudit(task.getExecution(), autoAudit, autoDecision, localOpinion, processHandler, true);
                    }
                }
                
            }else {
            	// If the lock is not obtained, the run only logs and does nothing else.
            	logger.info("task Id 为：" + task.getId() + "的任务正在被其他线程处理。");
            }
        }
		
	}

	@Override
	public Map<String, Object> getOperationMeta() {
		// The value must equal the operation number searched for in the time controls, and formId
		// names the form used for this operation.
		Map<String, Object> meta = new HashMap<String, Object>();
		meta.put("value", "autoAuditExpire");
		meta.put("name", ResManager.loadKDString("自动处理", "ExpireAutoAuditOperation_2", "bos-wf-engine", new Object[0]));
		meta.put("formId", "wf_autoauditoperation");
		return meta;
	}
}
