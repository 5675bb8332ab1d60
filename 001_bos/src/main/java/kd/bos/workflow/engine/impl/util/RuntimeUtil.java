package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

public class RuntimeUtil {

    /**
     * 检查当前的业务单据是否正在执行流转
     *
     * @param commandContext
     * @param businessKey    业务单据的业务主键
     * @return：阻塞并且正在执行流转：true；非阻塞并且未执行流转：false
     */
    public static boolean isBizRunning(CommandContext commandContext, String businessKey) {
        // The checks run in order and stop at the first true: cache first, then the job table,
        // then timer jobs, so the later queries run only when the earlier checks find nothing.
        return isStarting(commandContext, businessKey) || isRunning(commandContext, businessKey) || isRetring(commandContext, businessKey);
    }


    /**
     * 非阻塞式的流程执行
     *
     * @param commandContext
     * @param businessKey
     * @return
     */
    public static boolean isStarting(CommandContext commandContext, String businessKey) {
        // Relies only on the cache flag for the key; the command context is not used.
        return WfCacheHelper.isCurrentExecuting(businessKey);
    }

    /**
     * 阻塞式的流程执行：state
     *
     * @param commandContext
     * @param businessKey
     * @return
     */
    public static boolean isRunning(CommandContext commandContext, String businessKey) {
        // Only id, rootJobId and jobHandlerType are loaded.
        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobsByBusinessKey(businessKey,
            String.format("%s,%s,%s", "id", "rootJobId", "jobHandlerType"));
        boolean running = false;
        if (jobs != null && jobs.size() > 0) {
            for (JobEntity job : jobs) {
                // Inside a job thread, the job this thread is executing is skipped, so a job
                // checking its own business key does not find itself and report the bill as busy.
                if (JobUtil.isInJobThread() && JobUtil.isCurrentThreadJob(job.getId())) {
                    continue;
                }
                // Returns at the first job with a running handler type; with no such job, or with
                // only the current thread's own job, the result is false.
                if (!running && isRunningJob(job.getJobHandlerType())) {
                    running = true;
                }
                if (running) {
                    return running;
                }
            }
        }
        return running;
    }

    /**
     * 查询存在正在运行的Job的业务主键
     *
     * @param commandContext
     * @param businessKeys
     * @return
     */
    public static Set<String> isRunning(CommandContext commandContext, List<String> businessKeys) {
        Set<String> isRunningBusinesskeys = new HashSet<>();
        // Loads businessKey too, so each matching job maps back to its key. Unlike the single-key
        // overload, this one does not skip the current thread's job, and a key with several
        // running jobs appears only once in the set.
        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobsByBusinessKeys(businessKeys,
            String.format("%s,%s,%s,%s", "id", "rootJobId", "jobHandlerType", "businessKey"));
        if (jobs != null && !jobs.isEmpty()) {
            for (JobEntity job : jobs) {
                if (isRunningJob(job.getJobHandlerType())) {
                    isRunningBusinesskeys.add(job.getBusinessKey());
                }
            }
        }
        return isRunningBusinesskeys;
    }

    public static boolean isRetring(CommandContext commandContext, String businessKey) {
        // A bill is reported here when any of its timer jobs has a running handler type.
        List<TimerJobEntity> timerJobs = commandContext.getTimerJobEntityManager().findJobsByBusinessKey(businessKey,
            String.format("%s,%s", "id", "jobHandlerType"));
        if (timerJobs != null && !timerJobs.isEmpty()) {
            for (TimerJobEntity timer : timerJobs) {
                if (isRunningJob(timer.getJobHandlerType())) {
                    return true;
                }
            }
        }
        return false;
    }


