/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Application parameters, stored as rows of bos_appparameter (appid, orgid, key, value). */
public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_appparameter", "appid,orgid,key,value",
                new QFilter[] {new QFilter("appid", "=", param.getAppId()), new QFilter("orgid", "=", param.getOrgId()),
                        new QFilter("key", "=", key)});
        return row == null ? null : row.get("value");
    }
}
