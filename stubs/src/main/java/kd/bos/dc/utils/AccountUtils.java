/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Data center accounts (bos_account: number, name); an unknown id is an account without a name. */
public class AccountUtils {
    private AccountUtils() {
    }

    public static Account getAccountById(String accountId) {
        DynamicObject row = ORM.create().queryOne("bos_account", "name", new QFilter[] {new QFilter("number", "=", accountId)});
        return new Account(accountId, row == null ? null : row.getString("name"));
    }
}
