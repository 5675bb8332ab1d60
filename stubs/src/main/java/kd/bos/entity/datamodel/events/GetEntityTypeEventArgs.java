/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

/** A form asks for its entity type: a plugin may give a changed copy (fields added at run time). */
public class GetEntityTypeEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(Object source, MainEntityType originalEntityType) {
        super(source);
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }

    /** The type the form uses: the plugin's if it gave one. */
    public MainEntityType getEntityType() {
        return newEntityType != null ? newEntityType : originalEntityType;
    }
}
