/*
 * Reacts to entity-created engine events by checking the entity's runtime type. A new task gets a
 * rule-analysis async job and, when it has a due date, expiry timer jobs. A new rule–task relation
 * adds one to the custom task-folder quantity summary. A new displayed identity link queues an
 * "addone" update of the user's to-handle cache, which runs when the command context closes. Timer
 * jobs come from the user task's expire model: each time control shifts the due date by its
 * duration, and only points still in the future are inserted. All work goes through
 * Context.getCommandContext(), so events must fire inside a running command.
 */
package kd.bos.workflow.engine.task.center;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.personalSetting.MessagePersonalSettingUtils;
import kd.bos.message.utils.personalSetting.PersonalSettingInfo;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;

/**
 * 任务实体的创建监听器，在任务创建时生成定时作业
 */
public class EntityCreateListener implements ActivitiEventListener {

    /**
     * Used only by insertDueDateTimerJobs, to log parse failures and dropped past dates.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    @Override
    public void onEvent(ActivitiEvent event) {

        // Events that are not entity events, and entities of other types, are ignored.
        if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
            Object entity = activitiEvent.getEntity();

            if (entity instanceof TaskEntity) {
                createTaskJobs((TaskEntity) entity);
            }else if (entity instanceof RuleTaskRelationEntity) {
                updateRuleTaskRelationQuantitySummary((RuleTaskRelationEntity) entity);
            } else if (entity instanceof IdentityLinkEntity) {
                updatePersonalSettingToHandleTaskIdsCache((IdentityLinkEntity) entity);
            }

        }

    }

    private void updateRuleTaskRelationQuantitySummary(RuleTaskRelationEntity ruleTaskRelationEntity) {
        MessageQuantitySummaryUtils.updateCustomTaskFolderQuantitySummary(ruleTaskRelationEntity, QuantitySummary.PLUS);
    }

    private void updatePersonalSettingToHandleTaskIdsCache(IdentityLinkEntity identityLinkEntity) {
        // Links without a task id leave the per-task to-handle cache untouched; non-displayed
        // links are skipped below as well.
        if (WfUtils.isEmpty(identityLinkEntity.getTaskId())){
            return;
        }
        if (identityLinkEntity.isDisplay()){
            // The cache update is deferred to a close listener named after the task id, so it runs
            // only once the current command has finished.
            Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("update-psTask-" + identityLinkEntity.getTaskId()){
                @Override
                public void closed(CommandContext commandContext) {
                    super.closed(commandContext);
                    Long userId = identityLinkEntity.getUserId();
                    Map<Long, Date> sourceData = new HashMap<>();
                    // A single-entry map from the task id to the link's create date, with the
                    // "task" source type and "addone" update type.
                    sourceData.put(identityLinkEntity.getTaskId(), identityLinkEntity.getCreateDate());
                    String sourceType = "task";
                    String updateType = "addone";
                    PersonalSettingInfo personalSettingInfo = new PersonalSettingInfo(userId, sourceData, sourceType, updateType);
                    MessagePersonalSettingUtils.updateToHandleTaskUnreadMessageCache(personalSettingInfo);
                }
            });
        }
    }

    private void createTaskJobs(TaskEntity taskEntity) {
        CommandContext commandContext = Context.getCommandContext();
        // The rule-analysis job is built for every new task, but the callback's isValidate decides
        // whether scheduling goes ahead.
        JobEntity job = commandContext.getJobManager().createTaskRuleAnalysisJobHandler(taskEntity);

        commandContext.getJobManager().scheduleAsyncJob(job, new IJobScheduleCallback() {
            @Override
            public boolean isValidate() {
                String et = taskEntity.getExecutionType();
                // Yunzhijia-category tasks need manual ("byHand", case-insensitive) execution and
                // a parent task id; every other task needs only manual execution.
                if (BpmnModelUtil.instanceofYunzhijiaTask(taskEntity.getCategory())) {
                    return "byHand".equalsIgnoreCase(et) && WfUtils.isNotEmpty(taskEntity.getParentTaskId());
                } else {
                    return "byHand".equalsIgnoreCase(et);
                }
            }
        });

        // 创建到期时间的timerJob
        insertDueDateTimerJobs(taskEntity);
    }

    /**
     * 有完单提醒、逾期后的执行间隔事件
     */
    private void insertDueDateTimerJobs(TaskEntity task) {
        // A task without a due date gets no expiry reminders.
        if (task.getDueDate() == null) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();

        FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
        // Yunzhijia tasks without a parent get no timers, so only their child tasks do. This
        // matches the parent-id check in isValidate above.
        if (element instanceof YunzhijiaTask && WfUtils.isEmpty(task.getParentTaskId())) {
            return;
        }
        if (element instanceof UserTask) {
            UserTask userTask = (UserTask) element;
            ExpireModel expireModel = userTask.getExpireModel();
            // The expire button must be on and at least one time control must exist; otherwise no
            // timer is created.
            if (expireModel != null && expireModel.isExpirebtn() && expireModel.getTimeControls() != null &&
                    !expireModel.getTimeControls().isEmpty()) {
                // A new SimpleDateFormat is built per call because that class is not thread-safe.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String expressionType = expireModel.getExpressionType();
                JobManager jobMgr = commandContext.getJobManager();
                TimerJobEntityManager tJobMsg = commandContext.getTimerJobEntityManager();
                for (TimeControl t : expireModel.getTimeControls()) {
                    // Each control starts again from the task's raw due date, so shifts from
                    // earlier controls never add up.
                    Date dueDate = task.getDueDate();
                    // For date-type expression expiry, only the day counts. substring(0, 10) keeps
                    // the yyyy-MM-dd part, so a due time of 14:30 becomes 23:59:59 that day for
                    // afterDuration and 00:00:00 for any other control type.
                    if ("expression".equals(expireModel.getExpireType()) && WfUtils.isNotEmpty(expireModel.getExpireTime()) &&
                            ExpressionPropUtils.isExpressionDateType(expressionType)) {
                        try {
                            if ("afterDuration".equals(t.getControlType())) {
                                dueDate = dateFormat.parse(dateFormat.format(task.getDueDate()).substring(0, 10) + " 23:59:59");
                            } else {
                                dueDate = dateFormat.parse(dateFormat.format(task.getDueDate()).substring(0, 10) + " 00:00:00");
                            }
                        } catch (ParseException ex) {
                            logger.error(WfUtils.getExceptionStacktrace(ex));
                            // A parse failure ends the whole method, so the remaining controls
                            // also get no jobs.
                            return;
                        }
                    }
                    dueDate = getDueDate(t, dueDate);
                    // Controls without an operation, or with no computed date, produce no job.
                    if (t.getOperation() != null && dueDate != null) {
                        // 只创建未来的时间点的job
                        if (dueDate.after(WfUtils.now())) {
                            // The timer job carries the control's operation and fires at the
                            // shifted date; it is inserted straight into the timer job store.
                            TimerJobEntity timerJob = jobMgr.createExpireModelTimerJob(task, t.getOperation(), dueDate);
                            tJobMsg.insert(timerJob);
                        } else {
                            // Points already in the past are dropped rather than fired at once.
                            logger.info("Expiration date is less than current date.");
                        }
                    }
                }
            }
        }
    }

    /**
     * The time type selects the Calendar field: "day" and "minute" map directly, and anything
     * else, including null, falls back to HOUR. beforeDuration subtracts the duration,
     * afterDuration adds it, and onDuration or an unknown type keeps the base. Example:
     * afterDuration, "day", 2 on a base at 23:59:59 gives 23:59:59 two days later.
     */
    private Date getDueDate(TimeControl t, Date baseDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(baseDate);
        String controlType = t.getControlType();
        String timeType = t.getTimeType();
        int ttype = Calendar.HOUR;
        if ("day".equals(timeType)) {
            ttype = Calendar.DAY_OF_YEAR;
        } else if ("minute".equals(timeType)) {
            ttype = Calendar.MINUTE;
        }
        switch (controlType) {
            case "beforeDuration":
                c.add(ttype, 0 - t.getDuration());
                break;
            case "onDuration":
                return baseDate;
            case "afterDuration":
                c.add(ttype, t.getDuration());
                break;
            default:
                break;
        }
        return c.getTime();
    }

    @Override
    public boolean isFailOnException() {
        // Returning false makes the dispatcher log and swallow exceptions from this listener
        // instead of failing the engine operation.
        return false;
    }

}
