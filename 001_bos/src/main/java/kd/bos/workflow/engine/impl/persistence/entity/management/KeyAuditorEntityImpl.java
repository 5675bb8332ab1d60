/*
 * Key auditor backed by an inherited dynamicObject. The only field it reads is the localized name,
 * and it offers no setters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class KeyAuditorEntityImpl extends AbstractEntity implements KeyAuditorEntity {

    private static final long serialVersionUID = 1L;

    public KeyAuditorEntityImpl() {
    }

    public KeyAuditorEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }
}
