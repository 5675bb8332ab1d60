/*
 * Declares the store for user-node activity history records of a process instance. It looks them
 * up by activity instance, node id, join flag or current execution. It also updates them in a
 * batch, marks them ended, and deletes or restores them by process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HiUserActInstEntityManager extends EntityManager<HiUserActInstEntity> {

    /**
     * Takes the activity instance id, unlike findByActivityIdAndProinstId, which takes the node id
     * as a string.
     */
    List<HiUserActInstEntity> findByActivityAndProinstId(Long actInstId, Long proinstId);

    void batchUpdate(List<HiUserActInstEntity> mappers);

    void makeEnd(Long proinstId, Long activityInstId);

    void deleteByProinstId(Long processInstanceId);

    void deleteByLastActInstIdAndProinstId(Long processInstanceId, Long actInstId, String LastNodeActId);

    void recoverLastNodeMapper(Long processInstanceId, Long actInstId);

    List<HiUserActInstEntity> findByActivityIdAndProinstId(String actid, Long proinstId);

    List<HiUserActInstEntity> findeByProInstIdAndJoinFlag(Long proInstId,String joinFlag);

    List<HiUserActInstEntity> findByCurrentExecutionId(Long currentExecutionId);
}
