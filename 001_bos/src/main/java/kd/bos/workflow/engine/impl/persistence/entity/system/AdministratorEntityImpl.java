/*
 * Wraps a wf_administrator row with no accessors of its own; fields are read from the row
 * directly.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class AdministratorEntityImpl extends AbstractEntity implements AdministratorEntity {

    public AdministratorEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
}
