/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.login.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The common parameters of an account: bos_commonparam (account, number, setting); "true" and
 * "false" become booleans.
 */
public class ParametersUtils {
    private ParametersUtils() {
    }

    public static Map<String, Object> getCommonParameters(Account account) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (DynamicObject row : ORM.create().query("bos_commonparam", "number,setting",
                new QFilter[] {new QFilter("account", "=", account.getAccountId())})) {
            String value = row.getString("setting");
            boolean flag = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
            params.put(row.getString("number"), flag ? (Object) Boolean.valueOf(value) : value);
        }
        return params;
    }
}
