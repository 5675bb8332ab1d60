/*
 * Declares the queries and writes on job records on top of the generic EntityManager. Lookups go
 * by execution, process instance, business key or keys, message type, or root job. Several take a
 * fields string naming the columns to load, and one deletes every job of a business key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface JobEntityManager extends EntityManager<JobEntity> {

    /**
     * A job of the given job table (wf_job, wf_timerjob, ...), not yet saved.
     */
    JobEntityImpl create(String dynObjTypeName);

    boolean insertJobEntity(JobEntity timerJobEntity);

    List<JobEntity> findJobsToExecute(Page page);

    List<JobEntity> findJobsByExecutionId(Long executionId);

    List<JobEntity> findJobsByProcessInstanceId(Long processInstanceId);

    List<JobEntity> findJobsByProcessInstanceId(Long processInstanceId, String fields);

    List<JobEntity> findJobByMsgTypeAndBusKey(String[] type, String businessKey);

    JobEntity findLastestJobByRootJobId(Long rootJobId);

    void deleteJobByBusinessKey(String businessKey);

    List<JobEntity> findJobsByBusinessKey(String businessKey, String fields);

    List<JobEntity> findJobsByBusinessKeys(List<String> businessKeys, String fields);
}
