/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Business applications (bos_devportal_bizapp) and the forms they own (bos_formmeta, field
 * bizappid); the stand-in identifies a form by its number.
 */
public class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    /** The id of the application that owns the form, or null. */
    public static String getAppIdByFormNum(String formNumber) {
        DynamicObject form = ORM.create().queryOne("bos_formmeta", "bizappid", new QFilter[] {new QFilter("number", "=", formNumber)});
        return form == null || form.get("bizappid") == null ? null : form.getString("bizappid");
    }

    /** The application that owns the form, or null. */
    public static DynamicObject getBizAppByFormID(String formId) {
        String appId = getAppIdByFormNum(formId);
        if (appId == null) {
            return null;
        }
        DynamicObject[] apps = ORM.create().load("bos_devportal_bizapp", new QFilter[] {new QFilter("id", "=", appId)}, null, 1);
        return apps.length == 0 ? null : apps[0];
    }
}
