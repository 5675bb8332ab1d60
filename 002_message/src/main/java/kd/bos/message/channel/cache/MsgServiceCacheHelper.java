/*
 * Builds account-scoped string keys for several kinds of message-center data, then reads, writes
 * and deletes them in the distributed sessionless cache region MESSAGE_SERVICE. Each
 * get/put/remove group derives its key through one key method. Most key methods go through
 * cacheKeyMaker, so the key carries the request's tenant code and account id; the message-type key
 * is built by hand instead. Writes go through putCache, where a timeout of zero stores the entry
 * without a timeout argument. Every key method reads RequestContext.get(), so callers must run
 * inside a request context.
 */
package kd.bos.message.channel.cache;

import java.util.List;

import kd.bos.base.parameter.ParameterService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageUtils;

/**
 * 消息中心新缓存处理类
 *
 */
public class MsgServiceCacheHelper {
	
	private static Log logger = LogFactory.getLog(MsgServiceCacheHelper.class);
	
	private static final String BS_MESSAGE_SERVICE_REGION = "MESSAGE_SERVICE";

	/**
	 * Static and built at class load, so every method here works on one region instance;
	 * MsgServiceCacheMrg opens a region with the same name.
	 */
	private static DistributeSessionlessCache messageCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache(BS_MESSAGE_SERVICE_REGION, new DistributeCacheHAPolicy());
	
	//单据模板的缓存时间，默认2小时
	private static final int TPLTIMEOUT = 2 * 60 * 60;
	
	private static final int TPLTIMEOUTALLDAY = 24 * 60 * 60;
	
	/**
	 * Stores the token for three quarters of the given expiry, so the cached copy lapses before
	 * the stated expiry: an expire of 7200 gives 5400. Integer division turns an expire of 1 into
	 * 0, which putCache treats as no timeout.
	 */
	public static void putWxqyPublicTokenCache(String token, int expire) {
		String key = getWxqyPublicTokenKey() ;
		putCache(key, token, expire * 3 /4);
	}
	
	public static String getWxqyPublicToken() {
		String key = getWxqyPublicTokenKey() ;
		return getCache(key);
	}
	
	public static void removeWxqyPublicToken() {
		String key = getWxqyPublicTokenKey() ;
		deleteCache(key);
	}
	
	private static String getWxqyPublicTokenKey() {
		return cacheKeyMaker("kingdee_sky_token");
	}
	
	public static String getConcurrentDataSign(String bizType) {
		String key = getConcurrentDataSignKey(bizType);
		return getCache(key);
	}
	
	/**
	 * Stores the literal "true" with a zero timeout, so the flag stays until
	 * removeConcurrentDataSign deletes it.
	 */
	public static void putConcurrentDatdSign(String bizType) {
		String key = getConcurrentDataSignKey(bizType);
		putCache(key, "true", 0);
	}
	
	public static void removeConcurrentDataSign(String bizType) {
		String key = getConcurrentDataSignKey(bizType);
		deleteCache(key);
	}
	
	public static String getConcurrentDataSignKey(String bizType) {
		return cacheKeyMaker("concurrentData", bizType);
	}
	
	public static String getMsgPersonalSettingDataTopIdsCache(Long userId) {
		String key = getMsgPersonalSettingDataTopIdsKey(userId);
		return getCache(key);
	}
	
	public static void putMsgPersonalSettingDataTopIdsCache(Long userId, String value) {
		String key = getMsgPersonalSettingDataTopIdsKey(userId);
		putCache(key, value, 0);
	}
	
	public static void removeMsgPersonalSettingDataTopIdsCache(Long userId) {
		String key = getMsgPersonalSettingDataTopIdsKey(userId);
		deleteCache(key);
	}
	
