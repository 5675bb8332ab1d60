/*
 * Runs in the background to drain the staged rows of one business type. run takes a distributed
 * lock on the same key that ConcurrentDataServiceImpl checks. dealBizData then repeatedly loads
 * the oldest CREATE rows in batches and passes each batch to dealData, which converts the rows,
 * calls the type's plugin, and then deletes or marks the rows it reported. The loop ends when no
 * CREATE rows remain or a step throws, and run always clears the cache sign afterwards so a later
 * gather can start a new thread.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 转储数据进业务独立库线程Thread实现类
 */
public class ConcurrentDataThread implements Runnable {
	
	private Log logger = LogFactory.getLog(getClass());
	/**
	 * Assigned on each pass of dealBizData and read by dealData, so dealData must only run after
	 * dealBizData has set it.
	 */
	private ConcurrentDataDealService concurrentDataDealService = null;
	private ConcurrentBizType bizType;
	
	public ConcurrentDataThread(ConcurrentBizType bizType) {
		this.bizType = bizType;
	}
	
	@Override
	public void run() {
		
		try {
			logger.info(String.format("dealConcurrentBizData_thread, ready for start newThread, bizType[%s] ", bizType.getType()));

			// 按业务类型加分布式锁转储消息
			String key = "wf_dealConcurrentData_" + bizType.getType();
			// The trace id comes from the request context that ConcurrentDataServiceImpl passes
			// along when it submits this task.
			String descption = "use lock and traceId_" + RequestContext.get().getTraceId();
			try (DLock lock = DLock.create(String.format(key), descption).fastMode()) {
				// Waits up to the 60000 timeout. If the lock is not obtained, nothing is
				// processed, yet the finally block still clears the sign.
				boolean lockSuccess = lock.tryLock(60000L);
				// 获取成功，则进行消息数据转储操作
				if (lockSuccess) {
					logger.info(String.format("dealConcurrentBizData_thread, get lock, bizType[%s] ", bizType.getType()));
					dealBizData();
				}
			}
		} catch (Exception e) {
			logger.error("dealConcurrentBizData_thread, run thread to deal biz data has error:" + WfUtils.getExceptionStacktrace(e));
		} finally {
			// 删除标记，使下一次消息转储可进入
			MsgServiceCacheHelper.removeConcurrentDataSign(bizType.getType());
		}
	}

	/**
	 * 处理转储消息的具体实现
	 */
	private void dealBizData() {
		// The loop continues only while a batch was found and handled without throwing. A batch
		// that throws ends this run, and its rows wait for a later run.
		boolean isBreakLoops = Boolean.FALSE;
		do{
			try {
				// 获取数据处理的逻辑
				concurrentDataDealService = ConcurrentBizPluginFactory.getPlugin(bizType);
				// 分批数据处理
				// 消息数据处理：获取类型为消息类型，状态为待处理的消息数据
				QFilter f1 = new QFilter(ConcurrentDataService.TYPE, "=", bizType.getType());
				QFilter f2 = new QFilter(ConcurrentDataService.STATE, "=", ConcurrentDataState.CREATE.getState());
				// Loads only this type's CREATE rows, ordered by createdate, with at most
				// getDataDealStepNum() rows (100 by default). Rows that dealData deletes or marks
				// DEALDONE drop out of the next query, so each pass sees the next batch.
				DynamicObject[] dataArray = BusinessDataServiceHelper.load(ConcurrentDataService.ENTITY_CONCURRENTDATA, "id,data,param,modifydate,state",
						new QFilter[]{f1, f2}, ConcurrentDataService.CREATEDATE, concurrentDataDealService.getDataDealStepNum());
				// 获取到数据，则进行消息数据转储
				if (dataArray != null && dataArray.length > 0) {
					dealData(dataArray);
					// 获取不到数据，则跳出循环
				} else {
					isBreakLoops = Boolean.TRUE;
				}
			} catch (Exception e) {
				logger.error("dealConcurrentBizData_thread has error" + WfUtils.getExceptionStacktrace(e));
				isBreakLoops = Boolean.TRUE;
			}
		} while(!isBreakLoops);
	}

