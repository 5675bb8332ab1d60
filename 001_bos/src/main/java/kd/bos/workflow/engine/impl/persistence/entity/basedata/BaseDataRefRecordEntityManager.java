/*
 * Adds, to the common entity operations, a lookup of reference records by base data type and id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface BaseDataRefRecordEntityManager extends EntityManager<BaseDataRefRecordEntity> {

    /** The references of processes to the base data of the type with this id. */
    List<BaseDataRefRecordEntity> findByTypeAndValue(String type, Long value);
}
