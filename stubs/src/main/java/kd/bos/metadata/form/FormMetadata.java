/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

/** The design of a form: its root control and all controls under it, found by id or key. */
public class FormMetadata extends AbstractMetadata {
    private String entityId;
    private ContainerAp<?> rootAp;
    private final List<ControlAp<?>> items = new ArrayList<>();
    private final Map<String, ControlAp<?>> index = new LinkedHashMap<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public ContainerAp<?> getRootAp() {
        return rootAp;
    }

    public void setRootAp(ContainerAp<?> rootAp) {
        this.rootAp = rootAp;
        createIndex();
    }

    /** The controls in order, the root first. */
    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** Rebuilds the list of controls from the root down and sets each one's parent id. */
    public void createIndex() {
        items.clear();
        index.clear();
        if (rootAp != null) {
            add(rootAp, null);
        }
    }

    private void add(ControlAp<?> ap, String parentId) {
        if (parentId != null) {
            ap.setParentId(parentId);
        }
        items.add(ap);
        if (ap.getId() != null) {
            index.put(ap.getId(), ap);
        }
        if (ap.getKey() != null) {
            index.putIfAbsent(ap.getKey(), ap);
        }
        if (ap instanceof ContainerAp) {
            for (ControlAp<?> child : ((ContainerAp<?>) ap).getItems()) {
                add(child, ap.getId());
            }
        }
    }

    /** The control of this id (or key). */
    public ControlAp<?> getItem(String id) {
        return index.get(id);
    }
}
