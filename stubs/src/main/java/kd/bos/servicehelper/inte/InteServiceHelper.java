/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** A user's language (bos_user.lang, else the default) and display formats. */
public class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static EnabledLang getUserLang(long userId) {
        DynamicObject user = ORM.create().queryOne("bos_user", "*", new QFilter[] {new QFilter("id", "=", userId)});
        if (user != null && user.getDataEntityType().getProperty("lang") != null && user.getString("lang") != null) {
            return new EnabledLang(user.getString("lang"));
        }
        return new EnabledLang(Lang.defaultLang().toString());
    }

    public static FormatObject getUserFormat(Long userId) {
        return FormatFactory.getFormat(userId);
    }
}
