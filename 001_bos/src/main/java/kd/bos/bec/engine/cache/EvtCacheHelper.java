/*
 * Keeps per-trace, per-job and per-entity sets of event strings in one distributed cache region,
 * "workflow". That region is created with an HA policy on first use and then reused by all calls.
 * Trace and job sets live under keys built from the account id plus ".bec.", and entity sets under
 * the account id plus ".evt.cacheEvent.". Adding merges values into the existing set, reading
 * returns the set members, and removing drops the whole key.
 */
package kd.bos.bec.engine.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

public class EvtCacheHelper {
	
	public static final String WORKFLOWDISTRICT = "workflow";
	private static DistributeSessionlessCache disCache = null;
	/**
	 * Creates the cache handle lazily on the first call; every accessor below goes through here
	 * rather than reading the field.
	 */
	private static DistributeSessionlessCache getDisCache() {
		if (null == disCache)
			disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(WORKFLOWDISTRICT,
					new DistributeCacheHAPolicy());
		return disCache;
	}
	
	public final static String KEY_TRACE = "_trace";
	
	private static Log logger = LogFactory.getLog(EvtCacheHelper.class);
	
	public static String getAccountId() {
		return CacheKeyUtil.getAcctId();
	}
	
	/**
	 * Prefixes the parts with the account id from CacheKeyUtil and ".bec.", then lets
	 * WfUtils.strAppend join them with "." as separator.
	 */
	public static String getWholeKey(String... args) {
		StringBuilder sb = new StringBuilder();
		sb.append(getAccountId()).append(".bec.");
		return WfUtils.strAppend(sb.toString(), ".", args);
	}

    public static String[] getSourceEvtsByTrace(String traceId) {
        String key = getWholeKey(traceId);
        return getDisCache().getSetValues(key);
    }
    
    public static void removeSourceEvtsByTrace(String traceId) {
        String key = getWholeKey(traceId);
        getDisCache().remove(key);
    }
    
    public static void setSourceEvtsByTrace(String traceId, String[] sourceEvts) {
        String key = getWholeKey(traceId);
        getDisCache().addToSet(key, sourceEvts);
    }

    /**
     * Job keys are built exactly like trace keys, from the id's string form, so trace and job sets
     * share one key space; a null jobId becomes the text "null".
     */
    public static String[] getSourceEvtsByJob(Long jobId) {
        String key = getWholeKey(String.valueOf(jobId));
        return getDisCache().getSetValues(key);
    }
    
    public static void removeSourceEvtsByJob(Long jobId) {
        String key = getWholeKey(String.valueOf(jobId));
        getDisCache().remove(key);
    }
    
    public static void setSourceEvtsByJob(Long jobId, String[] sourceEvts) {
        String key = getWholeKey(String.valueOf(jobId));
        getDisCache().addToSet(key, sourceEvts);
    }

   

    /**
     * Takes the account id from RequestContext rather than CacheKeyUtil; for example, account
     * "100" and entity "bd_material" give "100.evt.cacheEvent.bd_material".
     */
    public static String getCacheEventKey(String entityNumber) {
    	final StringBuilder sb = new StringBuilder();
    	sb.append(RequestContext.get().getAccountId()).append('.').append("evt").append('.').append("cacheEvent")
        .append('.').append(entityNumber);
    	logger.info(String.format("getCacheEventKey %s", sb));
        return sb.toString();
    }
    
    public static void removeCacheEvent(String entityNumber) {
    	logger.info(String.format("removeCacheEvent %s", entityNumber));
        getDisCache().remove(getCacheEventKey(entityNumber));
    }
    
    public static String[] getCacheEvent(String entityNumber) {
        return getDisCache().getSetValues(getCacheEventKey(entityNumber));
    }
    
    public static void addCacheEvent(String entityNumber, String[] eventNumbers) {
    	
    	// The comma-joined text is built only for the log line; the cache receives the array
    	// itself, with Integer.MAX_VALUE as a third argument that the trace and job setters do not
    	// pass.
    	final StringBuilder sb = new StringBuilder();
    	for(String en : eventNumbers) {
    		sb.append(en).append(',');
    	}
    	logger.info(String.format("addCacheEvent %s , %s", entityNumber, sb ));
    	
        getDisCache().addToSet(getCacheEventKey(entityNumber), eventNumbers, Integer.MAX_VALUE);
        
        
    }
}