	/**
	 * 将暂存数据交给业务插件处理
	 */
	private void dealData(DynamicObject[] dataArray) {
		// 获取条数据对应业务数据转储实现类，处理后删除或标记暂存数据
		List<ConcurrentData> concurrentDatas = new ArrayList<>(dataArray.length);
		// 存入每条消息数据
		for(DynamicObject dc : dataArray) {
			ConcurrentData data = new ConcurrentData();
			data.setId(dc.getLong(ConcurrentDataService.ID));
			data.setData(dc.getString(ConcurrentDataService.DATA));
			Map<String, Object> params = null;
			String param = dc.getString(ConcurrentDataService.PARAM);
			if(WfUtils.isNotEmpty(param)) {
				// param holds the JSON object written by gatherConcurrentData. When it is empty,
				// params stays null and the plugin receives a null map.
				params = SerializationUtils.fromJsonString(param, Map.class);
			}
			data.setParam(params);
			concurrentDatas.add(data);
		}
		// 处理所有数据
		ConcurrentDataDealResult dealResult = concurrentDataDealService.dealConcurrentDataToBizDB(concurrentDatas);
		// 处理消息数据失败，后续在处理
		if (dealResult == null) {
			// Nothing is deleted or updated, so the whole batch stays in CREATE state and this run
			// stops.
			throw new IllegalStateException(String.format("dealConcurrentBizData_thread, no result for batch, bizType[%s] ", bizType.getType()));
		}
		// 获取已处理的消息数据id
		List<Long> concurrentDataIds = dealResult.getConcurrentDataIds();
		if(concurrentDataIds == null || concurrentDataIds.isEmpty()) {
			// With no ids returned, the batch stays in CREATE state and this run stops.
			throw new IllegalStateException(String.format("dealConcurrentBizData_thread, no data handled in batch, bizType[%s] ", bizType.getType()));
		}
		// 处理结果中是否清空消息数据
		boolean isClear = dealResult.isClear();
		// With isClear the reported rows are deleted by id. Otherwise they are kept, set to
		// DEALDONE and given a new modifydate.
		if(isClear) {
			// 清空DB中的消息数据
			QFilter[] filters = {new QFilter(ConcurrentDataService.ID, "in", concurrentDataIds)};
			DeleteServiceHelper.delete(ConcurrentDataService.ENTITY_CONCURRENTDATA, filters);
		} else {
			// 更新消息数据状态为已处理
			List<DynamicObject> updateDynamicObjects = new ArrayList<>(concurrentDataIds.size());
			for(DynamicObject dataObject : dataArray) {
				// getLong returns a long that is boxed to Long for the contains check. Only rows
				// of this batch whose id was reported are updated, and rows the plugin left out
				// keep CREATE state and come back in the next load. Example: batch ids 1, 2, 3
				// with reported ids 1 and 3 saves rows 1 and 3 as DEALDONE, and row 2 is loaded
				// again.
				if(concurrentDataIds.contains(dataObject.getLong(ConcurrentDataService.ID))) {
					dataObject.set(ConcurrentDataService.STATE, ConcurrentDataState.DEALDONE.getState());
					dataObject.set(ConcurrentDataService.MODIFYDATE, WfUtils.now());
					updateDynamicObjects.add(dataObject);
				}
			}
			// Reported ids that are not in this batch match no row, so the list can be empty, and
			// in that case the save is skipped.
			if(!updateDynamicObjects.isEmpty()) {
				DynamicObject[] data = new DynamicObject[updateDynamicObjects.size()];
				SaveServiceHelper.save(updateDynamicObjects.toArray(data));
			}
		}
	}
}
