/*
 * Manages message-service configuration entries in the MESSAGE_SERVICE distributed cache region,
 * where entries are grouped under a type string and addressed by key within it. The per-account
 * type comes from getType4ServiceCfg, which throws when no account id is available. A key can hold
 * real data or the LOADED marker written by dataLoaded, which records that a load ran. isLoaded
 * and isData tell these states apart.
 */
package kd.bos.message.channel.cache;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;

public class MsgServiceCacheMrg {
	
	private static final String BS_MESSAGE_SERVICE_REGION = "MESSAGE_SERVICE";

	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache(BS_MESSAGE_SERVICE_REGION, new DistributeCacheHAPolicy());
	
	private static final String BS_MESSAGE_SERVICE = "BS_MESSAGE_SERVICE_";
	public static final String DATA_MESSAGE_SERVICE_CFG = BS_MESSAGE_SERVICE + "_CFG";
	
	public static final String LOADED = "DATA_LOADED";

	private static String getAcctId() {
		String acctId = CacheKeyUtil.getAcctId();
		if (acctId == null || acctId.length() == 0) {
			throw new RuntimeException(ResManager.loadKDString("当前租户为空.", "MsgServiceCacheMrg_0", "bos-message-common", new Object[0]));
		}
		return acctId;
	}
	
	public static String getType4ServiceCfg() {
		// With account 100 the type is BS_MESSAGE_SERVICE__CFG_100, with two underscores, since
		// the constant already ends in one.
		return BS_MESSAGE_SERVICE + "_CFG" + "_" + getAcctId();
	} 
	
	public static void clearAllCache() {
		cache.removeType(getType4ServiceCfg());
	}
	
	public static void clearCache(String type) {
		cache.removeType(type);
	}
	
	public static void clearCache(String type, String key) {
		cache.remove(type, key);
	}
	
	/**
	 * Reads every entry of the type and removes only the keys that start with keyPrefix; a type
	 * with no entries is left untouched.
	 */
	public static void clearCacheWithPrefix(String type, String keyPrefix) {
		Map<String, String> kvs = cache.getAll(type);
		if (kvs != null && kvs.size() > 0) {
			String[] keys = new String[kvs.size()];
			int i=0;
			for (Map.Entry<String, String> entry : kvs.entrySet()) {
				if (entry.getKey().startsWith(keyPrefix)) {
					keys[i++] = entry.getKey();
				}
			}
			cache.remove(type, keys);
		}
	}
	
	public static String getCache(String type, String key) {
		return (String) cache.get(type, key);
	}
	
	public static void putCache(String type, String key, String value) {
		cache.put(type, key, value);
	}
	
	public static void putCache(String type, Map<String, String> values) {
		cache.put(type, values);
	}
	
	public static Map<String, String> getCache(String type) {
		return cache.getAll(type);	
	}
	
	public static void dataLoaded(String type, String key) {
		cache.put(type, key, LOADED);
	}
	
	/**
	 * Null or empty means nothing is cached, LOADED means a load ran but found no data, and any
	 * other value counts as data; isLoaded is true in the last two cases.
	 */
	public static boolean isData(String value) {
		if (value == null || value.length() == 0) {
			return false;
		}
		return (!value.equals(LOADED));
	}
	
	public static boolean isLoaded(String value) {
		return value != null && value.length() != 0;
	}

}
