/*
 * Records the participant type chosen in the picker page's cache. Only changes of the "parttype"
 * field count. Built-in types are kept as they are; any other value is taken as the number of an
 * extend config. An empty value clears the choice.
 */
package kd.bos.workflow.design.plugin;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;

/**
 * The page plugin of the participant type picker ("wf_part_type"). The type chosen in its
 * "parttype" field (role, relation, person, plugin, or the number of an extend config) is kept in
 * the page cache, where the part assistant reads it: an extend config is kept as the type
 * "extend" with its number under "type_extend_number".
 */
public class PartTypePlugin extends AbstractWorkflowPlugin {

    private static final String SELECTED_TYPE = "selectedtype";
    private static final String TYPE_EXTEND_NUMBER = "type_extend_number";
    private static final String PARTTYPE = "parttype";

    /** The page-cache key under which the picker page keeps the chosen type. */
    public static String getSelectedKey(IPageCache pageCache) {
        // The page cache passed in is not read; the key is always "selectedtype".
        return SELECTED_TYPE;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!PARTTYPE.equals(e.getProperty().getName())) {
            return;
        }
        // Only the first changed row is read, as the picker has a single "parttype" value.
        ChangeData change = e.getChangeSet()[0];
        Object value = change.getNewValue();
        IPageCache pageCache = this.getPageCache();
        // The extend number is cleared first, so switching from an extend config to a built-in
        // type leaves no old number behind.
        pageCache.remove(TYPE_EXTEND_NUMBER);
        if (value == null || value.toString().isEmpty()) {
            pageCache.remove(getSelectedKey(pageCache));
            return;
        }
        String type = value.toString();
        switch (type) {
        case "role":
        case "relation":
        case "person":
        case "plugin":
            pageCache.put(getSelectedKey(pageCache), type);
            break;
        default:
            // For example, "X01" is stored as "extend" with "X01" under "type_extend_number".
            pageCache.put(getSelectedKey(pageCache), "extend");
            pageCache.put(TYPE_EXTEND_NUMBER, type);
            break;
        }
    }
}
