/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The organisation tree stored in the entity bos_org (id, parent): the stand-in keeps one tree
 * for every view and function.
 */
public class OrgUnitServiceHelper {
    private static final String ORG = "bos_org";

    private OrgUnitServiceHelper() {
    }

    /** The organisation without a superior (the smallest id if there are several), 0 if none. */
    public static long getRootOrgId() {
        DynamicObjectCollection roots = ORM.create().query(ORG, "id",
                new QFilter[] {new QFilter("parent", "is null").or(new QFilter("parent", "=", 0L))}, "id", 1);
        return roots.isEmpty() ? 0L : roots.get(0).getLong("id");
    }

    private static long parentOf(long orgId) {
        DynamicObject org = ORM.create().queryOne(ORG, "parent", new QFilter[] {new QFilter("id", "=", orgId)});
        return org == null ? 0L : org.getLong("parent");
    }

    /** The direct superior of the organisation (empty for the root). */
    public static List<Long> getSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> result = new ArrayList<>();
        long parent = parentOf(orgId);
        if (parent != 0L) {
            result.add(parent);
        }
        return result;
    }

    /** All superiors of the organisation, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String orgFunction, long orgId) {
        List<Long> result = new ArrayList<>();
        long parent = parentOf(orgId);
        while (parent != 0L && !result.contains(parent)) {
            result.add(parent);
            parent = parentOf(parent);
        }
        return result;
    }

    /** All organisations below the given ones (and the given ones too with includeSelf). */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject child : ORM.create().query(ORG, "id", new QFilter[] {new QFilter("parent", "in", level)})) {
                if (result.add(child.getLong("id"))) {
                    next.add(child.getLong("id"));
                }
            }
            level = next;
        }
        return new ArrayList<>(result);
    }

    /**
     * The organisation functions (bos_org_biz: number, name), each as a map of its number to its
     * name.
     */
    public static List<Map<String, String>> getOrgBizList() {
        List<Map<String, String>> result = new ArrayList<>();
        for (DynamicObject biz : ORM.create().query("bos_org_biz", "number,name", null)) {
            Map<String, String> item = new HashMap<>();
            item.put(biz.getString("number"), biz.getString("name"));
            result.add(item);
        }
        return result;
    }
}
