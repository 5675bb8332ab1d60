/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/** An API service of the platform's web API: called with the request's parameters. */
public interface IBillWebApiPlugin {
    default ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.fail("no custom service");
    }
}
