/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a main entity (a bill or base data). */
public class MainEntityType extends DynamicObjectType {
    private LocaleString displayName;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
