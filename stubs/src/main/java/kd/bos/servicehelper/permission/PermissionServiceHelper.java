/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.permission;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Permission checks on stored data: an administrator (bos_user.isadmin = '1') may do everything,
 * any other user what a row of perm_userperm (user, entity, permitem) grants.
 */
public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** Whether the user is an administrator of the platform (bos_user.isadmin = '1'). */
    public static boolean isAdminUser(long userId) {
        return ORM.create().exists("bos_user", new QFilter[] {new QFilter("id", "=", userId), new QFilter("isadmin", "=", "1")});
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        ORM orm = ORM.create();
        if (orm.exists("bos_user", new QFilter[] {new QFilter("id", "=", userId), new QFilter("isadmin", "=", "1")})) {
            return true;
        }
        return orm.exists("perm_userperm", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)});
    }

    /** Whether the user has the permission item on the entity. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return hasSpecificPerm(userId, appId, entityNum, permItemId);
    }
}
