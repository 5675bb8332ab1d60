/*
 * Backs each change-log setter by writing one key of the wrapped DynamicObject. There are no
 * getters, and the only constructor needs an existing DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BaseChangeLogsEntityImpl extends AbstractEntity implements BaseChangeLogsEntity {

    public BaseChangeLogsEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public void setBaseFormId(Long baseFormId) {
        // Writes the key baseformid. Every key written in this class appears by the same name in
        // the manager's select list.
        dynamicObject.set("baseformid", baseFormId);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public void setOp(String op) {
        dynamicObject.set("op", op);
    }

    @Override
    public void setTitle(ILocaleString title) {
        dynamicObject.set("title", title);
    }

    @Override
    public void setDetail(ILocaleString detail) {
        dynamicObject.set("detail", detail);
    }

    @Override
    public void setShowDetail(ILocaleString showDetail) {
        // The key showdetail is separate from detail, so the shown detail text and the full detail
        // text are stored independently.
        dynamicObject.set("showdetail", showDetail);
    }

    @Override
    public void setModifier(String modifier) {
        dynamicObject.set("modifier", modifier);
    }
}
