/*
 * Holds per-thread workflow trace context: a trace type, a testing flag and details of the job
 * currently executing. create installs a fresh instance for the calling thread and replaces any
 * earlier one, get returns it or null, and getOrCreate creates one only when absent. setJobInfo
 * snapshots identifiers from a job entity into WfTraceJobInfo, so later changes to the entity are
 * not reflected. clear resets the job info and testing flag but keeps traceType and leaves the
 * instance bound to the thread.
 */
package kd.bos.workflow.service;

import kd.bos.util.ThreadLocals;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class WfTraceType {

	/**
	 * Holds one WfTraceType per thread, created through ThreadLocals.create.
	 */
	private static ThreadLocal<WfTraceType> instance = ThreadLocals.create();
	private String traceType;
	private boolean testing;
	private WfTraceJobInfo jobInfo = null;

	public static WfTraceType create() {
		WfTraceType type = new WfTraceType();
		instance.set(type);
		return type;
	}

	public static WfTraceType get() {
		return instance.get();
	}

	/**
	 * Reads the thread-local again after the optional create, so it returns whichever instance is
	 * now bound.
	 */
	public static WfTraceType getOrCreate() {
		if (WfTraceType.get() == null) {
			WfTraceType.create();
		}
		return instance.get();
	}

	public void setTraceType(String traceType) {
		this.traceType = traceType;
	}

	public String getTraceType() {
		return traceType;
	}

	public void setTesting(boolean unitTest) {
		this.testing = unitTest;
	}

	public boolean isTesting() {
		return testing;
	}

	/**
	 * The job fields are copied at call time. repeatJob only supplies the lock key.
	 */
	public void setJobInfo(AbstractJobEntity jobInfo, RepeatJobModel repeatJob) {
		this.jobInfo = new WfTraceJobInfo(jobInfo, repeatJob);
	}

	public void setJobInfo(AbstractJobEntity jobInfo) {
		this.jobInfo = new WfTraceJobInfo(jobInfo, null);
	}

	public WfTraceJobInfo getJobInfo() {
		return jobInfo;
	}

	public void clear() {
		jobInfo = null;
		testing = false;
	}

	/**
	 * A mutable snapshot of job identifiers. The no-argument constructor leaves every field null,
	 * and callers fill it through the setters.
	 */
	public static class WfTraceJobInfo {
		private Long currentJobId;
		private Long srcJobId;
		private Long rootJobId;
		private String jobType;
		private String elementId;
		private String entityNumber;
		private String businessKey;
		private Long processInstanceId;
		private Long processDefinitionId;
		private String billNo;
		private String lockKey;

		public WfTraceJobInfo() {
		}

		/**
		 * The root id is the job's own id unless the job is a JobEntity carrying its own root id.
		 * lockKey is null when no repeat job is given, and billNo is never set here.
		 */
		public WfTraceJobInfo(AbstractJobEntity job, RepeatJobModel repeatJob) {
			this.currentJobId = job.getId();
			this.jobType = job.getJobHandlerType();
			this.srcJobId = job.getSrcJobId();
			this.elementId = job.getElementId();
			this.businessKey = job.getBusinessKey();
			if (job instanceof JobEntity) {
				this.rootJobId = ((JobEntity) job).getRootJobId();
			} else {
				this.rootJobId = job.getId();
			}
			this.businessKey = job.getBusinessKey();
			this.entityNumber = job.getEntityNumber();
			this.processDefinitionId = job.getProcessDefinitionId();
			this.processInstanceId = job.getProcessInstanceId();
			this.lockKey = repeatJob == null ? null : repeatJob.getLockKey();
		}

		public void setCurrentJobId(Long jobId) {
			currentJobId = jobId;
		}

		public Long getCurrentJobId() {
			return this.currentJobId;
		}

		public void setJobType(String jobType) {
			this.jobType = jobType;
		}

		public void setSrcJobId(Long srcJobId) {
			this.srcJobId = srcJobId;
		}

		public String getJobType() {
			return this.jobType;
		}

		public Long getRootJobId() {
			return this.rootJobId;
		}

		public Long getSrcJobId() {
			return this.srcJobId;
		}

		public String getElementId() {
			return elementId;
		}

		public void setElementId(String elementId) {
			this.elementId = elementId;
		}

		public String getBusinessKey() {
			return this.businessKey;
		}

		public String getEntityNumber() {
			return this.entityNumber;
		}

		public void setBusinessKey(String businessKey) {
			this.businessKey = businessKey;
		}

		public void setEntityNumber(String entityNumber) {
			this.entityNumber = entityNumber;
		}

		public Long getProcessDefinitionId() {
			return this.processDefinitionId;
		}

		public Long getProcessInstanceId() {
			return this.processInstanceId;
		}

		public String getBillNo() {
			return billNo;
		}

		public void setBillNo(String billNo) {
			this.billNo = billNo;
		}

		public String getLockKey() {
			return lockKey;
		}
	}
}
