/*
 * Wraps one row of a base data reference record; only the process number has a typed getter, read
 * from the row's procnum field.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BaseDataRefRecordEntityImpl extends AbstractEntity implements BaseDataRefRecordEntity {

    private static final long serialVersionUID = 1L;

    public BaseDataRefRecordEntityImpl() {
    }

    public BaseDataRefRecordEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getProcnum() {
        return dynamicObject.getString("procnum");
    }
}
