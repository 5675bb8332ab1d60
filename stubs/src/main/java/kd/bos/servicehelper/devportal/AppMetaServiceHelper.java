/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.metadata.devportal.AppElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Development portal data of this environment. */
public class AppMetaServiceHelper {
    private AppMetaServiceHelper() {
    }

    /** The developer (ISV) code of this environment: the system property bos.developer. */
    public static String getDeveloperInfo() {
        return System.getProperty("bos.developer", "");
    }

    /**
     * The metadata of the application (bos_devportal_bizapp: dbroute; without a route of
     * its own an application uses the base route "sys"), or null if there is no such application.
     */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withExtension) {
        DynamicObject app = ORM.create().queryOne("bos_devportal_bizapp", "*", new QFilter[] {new QFilter("id", "=", appId)});
        if (app == null) {
            return null;
        }
        boolean hasRoute = app.getDataEntityType().getProperty("dbroute") != null && app.getString("dbroute") != null;
        return new AppMetadata(appId, new AppElement(hasRoute ? app.getString("dbroute") : DBRoute.base.getRouteKey()));
    }
}