	/**
	 * Deletes both key forms, msgpstopn and msgpstop100, in one call whatever the portal setting
	 * is now, so an entry written under either form is cleared.
	 */
	public static void removeMsgPersonalSettingDataTopIdsCacheAll(Long userId) {
		String oldKey = cacheKeyMaker("msgpstopn",String.valueOf(userId));
		String newKey = cacheKeyMaker("msgpstop100",String.valueOf(userId));
		deleteCache(new String[] {oldKey, newKey });
	}

	
	/**
	 * The key form follows ParameterService.isSupportNewPortal(): msgpstop100 under the new
	 * portal, msgpstopn otherwise. If that setting changes, the get, put and remove methods above
	 * no longer reach entries written under the other form.
	 */
	private static String getMsgPersonalSettingDataTopIdsKey(Long userId) {
		if (ParameterService.isSupportNewPortal()) {
			return cacheKeyMaker("msgpstop100",String.valueOf(userId));
		}
		return cacheKeyMaker("msgpstopn",String.valueOf(userId));
	}
	
	public static String getPsDeleteOneSign(Long userId, String sourceType) {
		String key = getPsDeleteOneSignKey( userId, sourceType);
		return getCache(key);
	}
	
	/**
	 * The sign lives for 300 seconds and is keyed by user and source type together, so signs for
	 * different source types of one user are independent.
	 */
	public static void putPsDeleteOneSign(Long userId, String sourceType, String value) {
		String key = getPsDeleteOneSignKey(userId, sourceType);
		putCache(key, value, 300);
	}
	
	public static void removePsDeleteOneSign(Long userId, String sourceType) {
		String key = getPsDeleteOneSignKey(userId, sourceType);
		deleteCache(key);
	}
	
	private static String getPsDeleteOneSignKey(Long userId, String sourceType) {
		return cacheKeyMaker("msgpsdeletesign",String.valueOf(userId),sourceType);
	}
	
	public static String getMsgQuantitySummaryCache(Long userId) {
		String key = getQuantitySummaryKey(userId);
		return getCache(key);
	}
	
	public static void putMsgQuantitySummaryCache(Long userId, String value) {
		String key = getQuantitySummaryKey(userId);
		putCache(key, value, TPLTIMEOUT);
	}
	
	public static void removeMsgQuantitySummaryCache(Long userId) {
		String key = getQuantitySummaryKey(userId);
		deleteCache(key);
	}
	
	private static String getQuantitySummaryKey(Long userId) {
		return cacheKeyMaker("msgqsi", String.valueOf(userId));
	}
	
	public static String getMsgEventListenerCache(String entityNumber, String msgType) {
		String key = getMsgListenterKey(entityNumber, msgType);
		return getCache(key);
	}
	
	/**
	 * msgType comes before entityNumber in the key, the reverse of the parameter order: entity e1
	 * and type t1 give a key ending in msglistener_t1_e1.
	 */
	public static String getMsgListenterKey(String entityNumber, String msgType) {
		return cacheKeyMaker("msglistener",msgType, entityNumber);
	}
	
	public static void putMsgEventListenerCache(String entityNumber, String msgType, String value) {
		String key = getMsgListenterKey(entityNumber, msgType);
		putCache(key, value, TPLTIMEOUT);
	}
	
	/**
	 * Both overloads share the tpl prefix: type a, channel b, scene c and entity d give a key
	 * ending in tpl_a_b_c_d, while template number n gives one ending in tpl_n.
	 */
	public static String getTemplateCacheKey(String type, String channel, String scene, String entityNumber) {
		return cacheKeyMaker("tpl", type,channel,scene,entityNumber);
	}
	
	public static String getTemplateCacheKey(String templateNumber) {
		return cacheKeyMaker("tpl", templateNumber);
	}
	
	public static void putTemplateCache(String type, String channel, String scene, String entityNumber, String tplValue) {
		String key = getTemplateCacheKey(type, channel, scene, entityNumber);
		putCache(key, tplValue, TPLTIMEOUT);
		logger.info("模板加入缓存的key--" + key);
	}
	
	public static void putTemplateCache(String templateNumber, String tplValue) {
		String key = getTemplateCacheKey(templateNumber);
		putCache(key, tplValue, TPLTIMEOUT);
		logger.info("模板加入缓存的key--" + key);
	}
	
	public static String getTemplateCache(String type, String channel, String scene, String entityNumber) {
		String cacheKey = getTemplateCacheKey(type, channel, scene, entityNumber);
		logger.info("template key="+cacheKey);
		return getCache(cacheKey);
	}
	
	public static String getTemplateCache(String templateNumber) {
		String cacheKey = getTemplateCacheKey(templateNumber);
		logger.info("template key="+cacheKey);
		return getCache(cacheKey);
	}
	
