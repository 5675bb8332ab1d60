/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/** A field showing a property of the base data another field refers to. */
public class BasedataPropField extends Field<Object> {
    private String refBaseFieldId;
    private String refDisplayProp;

    public String getRefBaseFieldId() {
        return refBaseFieldId;
    }

    public void setRefBaseFieldId(String refBaseFieldId) {
        this.refBaseFieldId = refBaseFieldId;
    }

    public String getRefDisplayProp() {
        return refDisplayProp;
    }

    public void setRefDisplayProp(String refDisplayProp) {
        this.refDisplayProp = refDisplayProp;
    }
}
