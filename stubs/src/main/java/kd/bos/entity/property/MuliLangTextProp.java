/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A text property with one value per language. */
public class MuliLangTextProp extends DynamicProperty {
    public MuliLangTextProp(String name, boolean dbIgnore) {
        super(name, dbIgnore);
    }
}
