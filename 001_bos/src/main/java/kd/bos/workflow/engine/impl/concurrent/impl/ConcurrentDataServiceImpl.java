/*
 * Stores incoming data as a CREATE row of the staging entity and then tries to start one
 * background drain thread per business type. A cache sign marks that a drain is under way, and
 * while it is set, callers only store their row and return. The first caller to find no sign sets
 * it and, unless lock info already exists for the type, submits a ConcurrentDataThread, which
 * clears the sign when it finishes.
 */
package kd.bos.workflow.engine.impl.concurrent.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataState;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataThread;

/**
 * 接口实现类
 *
 */
public class ConcurrentDataServiceImpl implements ConcurrentDataService {

	private Log logger = LogFactory.getLog(getClass());
	
	@Override
	public void gatherConcurrentData(String data, ConcurrentBizType bizType, Map<String, Object> param) {
		// Empty data or a null type stores nothing and starts no drain.
		if (WfUtils.isEmpty(data) || bizType == null) {
			return;
		}
		logger.info(String.format("gatherConcurrentData and data[%s]", data));
		// 存入业务库中
		DynamicObject concurrentData = BusinessDataServiceHelper.newDynamicObject(ConcurrentDataService.ENTITY_CONCURRENTDATA);
		concurrentData.set(ConcurrentDataService.DATA, data);
		concurrentData.set(ConcurrentDataService.TYPE, bizType.getType());
		concurrentData.set(ConcurrentDataService.STATE, ConcurrentDataState.CREATE.getState());
		// An empty or null param map is stored as a single space instead of JSON.
		concurrentData.set(ConcurrentDataService.PARAM,WfUtils.isEmptyForMap(param)?" ":SerializationUtils.toJsonString(param));
		// The row is saved before the drain check, so a drain that is already running can pick it
		// up in a later batch.
		SaveServiceHelper.save(new DynamicObject[] { concurrentData });
		// 将消息数据转储业务库中
		dealConcurrentBizData(bizType);
	}

	/**
	 * 数据转储业务库中
	 */
	private void dealConcurrentBizData(ConcurrentBizType bizType) {
		try {
			String concurrentDataSign = MsgServiceCacheHelper.getConcurrentDataSign(bizType.getType());
			// 如果有缓存的情况为消息转储操作正在进行，则后续数据只存DB（独立DB）即可，不进行转储业务DB操作
			if (WfUtils.isNotEmpty(concurrentDataSign)) {
				logger.info("no redis sign and the deal thread exist");
				return ;
			}
		} catch (Exception e) {
			// A failed cache read is only logged, and the method goes on as if no sign were set.
			logger.info("query concurrent sign from redis is error " + WfUtils.getExceptionStacktrace(e));
		}
		// 标志转储消息操作开始，Redis中设置转储标记
		MsgServiceCacheHelper.putConcurrentDatdSign(bizType.getType());

		// 分布式锁转储消息
		String key = "wf_dealConcurrentData_" + bizType.getType();
		// This is the same key the thread locks in run. If lock info exists, no new thread is
		// submitted, and the sign set above stays until a running thread's finally block clears
		// it.
		DLockInfo lockInfo = DLock.getLockInfo(key);
		if (lockInfo == null) {
			// 将转储业务库方法，放入异步线程中执行
			ThreadPools.executeOnceIncludeRequestContext(key, new ConcurrentDataThread(bizType));
			logger.info(String.format("dealConcurrentBizData_thread, begine newThread deal data, bizType[%s]", bizType.getType()));
		} else {
			logger.info("find lockinfo and the deal thread exist");
		}
	}
}
