/*
 * Declares queries and deletes over process info records: listing definition ids still to
 * initialize, loading infos with or without details, grouping custom scheme activities by info id,
 * and removing infos by definition or scheme id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcessInfoEntityManager extends EntityManager<ProcessInfoEntity> {

    List<Long> findToBeInitializedProcDefIds(boolean includeOngoing);

    List<ProcessInfoEntity> findProcessInfoEntities(List<Long> ids);

    ProcessInfoEntity findProcessInfoWithDetailsBySchemeId(Long schemeId);

    List<ProcessInfoDetailEntity> findFilteredProcessInfoDetailEntities(List<Long> detailIds);

    Map<Long, List<ProcessInfoDetailEntity>> findCustomSchemeActivities(List<Long> customSchemeInfoIds);

    void deleteProcessInfoByProcDefId(Long procDefId);

    void deleteProcessInfoBySchemeId(Long schemeId);

    boolean isInitialized(Long procDefId);
}
