/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.org;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Organisations of bos_org; the tree is the one of OrgUnitServiceHelper. */
public class OrgServiceHelper {
    private static final String ORG = "bos_org";

    private OrgServiceHelper() {
    }

    /** All superiors of the organisation, nearest first. */
    public static List<Long> getSuperiorOrgs(long orgId) {
        return OrgUnitServiceHelper.getAllSuperiorOrgs(null, orgId);
    }

    /** The organisation's fields (name as plain text), or null if there is no such organisation. */
    public static Map<String, Object> getOrgLongProperty(String orgFunction, long orgId) {
        DynamicObject org = ORM.create().queryOne(ORG, "*", new QFilter[] {new QFilter("id", "=", orgId)});
        if (org == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        org.getDataEntityType().getProperties().forEach(p -> map.put(p.getName(), org.get(p.getName())));
        map.put("name", org.getString("name"));
        return map;
    }

    /**
     * The control unit of the organisation: itself or its nearest superior marked "iscu", else the
     * top of its tree.
     */
    public static long getCuByOrgId(long orgId) {
        long current = orgId;
        for (Long superior : getSuperiorOrgs(orgId)) {
            if (isCu(current)) {
                return current;
            }
            current = superior;
        }
        return current;
    }

    private static boolean isCu(long orgId) {
        DynamicObject org = ORM.create().queryOne(ORG, "*", new QFilter[] {new QFilter("id", "=", orgId)});
        return org != null && org.getDataEntityType().getProperty("iscu") != null && org.getBoolean("iscu");
    }
}
