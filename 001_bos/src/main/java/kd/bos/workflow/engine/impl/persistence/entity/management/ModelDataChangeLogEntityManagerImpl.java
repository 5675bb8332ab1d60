/*
 * Deletes change logs through DeleteServiceHelper instead of an engine entity manager, so it needs
 * no engine configuration. Every row with the given procdefid is removed in one call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;

public class ModelDataChangeLogEntityManagerImpl implements ModelDataChangeLogEntityManager {

    @Override
    public void deleteChangeLogsByProcDefId(Long procDefId) {
        DeleteServiceHelper.delete(EntityNumberConstant.MODELDATACHANGELOG,
                new QFilter[] {new QFilter("procdefid", "=", procDefId)});
    }
}
