/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The permission service on stored grants (see PermissionServiceHelper): a grant counts for every
 * organisation, and there are no data rules beyond the filters, so every object they find is seen.
 */
public class PermissionServiceImpl implements PermissionService {
    @Override
    public List<CheckDimObjParam> checkPermissionBatch(long userId, String appId, String entityNumber, String permItemId,
            List<CheckDimObjParam> params) {
        List<CheckDimObjParam> denied = new ArrayList<>();
        for (CheckDimObjParam param : params) {
            String entity = param.getNumber() == null ? entityNumber : param.getNumber();
            if (!PermissionServiceHelper.hasSpecificPerm(userId, appId, entity, permItemId)) {
                denied.add(param);
            }
        }
        return denied;
    }

    @Override
    public Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNumber, String permItemId,
            QFilter[] filters, Map<String, Object> params) {
        Map<Object, Boolean> result = new LinkedHashMap<>();
        for (DynamicObject row : ORM.create().query(entityNumber, "id", filters)) {
            result.put(row.get("id"), Boolean.TRUE);
        }
        return result;
    }
}
