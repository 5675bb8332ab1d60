/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** A user's saved settings: bos_usersetting (user, key, setting). */
public class UserConfigServiceHelper {
    private UserConfigServiceHelper() {
    }

    /** The user's setting under the key, or null. */
    public static String getSetting(long userId, String key) {
        DynamicObject row = ORM.create().queryOne("bos_usersetting", "setting",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("key", "=", key)});
        return row == null ? null : row.getString("setting");
    }
}
