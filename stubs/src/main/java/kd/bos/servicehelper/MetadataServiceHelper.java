/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

/** Entity types by number (the same as the metadata cache); an entity without a table is unknown. */
public class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        if (ORM.columns(ORM.tableOf(entityNumber)).isEmpty()) {
            throw new KDBizException("entity not found: " + entityNumber);
        }
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
