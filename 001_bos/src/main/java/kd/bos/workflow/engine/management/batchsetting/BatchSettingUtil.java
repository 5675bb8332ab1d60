/*
 * Guards batch edits of process settings with a per-key mutex kept in the distributed cache, and
 * runs batch jobs in the calling request. The mutex record is the holder string "userId|userName"
 * stored under a prefixed key with a timeout. Every read and write of that record happens under a
 * DLock on the same key, so two callers cannot both find it free and both take it. Callers take
 * the mutex with requireBatchSettingMutexLock, call showRequireFailedTip when it fails, and call
 * releaseBatchSettingMutexLock when they are done.
 */
package kd.bos.workflow.engine.management.batchsetting;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.management.batchsetting.task.AbstractBatchSettingTask;

/**
 * Helpers of the batch settings of processes: the mutex that lets one user at a time change them,
 * and the id lists of their queries.
 */
public class BatchSettingUtil {

    private static final String CACHE_REGION = "workflow";
    /**
     * Prefixed to the caller's key, so key "proc" is stored as wf_batchsetting_mutex_proc.
     */
    private static final String MUTEX_PREFIX = "wf_batchsetting_mutex_";
    /** A holder that never lets go (closed browser) loses the mutex after this long. */
    private static final int MUTEX_TIMEOUT_SECONDS = 30 * 60;

    private BatchSettingUtil() {
    }

    /**
     * Takes the mutex of the key for the current user. A user who already holds it gets it again;
     * anyone else is told who holds it.
     */
    public static MutexResult requireBatchSettingMutexLock(String key) {
        RequestContext ctx = RequestContext.get();
        // The id comes first and holds no '|', so the first '|' always separates it from a user
        // name that may contain one.
        String holder = ctx.getCurrUserId() + "|" + ctx.getUserName();
        String cacheKey = MUTEX_PREFIX + key;
        // The DLock makes the check and the put one step across servers; try-with-resources closes
        // it even when a cache call throws.
        try (DLock lock = DLock.create("wf/batchsetting/" + key)) {
            lock.lock();
            String current = getCache().get(cacheKey);
            // A free mutex, or one already ours, falls through and is written again, which also
            // restarts its timeout.
            if (current != null && !current.equals(holder)) {
                int split = current.indexOf('|');
                // For example, "42|alice" gives split 2, holder id 42 and name "alice".
                return new MutexResult(false, Long.valueOf(current.substring(0, split)), current.substring(split + 1));
            }
            getCache().put(cacheKey, holder, MUTEX_TIMEOUT_SECONDS);
            return new MutexResult(true, ctx.getCurrUserId(), ctx.getUserName());
        }
    }

    /**
     * Lets go of the mutex of the key if the current user holds it.
     */
    public static void releaseBatchSettingMutexLock(String key) {
        RequestContext ctx = RequestContext.get();
        String holder = ctx.getCurrUserId() + "|" + ctx.getUserName();
        String cacheKey = MUTEX_PREFIX + key;
        try (DLock lock = DLock.create("wf/batchsetting/" + key)) {
            lock.lock();
            // Only the holder removes the record, so a release by someone else, or one that comes
            // after the timeout handed the mutex to another user, leaves it alone.
            if (holder.equals(getCache().get(cacheKey))) {
                getCache().remove(cacheKey);
            }
        }
    }

    public static void showRequireFailedTip(IFormView view, MutexResult mutexResult) {
        // The holder's name fills the %s of the localised text loaded under key
        // BatchSettingUtil_0.
        view.showTipNotification(String.format(ResManager.loadKDString("%s is changing the process settings, please try again later.",
            "BatchSettingUtil_0", "bos-wf-engine", new Object[0]), mutexResult.getUserName()));
    }

    /**
     * The ids as an SQL IN list, "(1,2,3)"; the ids are numbers, so nothing else can get in. No
     * ids give "(0)", which matches no row.
     */
    public static String getInCondition(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "(0)";
        }
        // For example, [7] gives "(7)" and [3, 10] gives "(3,10)".
        return ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION, new DistributeCacheHAPolicy());
    }

    /**
     * The archive information of a definition may go once no process instance of it is running,
     * the given one (if any) aside.
     */
    public static boolean isProcessInfoCanBeDeleted(CommandContext commandContext, Long procDefId, Long exceptProcInstId) {
        // Any existing execution row of the definition counts as a running instance.
        QFilter filter = new QFilter("processdefinitionid", "=", procDefId);
        if (exceptProcInstId != null) {
            // For example, with instances 11 and 12 running and 11 excepted, the rows of 12 still
            // make the result false.
            filter.and(new QFilter("processinstanceid", "!=", exceptProcInstId));
        }
        return !QueryServiceHelper.exists(EntityNumberConstant.EXECUTION, new QFilter[] {filter});
    }

    /**
     * Runs the job's task with its parameters (passed as JSON, the way a background job gets
     * them), then lets the job's click class hand the finished job (a schedule TaskInfo as JSON)
     * to the plugin: click(IFormView, IFormPlugin, String).
     */
    public static void dispatchJobFormInfo(IFormView view, IFormPlugin plugin, BatchSettingJobInfo info) {
        // Built by hand in the shape a finished background job has, with a fresh random id.
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(UUID.randomUUID().toString());
        try {
            // Runs synchronously in the calling request. A new task instance is created on every
            // call, so its custom data starts empty.
            AbstractBatchSettingTask task = (AbstractBatchSettingTask) Class.forName(info.getTaskClassname())
                    .getDeclaredConstructor().newInstance();
            // Serialising and parsing again turns nested values into fastjson types: maps become
            // JSONObject and lists become JSONArray.
            Map<String, Object> params = JSON.parseObject(JSON.toJSONString(info.getParams()));
            task.execute(RequestContext.get(), params);
            // Whatever the task reported through feedbackCustomdata becomes the job's data for the
            // click handler.
            taskInfo.setData(JSON.toJSONString(task.getCustomData()));
            taskInfo.setTaskEnd(true);
            // The click method is looked up by its exact parameter types and called on a new
            // instance of the same class.
            Class.forName(info.getClickClassName())
                    .getMethod("click", IFormView.class, IFormPlugin.class, String.class)
                    .invoke(Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance(), view, plugin,
                            SerializationUtils.toJsonString(taskInfo));
        } catch (ReflectiveOperationException e) {
            // Reflective failures surface here, including an exception thrown inside click, which
            // arrives wrapped as InvocationTargetException.
            throw new IllegalStateException("batch setting job " + info.getName(), e);
        }
    }
}
