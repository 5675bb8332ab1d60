/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.plugin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormMetadataCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;

/** What the mobile forms of an entity show. */
public class MobileFormUtils {
    private MobileFormUtils() {
    }

    /** The summary forms of an entity (its registered forms named "entity_mob..."): number to caption. */
    public static Map<String, String> getBillSummarys(String entityNumber) {
        Map<String, String> summaries = new LinkedHashMap<>();
        for (String number : FormMetadataCache.getFormNumbers()) {
            if (number.startsWith(entityNumber + "_mob")) {
                summaries.put(number, FormMetadataCache.getFormConfig(number).getCaption().getLocaleValue());
            }
        }
        return summaries;
    }

    /** The fields of an entity a mobile form shows: key to name. */
    public static Map<String, String> getItems(String entityNumber) {
        Map<String, String> items = new LinkedHashMap<>();
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityNumber, MetaCategory.Entity);
        if (metadata != null) {
            for (EntityItem<?> item : metadata.getItems()) {
                if (item instanceof Field) {
                    items.put(item.getKey(), item.getName().getLocaleValue());
                }
            }
        }
        return items;
    }
}
