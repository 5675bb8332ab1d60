/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
    /** The main org of a user (bos_user.mainorgid), or null when the user or its org is unknown. */
    public static Long getUserMainOrgId(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null || user.get("mainorgid") == null) {
            return null;
        }
        return user.getLong("mainorgid");
    }
}
