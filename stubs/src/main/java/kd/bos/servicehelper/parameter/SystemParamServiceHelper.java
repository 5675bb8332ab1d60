/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Application parameters, stored as rows of bos_appparameter (appid, orgid, key, value); org 0 holds the shipped values. */
public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject row = load(param.getAppId(), param.getOrgId(), key);
        // a parameter the org has not set has the value the application ships it with (org 0)
        if (row == null && param.getOrgId() != null && param.getOrgId() != 0L) {
            row = load(param.getAppId(), 0L, key);
        }
        return row == null ? null : row.get("value");
    }

    private static DynamicObject load(String appId, Long orgId, String key) {
        return BusinessDataServiceHelper.loadSingle("bos_appparameter", "appid,orgid,key,value",
                new QFilter[] {new QFilter("appid", "=", appId), new QFilter("orgid", "=", orgId),
                        new QFilter("key", "=", key)});
    }
}
