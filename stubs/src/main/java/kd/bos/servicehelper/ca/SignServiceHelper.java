/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.ca;

import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Bill signatures: a row of bos_signature (entity, billid, digest) holds the SHA-256 digest of the
 * bill's field values when it was signed; the signature holds while the bill is unchanged.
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
        TreeMap<String, String> values = new TreeMap<>();
        bills[0].getDataEntityType().getProperties().forEach(p -> values.put(p.getName(), String.valueOf(bills[0].get(p.getName()))));
        boolean same = DigestUtils.sha256Hex(values.toString()).equals(sign.getString("digest"));
        return new VerifySignInfo(same, same ? null : "The bill was changed after it was signed");
    }
}
