/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

/** A field that refers to base data of one entity. */
public class BasedataField extends Field<Object> {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Map<String, Object> createField() {
        Map<String, Object> meta = super.createField();
        meta.put("baseEntityId", baseEntityId);
        return meta;
    }
}
