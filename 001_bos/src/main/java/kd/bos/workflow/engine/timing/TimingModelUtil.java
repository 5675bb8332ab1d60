/*
 * Runs a workflow element's timing model through an ITimingProcessor. execute looks up the model
 * for the execution and dispatches on its type: time-based models either run at once or, when
 * their condition is false, get an async-timing timer job, while event models run directly. Due
 * dates for those jobs come from getExpiredTime, which adds the model's duration in its calendar
 * unit to the engine's current time. The class keeps no state besides its logger.
 */
package kd.bos.workflow.engine.timing;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 用来处理时限操作
 *
 */
public class TimingModelUtil {

    private static final Log log = LogFactory.getLog(TimingModelUtil.class);

    /**
     * 执行由事件、定时、延时控制的调度任务
     */
    public static void execute(ITimingProcessor processor, CommandContext commandContext,
                               ExecutionEntity execution, String elementId) {
        TimingModel model = processor.getTimingModel(execution.getProcessDefinitionId(),
                execution.getProcessInstanceId(), elementId);
        // Without a model nothing is scheduled or run; the call only logs and returns.
        if (model == null) {
            log.error("TimingModel is null, execute failed!");
            return;
        }
        log.info("begin execute TimingModel: " + model);
        String type = model.getType();
        switch (type) {
            case "delay":
            case "timing":
                executeByTime(processor, commandContext, execution, model);
                break;
            case "event":
                executeByEvent(processor, commandContext, execution, model);
                break;
            // Any type other than "delay", "timing" or "event" is ignored.
            default:
                break;
        }
    }

    private static void executeByTime(ITimingProcessor processor, CommandContext commandContext,
                                      ExecutionEntity execution, TimingModel model) {

        // A delay model runs on arrival regardless of any condition, as does a timing model
        // without one; only a timing model with a condition is evaluated.
        if (model.getCondition() == null || "delay".equals(model.getType())) {
            log.info("no condition, begin execute...");
            processor.execute(model, execution);
        } else {
            //根据条件判断
            String key = ConditionUtil.getConInstKey(execution.getCurrentActivityId(),
                    ConditionalRuleType.timingWait.name());
            boolean result = ConditionUtil.hasTrueCondition(model.getCondition(), execution, key);
            if (result) {
                log.info("condition is true, begin execute...");
                processor.execute(model, execution);
            } else {
                //添加异步定时任务
                log.info("continue waiting...");
                // When the condition is false nothing runs now; instead a timer job of the
                // processor's type is registered for later.
                asyncExecuteByTime(model, processor.getType(), commandContext, execution);
            }
        }
    }

    private static void executeByEvent(ITimingProcessor processor, CommandContext commandContext,
                                       ExecutionEntity execution, TimingModel model) {
        log.info("execute by event...");
        processor.execute(model, execution);
    }

    public static void asyncExecuteByTime(TimingModel model, String timingType,
                                          CommandContext commandContext, ExecutionEntity execution) {
        // Existing jobs are matched by handler type async-timing plus this execution and its
        // current activity, so a repeated call for the same waiting node does not insert a second
        // job while one is found.
        QFilter[] filters = {new QFilter("jobHandlerType", "=", "async-timing"),
                new QFilter("executionId", "=", execution.getId()),
                new QFilter("elementId", "=", execution.getCurrentActivityId())};
        List<TimerJobEntity> timerJobs = commandContext.getTimerJobEntityManager()
                .findByQueryFilters(filters);

        if (timerJobs == null || timerJobs.isEmpty()) {
            //创建Job
            Date dueDate = getExpiredTime(model.getDuration(), model.getCalendarUnit());
            TimerJobEntity timerJob = commandContext.getJobManager()
                    .createTimingModelTimerJob(timingType, execution, dueDate);
            commandContext.getTimerJobEntityManager().insert(timerJob);
            log.info(String.format("timejobid:%s", timerJob.getId()));
        } else {
            log.info(
                    String.format("exist timer job[%s]", timerJobs != null ? timerJobs.get(0).getId() : ""));
        }
    }

    /**
     * 计算时限
     */
    public static Date getExpiredTime(String duration, int unit) {
        int result = 0;
        // Only a plain digit string is accepted; anything else, such as "3h", is logged and leaves
        // the offset at 0, so the result is the current time. For duration "3" with unit
        // Calendar.DAY_OF_MONTH the due date is now plus three days.
        if (duration.matches("^\\d+$")) {
            result = Integer.parseInt(duration);
        } else {
            log.error(String.format("the duration: %s is not a valid number!", duration));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(WfUtils.now());
        calendar.add(unit, result);
        return calendar.getTime();
    }

    /**
     * 计算时限
     */
    public static Date getExpiredTime(TimingModel model) {
        return getExpiredTime(model.getDuration(), model.getCalendarUnit());
    }
}
