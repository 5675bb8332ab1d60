/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Business applications as stored in bos_devportal_bizapp (number, bizcloud). */
public class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The application with the id, or null. */
    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = ORM.create().queryOne("bos_devportal_bizapp", "id,number,bizcloud", new QFilter[] {new QFilter("id", "=", appId)});
        return app == null ? null : new AppInfo(app.getString("id"), app.getString("number"), app.getString("bizcloud"));
    }
}
