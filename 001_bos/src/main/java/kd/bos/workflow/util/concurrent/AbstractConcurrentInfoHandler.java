/*
 * Writes a value derived from workflow state to the database once the command context closes,
 * successfully or not, so that concurrent handlers sharing a cache key do not write over each
 * other. The close callbacks start a new transaction. In it, one handler claims the key through a
 * distributed lock and a cached block state. That handler writes its own value and then drains the
 * values other handlers queued in the cache. The other handlers queue their values, or write them
 * directly once the block state is gone. Subclasses supply calculateValue and insertToDB.
 */
package kd.bos.workflow.util.concurrent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

public abstract class AbstractConcurrentInfoHandler implements CommandContextCloseListener, IConcurrentInfoHandler {

	private static Log logger = LogFactory.getLog(AbstractConcurrentInfoHandler.class);

	/**
	 * 数据唯一标识
	 */
	private String cacheKey;

	/**
	 * 执行实例
	 */
	protected ExecutionEntity execution;

	/**
	 * 参数
	 */
	protected Map<String, Object> params;

	/**
	 * With this constructor params stays null; only the three-argument constructor supplies a map.
	 */
	public AbstractConcurrentInfoHandler(String cacheKey, ExecutionEntity execution) {
		this.cacheKey = cacheKey;
		this.execution = execution;
	}

	public AbstractConcurrentInfoHandler(String cacheKey, ExecutionEntity execution, Map<String, Object> params) {
		this.cacheKey = cacheKey;
		this.execution = execution;
		// A null map is replaced by an empty one so subclasses can read params without checking
		// for null.
		if (params == null) {
			params = new HashMap<>();
		}
		this.params = params;
	}

	/**
	 * Both closed and closeFailure run the same write, so the value is recalculated and stored
	 * whether the outer command succeeded or failed.
	 */
	@Override
	public void closed(CommandContext commandContext) {
		insertOrCacheValue(commandContext);
	}

	protected void insertOrCacheValue(final CommandContext ctx) {
		CommandExecutor commandExecutor = ctx.getProcessEngineConfiguration().getCommandExecutor();
		// transactionRequiresNew runs the work in its own transaction instead of the closing
		// context's transaction.
		CommandConfig commandConfig = commandExecutor.getDefaultConfig().transactionRequiresNew();
		commandExecutor.execute(commandConfig, new Command<Void>() {
			@Override
			public Void execute(CommandContext commandContext) {
				String value = null;
				boolean isUpdateInstance = false;
				try {
					logger.info(
							String.format("执行并发更新：%s,%s", AbstractConcurrentInfoHandler.this.cacheKey, execution.getId()));
					// 尝试获得执行权限
					if (!WfCacheHelper.exsitBlockState(cacheKey)) {
						// 获得分布式锁
						try (DLock lock = DLock.create(String.format("wf/updateConcurrentData/%s", cacheKey),
								ResManager.loadKDString("更新并发数据", "AbstractConcurrentInfoHandler_1",
										"bos-wf-engine"))
								.fastMode()) {
							// tryLock waits up to 6000 ms. The block state is checked again while
							// the lock is held, because another handler may have set it since the
							// first check. Only one handler can become the update instance. The
							// lock is released when this block ends, and from then on the cached
							// block state alone marks the key as taken.
							isUpdateInstance = lock.tryLock(6000)
									&& !WfCacheHelper.exsitBlockState(AbstractConcurrentInfoHandler.this.cacheKey);
							if (isUpdateInstance) {
								WfCacheHelper.setBlockState(AbstractConcurrentInfoHandler.this.cacheKey, "bolcking");
							}
						}

						// Every path calculates the value; only the update instance writes it at
						// once, and the others hand it over through the queue.
						value = calculateValue(commandContext);
						logger.info(String.format("calculateValue:%s", value));
						if (isUpdateInstance) {
							insertToDB(value, commandContext);
							final int count = 15;
							int i = 0;
							// Drains values queued by other handlers while the block state was
							// set. Fetching a 16th value throws instead of writing it, so this
							// loop stores at most 15 queued values.
							while ((value = WfCacheHelper.getBlockedItem(cacheKey)) != null) {
								logger.info(String.format("更新队列中信息%s", value));
								if (++i > count) {
									throw new WFException(WFErrorCode.concurrentUpdateError(),
											String.format(ResManager.loadKDString("从队列中获取15次+还没有空，当前队列%s", "AbstractConcurrentInfoHandler_2", "bos-wf-engine"),
													WfUtils.listToString(WfCacheHelper.getBlockQueueValus(cacheKey),
															",")));
								}
								insertToDB(value, commandContext);
							}
							// Removing the block state and then draining again picks up values
							// queued between the last empty read and the removal; handlers
							// arriving later see no block state and write for themselves.
							WfCacheHelper.removeBlockState(cacheKey);
							while ((value = WfCacheHelper.getBlockedItem(cacheKey)) != null) {
								insertToDB(value, commandContext);
							}
							WfCacheHelper.removeBlockQueue(cacheKey);
						} else {
							// Empty values and values already in the queue are dropped. If the
							// block state was cleared after queueing, no update instance will
							// drain this value, so it is written here.
							if (WfUtils.isNotEmpty(value)
									&& !WfCacheHelper.getBlockQueueValus(cacheKey).contains(value)) {
								logger.info(String.format("计算结果为%s", value));
								WfCacheHelper.setBlockedItem(cacheKey, value);
								if (!WfCacheHelper.exsitBlockState(cacheKey)) {
									insertToDB(value, commandContext);
								}
							}
						}
					} else {
						// The key is already blocked, so this handler skips the lock and only
						// queues its value, or writes it if the block has meanwhile ended.
						value = calculateValue(commandContext);
						if (WfUtils.isNotEmpty(value) && !WfCacheHelper.getBlockQueueValus(cacheKey).contains(value)) {
							logger.info(String.format("计算结果为%s", value));
							WfCacheHelper.setBlockedItem(cacheKey, value);
							if (!WfCacheHelper.exsitBlockState(cacheKey)) {
								insertToDB(value, commandContext);
							}
						}
					}
					logger.info(String.format("队列中已经存在计算结果%s", value));
				} catch (Exception ex) {
					// On any failure the value is recalculated and written directly; if that also
					// fails, the error is only logged.
					try {
						insertToDB(calculateValue(commandContext), commandContext);// 异常的时候重新计算缓存
					} catch (Exception e) {
						logger.error(String.format("异常后重新计算缓存数据又出错 %s", WfUtils.getExceptionStacktrace(e)));
					}
					logger.error(String.format("计算并发更新数据出错 %s", WfUtils.getExceptionStacktrace(ex)));
				} finally {
					// Clearing queue and state here keeps an update instance that failed from
					// leaving the key blocked for later handlers.
					if (isUpdateInstance) {
						WfCacheHelper.removeBlockQueue(cacheKey);
						WfCacheHelper.removeBlockState(cacheKey);
					}
				}
				return null;
			}
		});
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
		insertOrCacheValue(commandContext);
	}

	@Override
	public void closing(CommandContext commandContext) {
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
	}

}
