/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Organisations of the entity bos_org; the stand-in keeps one organisation set for every function. */
public class OrgServiceHelper {
    private OrgServiceHelper() {
    }

    /** The organisation's id, number and name, or null if there is none with that id. */
    public static Map<String, Object> getOrgLongProperty(String orgFun, Long orgId) {
        DynamicObject org = ORM.create().queryOne("bos_org", "id,number,name", new QFilter[] {new QFilter("id", "=", orgId)});
        if (org == null) {
            return null;
        }
        Map<String, Object> ret = new HashMap<>();
        ret.put("id", org.get("id"));
        ret.put("number", org.get("number"));
        ret.put("name", org.get("name"));
        return ret;
    }
}
