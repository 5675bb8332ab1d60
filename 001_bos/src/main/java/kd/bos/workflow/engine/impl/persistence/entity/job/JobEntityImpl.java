/*
 * A job record backed by a DynamicObject. The type name comes from that object when it has one, so
 * the same class can wrap rows of several job tables. The repeat settings are parsed from the
 * repeat field's JSON on every call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;

public class JobEntityImpl extends AbstractJobEntityImpl implements JobEntity {

    public JobEntityImpl() {
    }

    public JobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * A job row of the given entity type (the same fields stand in several job tables).
     */
    public JobEntityImpl(String dynObjTypeName) {
        super(new DynamicObject(new DynamicObjectType(dynObjTypeName)));
    }

    @Override
    public String getDynObjTypeName() {
        String typeName = dynamicObject == null ? null : dynamicObject.getDynamicObjectType().getName();
        // Falls back to wf_job only when there is no backing object or its type has no name.
        return typeName == null ? "wf_job" : typeName;
    }

    /**
     * The repeat settings carried as JSON in the repeat field; none when the field holds no JSON object.
     */
    @Override
    public RepeatJobModel getRepeatJobModel() {
        String repeat = getRepeat();
        // Only text whose first non-blank character is an opening brace reaches the parser; for
        // example " {...}" is parsed, while "abc" returns null.
        if (repeat == null || !repeat.trim().startsWith("{")) {
            return null;
        }
        // A new model is parsed on each call, and nothing here writes changes to it back into the
        // repeat field.
        return JSON.parseObject(repeat, RepeatJobModel.class);
    }
}