    public static Set<String> isRetring(CommandContext commandContext, List<String> businessKey) {
        // Batch form of isRetring: returns the keys that have at least one such timer job, or an
        // empty set when none do.
        List<TimerJobEntity> timerJobs = commandContext.getTimerJobEntityManager().findJobsByBusinessKeys(businessKey,
            String.format("%s,%s,%s", "id", "jobHandlerType", "businessKey"));
        Set<String> isRetringBusinesskeys = new HashSet<>();
        if (timerJobs != null && !timerJobs.isEmpty()) {
            for (TimerJobEntity timer : timerJobs) {
                if (isRunningJob(timer.getJobHandlerType())) {
                    isRetringBusinesskeys.add(timer.getBusinessKey());
                }
            }
        }
        return isRetringBusinesskeys;
    }

    public static boolean isRunningJob(String type) {
        // Matches ten handler types, ignoring case; a null type matches none and gives false.
        return "address-process-event".equalsIgnoreCase(type)
            || "async-continuation".equalsIgnoreCase(type)
            || "async-trigger".equalsIgnoreCase(type)
            || "start-process-event".equalsIgnoreCase(type)
            || "execute-behavior".equalsIgnoreCase(type)
            || "async-executionConversion".equalsIgnoreCase(type)
            || "start-callactivity-event".equalsIgnoreCase(type)
            || "async-compensationTaskJob".equalsIgnoreCase(type)
            || "event-address-process".equalsIgnoreCase(type)
            || "multi-async-continuation".equalsIgnoreCase(type);
    }

    public static String[] getRunningJobStr() {
        // Holds the ten types from isRunningJob plus donothing-event, so a filter built from this
        // array accepts one type that isRunningJob does not. When a type is added to one list,
        // check whether the other needs it too.
        return new String[]{
            "address-process-event"
            , "async-continuation"
            , "async-trigger"
            , "start-process-event"
            , "execute-behavior"
            , "async-executionConversion"
            , "start-callactivity-event"
            , "async-compensationTaskJob"
            , "event-address-process"
            , "donothing-event"
            , "multi-async-continuation" //并发时使用的异步任务job
        };
    }


    public static boolean isExist(CommandContext commandContext, Long processInstanceId) {
        // The instance counts as existing while its execution row can be found by id.
        ExecutionEntity entity = commandContext.getExecutionEntityManager().findById(processInstanceId);
        return entity != null;
    }


    public static boolean isRunning(CommandContext commandContext, Long processInstanceId) {
        // Same test as the business-key form but keyed by process instance id, and without
        // skipping the current thread's job.
        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
        if (jobs != null && !jobs.isEmpty()) {
            for (JobEntity job : jobs) {
                if (isRunningJob(job.getJobHandlerType())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isRetring(CommandContext commandContext, Long processInstanceId) {
        List<TimerJobEntity> timerJobs = commandContext.getTimerJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
        if (timerJobs != null && !timerJobs.isEmpty()) {
            for (TimerJobEntity timer : timerJobs) {
                if (isRunningJob(timer.getJobHandlerType())) {
                    return true;
                }
            }
        }
        return false;
    }


    public static boolean isNeedToRemoveFailedJob(String handlerType, String handleCfg) {
        if ("async-todo".equals(handlerType)) {
            JSONObject configuration = JSON.parseObject(handleCfg);
            if (configuration == null) {
                return false;
            }
            String modelStr = configuration.getString("model");
            if (WfUtils.isEmpty(modelStr)) {
                return false;
            }
            JSONObject model = JSON.parseObject(modelStr);
            String state = model.getString("state");
            // True when the to-do state is DEAL, DELETE or ONLYCHECK, compared by the enum's
            // string form; for example a model of {"state":"DEAL"} returns true, and any other
            // state returns false.
            return ToDoInfo.State.DEAL.toString().equals(state)
                || ToDoInfo.State.DELETE.toString().equals(state)
                || ToDoInfo.State.ONLYCHECK.toString().equals(state);
        }
        return false;
    }

    public static boolean isTaskExist(CommandContext commandContext, String taskId) {
        // taskId must be a numeric string, otherwise Long.valueOf throws NumberFormatException.
        TaskEntity entity = commandContext.getTaskEntityManager().findById(Long.valueOf(taskId));
        if (entity != null) {
            return true;
        }
        return false;
    }
}
