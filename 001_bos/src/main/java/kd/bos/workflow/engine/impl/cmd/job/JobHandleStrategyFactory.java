/*
 * Maps a job's source string and job type to the JobHandleStrategy that will process it, and
 * offers helpers that build and parse sources of the form dbRoute_<routeKey>. Event jobs from the
 * workflow route go to a shared LocalEvtJobHandleStrategy singleton, and other event sources get a
 * DistributeEvtJobHandleStrategy cached per source. Non-event jobs go to the
 * LocalJobHandleStrategy singleton for the wf, wfs and wftask routes, to a cached
 * DistributeJobHandleStrategy for other dbRoute sources, and to the OtherSystemJobHandleStrategy
 * singleton for MQ sources. Singletons come from TypesContainer, while the distributed strategies
 * live in one static map shared by every caller.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bec.engine.consumer.DistributeEvtJobHandleStrategy;
import kd.bos.bec.engine.consumer.LocalEvtJobHandleStrategy;
import kd.bos.dataentity.TypesContainer;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class JobHandleStrategyFactory {

    public final static String DBROUTE = "dbRoute";
    public final static String MQ = "MQ";
    // 按来源缓存的分布式处理策略
    private static Map<String, JobHandleStrategy> distruteStrategy = new ConcurrentHashMap<>(4);

    /**
     * 获取WF路由库的唯一标识，
     */
    public static String getWFSource() {
        // Example: if the workflow route key were wf, this would yield dbRoute_wf, which isFromWF
        // accepts.
        return DBROUTE + "_" + DBRoute.workflow.getRouteKey();
    }

    /**
     * 返回true表示是wf本地任务
     */
    public static boolean isFromWF(String source) {
        // A null source counts as not local instead of throwing.
        if (source == null) {
            return false;
        }
        final String DBKEY_WF = String.format("%s_wf", DBROUTE);
        final String DBKEY_WFS = String.format("%s_wfs", DBROUTE);
        final String DBKEY_WFTASK = String.format("%s_wftask", DBROUTE);
        // Only these three exact strings match, so a bare route key such as wf, without the
        // dbRoute_ prefix, returns false.
        if(DBKEY_WF.equals(source) || DBKEY_WFS.equals(source) || DBKEY_WFTASK.equals(source)) {
            return true;
        }
        return false;
    }

    /**
     * 判断是不是来自日志库的事件任务.
     */
    public static boolean isEventJob(ExecuteJob job) {
        // Needs the job type to be exactly event and accepts the log source either as the bare log
        // route key or as dbRoute_log; a null job gives false.
        return job != null && "event".equals(job.getJobType()) && ( DBRoute.log.getRouteKey().equals(job.getSource())|| "dbRoute_log".equals(job.getSource()));
    }

    public static String getDBRouteKey(String source) {
        // Cuts off everything up to and including the first dbRoute_, so dbRoute_wftask gives
        // wftask and x_dbRoute_y gives y; null or unprefixed sources come back unchanged.
        if(source != null && source.indexOf("dbRoute_") > -1)
            return source.substring(source.indexOf("dbRoute_") + ("dbRoute_".length())) ;
        return source;
    }

    /**
     * dbRoute_{}
     */
    public static String genenateSource(String dbRouteKey) {
        return DBROUTE + "_" + dbRouteKey;
    }

    /**
     * Returns null for a null source, and also for a non-event source that is not a local WF
     * source and starts with neither dbRoute nor MQ, so callers must handle null.
     */
    public static JobHandleStrategy getJobHandleStrategy(String source, String jobType) {
        if (source == null) {
            return null;
        }
        JobHandleStrategy ret = null;
        if ("event".equals(jobType)) {
            // The workflow route is recognised as a bare key, in its dbRoute_ form, or as
            // dbRoute_wfs.
            if(DBRoute.workflow.getRouteKey().equals(source)
                    || genenateSource(DBRoute.workflow.getRouteKey()).equals(source)
                    || "dbRoute_wfs".equals(source)){
                return (LocalEvtJobHandleStrategy) TypesContainer.getOrRegisterSingletonInstance(LocalEvtJobHandleStrategy.class.getName());
            }
            // The BEC_ and JOB_ key prefixes keep event and non-event strategies for the same
            // source apart in the one shared map.
            String key = String.format("BEC_%s", source);
            ret = distruteStrategy.get(key);
            if (ret == null) {
                ret = new DistributeEvtJobHandleStrategy();
                ret.setSource(source);
                distruteStrategy.put(key, ret);
            }

            return ret;
        }
        //不是event任务
        if (isFromWF(source)) {
            return (JobHandleStrategy) TypesContainer.getOrRegisterSingletonInstance(LocalJobHandleStrategy.class.getName());
        } else if (source.startsWith(DBROUTE)) {
            String key = String.format("JOB_%s", source);
            ret = distruteStrategy.get(key);
            if (ret == null) {
                ret = new DistributeJobHandleStrategy();
                ret.setSource(source);
                distruteStrategy.put(key, ret);
            }
            return ret;
        } else if (source.startsWith(MQ)) {
            return (JobHandleStrategy) TypesContainer.getOrRegisterSingletonInstance(OtherSystemJobHandleStrategy.class.getName());
        }
        return ret;
    }

    /**
     * Only the job type decides here; the result is always one of the two local singletons.
     */
    public static ILocalJobHandleStrategy getLocalJobHandleStrategy( String jobType) {
        if ("event".equals(jobType)) {
            return (LocalEvtJobHandleStrategy) TypesContainer.getOrRegisterSingletonInstance(LocalEvtJobHandleStrategy.class.getName());
        } else {
            return (LocalJobHandleStrategy) TypesContainer.getOrRegisterSingletonInstance(LocalJobHandleStrategy.class.getName());
        }
    }

}
