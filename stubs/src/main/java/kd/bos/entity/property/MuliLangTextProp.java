/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A text field in several languages (kept in the table's _l table). */
public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp() {
        this(null);
    }

    public MuliLangTextProp(String name) {
        super(name, kd.bos.dataentity.entity.ILocaleString.class);
    }

    private DynamicCollectionProperty localeProperty;
    private DynamicSimpleProperty localeValueProperty;

    /** Where the texts by language are kept: the rows of the collection, each text in the value property. */
    public void setLocaleProperty(DynamicCollectionProperty localeProperty, DynamicSimpleProperty localeValueProperty) {
        this.localeProperty = localeProperty;
        this.localeValueProperty = localeValueProperty;
    }

    public DynamicCollectionProperty getLocaleProperty() {
        return localeProperty;
    }

    public DynamicSimpleProperty getLocaleValueProperty() {
        return localeValueProperty;
    }
}
