/*
 * Gathers expired jobs from every job-source data route listed in the cache, then from the
 * workflow route itself, into one returned list. Each route is scanned under a distributed lock
 * named after its route key, with a wait of up to 60 seconds. A route whose lock cannot be taken
 * is skipped for this run, so two nodes do not claim the same route's jobs at once. The lookup is
 * delegated to a JobHandleStrategy chosen by source and job type, and every scan passes an empty
 * job type.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class AcquireJobsCmd implements Command<List<JobEntity>> {

	protected static Log logger = LogFactory.getLog(AcquireJobsCmd.class);

	/**
	 * 异步处理器
	 */
	private final AsyncExecutor asyncExecutor;

	public AcquireJobsCmd(AsyncExecutor asyncExecutor) {
		this.asyncExecutor = asyncExecutor;
	}

	@Override
	public List<JobEntity> execute(CommandContext commandContext) {
		List<JobEntity> jobs = new ArrayList<>();
		String[] dbKeys = WfCacheHelper.getJobSourceOfDBRouteKey();
		if (dbKeys != null && dbKeys.length > 0) {
			for (String dbKey : dbKeys) {
				searchExpiredJobs(commandContext, dbKey, jobs, "");
			}
		}

		// 除关联库外，本空间自身的数据源也要处理超时任务
		searchExpiredJobs(commandContext, DBRoute.workflow.getRouteKey(), jobs, "");

		return jobs;
	}

	/**
	 * 根据数据源找超时job
	 * 
	 * @param dbKey
	 *            数据源
	 * @param jobs
	 *            job集合
	 */
	private void searchExpiredJobs(CommandContext commandContext, String dbKey, List<JobEntity> jobs, String jobType) {
		// The lock is per route key and is released by try-with-resources when the scan ends.
		try (DLock lock = DLock.create(String.format("wf/acquireJob/%s", dbKey),
				String.format(ResManager.loadKDString("锁定JOB[%s]", "JobEntityManagerImpl_3", "bos-wf-engine", new Object[0]), dbKey)).fastMode()) {
			boolean lockNotNeededOrSuccess = lock.tryLock(60000L);
			if (!lockNotNeededOrSuccess) {
				return;
			}
			// The strategy is configured with the engine configuration and source before
			// findExpiredJobs is called, because the lookup depends on both.
			JobHandleStrategy strategy = JobHandleStrategyFactory
					.getJobHandleStrategy(JobHandleStrategyFactory.genenateSource(dbKey), jobType);

			strategy.setProcessEngineConfiguration(commandContext.getProcessEngineConfiguration());
			strategy.setSource(JobHandleStrategyFactory.genenateSource(dbKey));
			List<JobEntity> ret = (List<JobEntity>) strategy.findExpiredJobs(dbKey);
			if ((ret != null) && (ret.size() != 0)) {
				jobs.addAll(ret);
				// The logged size is the running total across routes, not this route's count. For
				// example, 3 jobs from an earlier route plus 2 from this one logs 5.
				logger.info(String.format("acquire job from db[%s],size:[%s]", new Object[] { dbKey,
						Integer.valueOf(jobs == null ? 0 : jobs.size()) }));
			} else {
				logger.info(String.format("no job from db[%s]", new Object[] { dbKey }));
			}
		}
	}
}
