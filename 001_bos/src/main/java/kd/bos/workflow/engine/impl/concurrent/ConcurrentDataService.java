package kd.bos.workflow.engine.impl.concurrent;

import java.util.Map;

/**
 * 存储各种消息转储到业务DB（独立DB）消息存储接口类
 * 现在转储的消息包括：
 * 1、消息数量汇总
 *
 *     对外提供接口(参考{@link kd.bos.workflow.engine.impl.concurrent.impl.ConcurrentDataServiceImpl}实现)
 *     1、数据存入metadata的字段中
 *     2、数据按type分类
 */
public interface ConcurrentDataService {

	/**
	 * Entity and field names of the staging table. ConcurrentDataThread filters on type and state
	 * and orders by createdate.
	 */
	public static final String ENTITY_CONCURRENTDATA = "wf_concurrentdata";
	public static final String ID = "id";
	public static final String DATA = "data";
	public static final String TYPE = "type";
	public static final String STATE = "state";
	public static final String PARAM = "param";
	public static final String CREATEDATE = "createdate";
	public static final String MODIFYDATE = "modifydate";

	/**
	 * 高并发下转储消息数据
	 *
	 * @param data	消息数据
	 * @param bizType	业务类型，区分是哪里的消息数据
	 * @param param	转储相关的参数信息
	 */
	void gatherConcurrentData(String data, ConcurrentBizType bizType, Map<String, Object> param);
}
