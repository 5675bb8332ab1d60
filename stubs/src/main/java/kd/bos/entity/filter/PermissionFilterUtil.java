/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Filters that keep a user to the base data of the organisations the user works in: base data
 * with a creating organisation (createorg) is seen in the current user's departments.
 */
public class PermissionFilterUtil {
    private PermissionFilterUtil() {
    }

    /** The filter on the referenced base data, or null if its entity has no organisation. */
    public static QFilter getOrgFilter(BasedataProp prop) {
        if (prop.getBaseEntityId() == null
                || EntityMetadataCache.getDataEntityType(prop.getBaseEntityId()).findProperty("createorg") == null) {
            return null;
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject job : ORM.create().query("bos_userposition", "dpt",
                new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId())})) {
            orgs.add(job.getLong("dpt"));
        }
        return new QFilter("createorg", "in", orgs);
    }
}
