/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.CheckDimObjParam;

/** Permission checks on objects of an entity. */
public interface PermissionService {
    /** The objects the user has no right to (empty if every one is allowed). */
    List<CheckDimObjParam> checkPermissionBatch(long userId, String appId, String entityNumber, String permItemId,
            List<CheckDimObjParam> params);

    /** For each object of the entity that passes the filters, whether the data rules let the user see it. */
    Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNumber, String permItemId,
            QFilter[] filters, Map<String, Object> params);
}
