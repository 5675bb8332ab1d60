/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.ca;

import kd.bos.ca.SignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Bill signatures (see SignService): the signature holds while the bill's digest is the one signed.
 */
public class SignServiceHelper {
    private SignServiceHelper() {
    }

    /** The check of the bill's signature, or null if the bill was never signed. */
    public static VerifySignInfo verifySignById(String entityNumber, String billId) {
        DynamicObject sign = ORM.create().queryOne("bos_signature", "digest",
                new QFilter[] {new QFilter("entity", "=", entityNumber), new QFilter("billid", "=", billId)});
        if (sign == null) {
            return null;
        }
        DynamicObject[] bills = ORM.create().load(entityNumber, new QFilter[] {new QFilter("id", "=", billId)}, null, 1);
        if (bills.length == 0) {
            return new VerifySignInfo(false, "The signed bill " + billId + " no longer exists");
        }
        boolean same = SignService.digest(bills[0]).equals(sign.getString("digest"));
        return new VerifySignInfo(same, same ? null : "The bill was changed after it was signed");
    }
}
