/*
 * Defines the contract for plugins that take one batch of staged rows and report which row ids
 * were handled and whether those rows should be deleted.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.List;

/**
 * 高并发下转储数据的接口类
 *
 */
public interface ConcurrentDataDealService {

	/**
	 * 获取处理数据的数量，默认值为100
	 */
	default int getDataDealStepNum() {
		// ConcurrentDataThread uses this value as the maximum number of rows loaded per batch.
		return 100;
	}

	/**
	 * 处理业务数据，可以存入DB
	 * @param concurrentDatas 暂存的数据集合
	 * 实现参考{@link kd.bos.workflow.engine.impl.concurrent.impl.MessageQSConsurrentDataDealServiceImpl}
	 */
	ConcurrentDataDealResult dealConcurrentDataToBizDB(List<ConcurrentData> concurrentDatas);
}