	public static void putMessageTypeCache(String typeNumber, String value) {
		String key = getTypeCahceKey(typeNumber);
		putCache(key, value, TPLTIMEOUT);
	}
	
	public static String getMessageTypeCache(String typeNumber) {
		String key = getTypeCahceKey(typeNumber);
		return getCache(key);
	}
	
	public static void removeMessageTypeCache(String number) {
		String key = getTypeCahceKey(number);
		deleteCache(key);
	}
	
	/**
	 * Built without cacheKeyMaker, so it has no tenant code and joins parts with "&&": account A
	 * and type number T give A&&msg.type&&T.
	 */
	public static String getTypeCahceKey(String typeNumber) {
		StringBuilder key = new StringBuilder(RequestContext.get().getAccountId());
		key.append("&&");
		key.append("msg.type");
		key.append("&&");
		key.append(typeNumber);
		return key.toString();
	}
	
	public static void putMCEntityNameCache(String value) {
		String key = getMCEntityNameKey();
		putCache(key, value, 30 * 60);
	}
	
	public static String getMCEntityNameCache() {
		String key = getMCEntityNameKey();
		return getCache(key);
	}
	
	public static void removeMCEntityNameCache() {
		String key = getMCEntityNameKey();
		deleteCache(key);
	}

	private static String getMCEntityNameKey() {
		return cacheKeyMaker("mc", "entitynames");
	}
	
	/**
	 * Takes a ready key, such as one from getDealMessageKey, and keeps the value for 180 seconds.
	 */
	public static void putDealMessageCache(String key, String value) {
		putCache(key, value, 3 * 60);
	}
	
	public static String getDealMessageKey(String messageId, String userId, String channel) {
		return cacheKeyMaker("dealmessage", messageId, userId, channel);
	}
	
	/**
	 * Joins the tenant code, the account id and the args with underscores, with no separator after
	 * the last arg. With tenant t1, account 9 and args msgqsi and 42 the key is t1_9_msgqsi_42.
	 * When MessageUtils.isNotEmpty rejects the tenant code, the key is 9_msgqsi_42. With no args
	 * the key ends in the underscore after the account id.
	 */
	private static String cacheKeyMaker(String... args) {
		StringBuilder key = new StringBuilder();
		String tenantId = RequestContext.get().getTenantCode();
		if (MessageUtils.isNotEmpty(tenantId)) {
			key.append(tenantId).append("_");
		}
		key.append(RequestContext.get().getAccountId()).append('_');
		for(int i = 0; i < args.length; i++) {
			if (i != args.length -1) {
				key.append(args[i]).append('_');
			} else {
				key.append(args[i]);
			}
		}
		return key.toString();
	}
	
	/**
	 * 删除指定key
	 * @param key	规定的key
	 */
	public static void deleteCache(String key) {
		messageCache.remove(key);
	}
	
	/**
	 * 删除一组key
	 * @param keys	集合key
	 */
	public static void deleteCache(String[] keys) {
		messageCache.remove(keys);
	}
	
	/**
	 * 插入key, value对
	 * @param key	cacheEntry唯一对应的key
	 * @param value	对应key的cacheEntry对象
	 */
	public static void putCache(String key, String value, int timeout) {
		// Zero is the sentinel for requesting no expiry; any other value, negative included,
		// reaches the cache unchanged.
		if (0 == timeout) {
			messageCache.put(key, value);
		} else {
			messageCache.put(key, value, timeout);
		}
	}
	
	/**
	 * Same zero rule as the three-argument form, applied to an entry addressed by type and key
	 * together.
	 */
	public static void putCache(String type, String key, String value, int timeout) {
		if (0 == timeout) {
			messageCache.put(type, key, value);
		} else {
			messageCache.put(type, key, value, timeout);
		}
	}
	
	/**
	 * 根据key获取value
	 */
	public static String getCache(String key) {
		// The cast relies on the stored value being a String, which every put method of this class
		// writes.
		return (String) messageCache.get(key);
	}
	
	public static String getCache(String type, String key) {
		return (String) messageCache.get(type, key);
	}
	
	public static List<String> getCache(String type, String[] keys) {
		return messageCache.get(type, keys);
	}

}
