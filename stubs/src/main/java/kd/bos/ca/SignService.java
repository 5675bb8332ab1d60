/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.ca;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Bill signing: the clear text of a bill is the SHA-256 digest of its field values; a signed
 * bill has a row of bos_signature (entity, billid, digest, signtext), and each signing is logged.
 */
public class SignService {
    private SignService() {
    }

    /** The clear text (digest) of each bill, by its key. */
    public static Map<Object, Object> computeDigests(String entityNumber, DynamicObjectCollection bills) {
        Map<Object, Object> digests = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            digests.put(bill.getPkValue(), digest(bill));
        }
        return digests;
    }

    public static String digest(DynamicObject bill) {
        TreeMap<String, String> values = new TreeMap<>();
        bill.getDataEntityType().getProperties().forEach(p -> values.put(p.getName(), String.valueOf(bill.get(p.getName()))));
        return DigestUtils.sha256Hex(values.toString());
    }

    /** Stores the signatures (by bill key) with the clear texts they sign. */
    public static void saveSignMessage(String entityNumber, Map<Object, Object> signTexts, Map<Object, Object> clearTexts) {
        ORM orm = ORM.create();
        for (Map.Entry<Object, Object> e : signTexts.entrySet()) {
            String billId = String.valueOf(e.getKey());
            orm.delete("bos_signature", new QFilter[] {new QFilter("entity", "=", entityNumber), new QFilter("billid", "=", billId)});
            DynamicObject row = orm.newDynamicObject("bos_signature");
            row.set("entity", entityNumber);
            row.set("billid", billId);
            row.set("digest", String.valueOf(clearTexts.get(e.getKey())));
            row.set("signtext", String.valueOf(e.getValue()));
            orm.save(new DynamicObject[] {row});
        }
    }

    /** Logs who signed which bills when: a row of bos_signlog (entity, billid, user, signtime) per bill. */
    public static void writeLog(String entityNumber, Map<Object, Object> signTexts, Map<Object, Object> clearTexts) {
        ORM orm = ORM.create();
        for (Object billId : signTexts.keySet()) {
            DynamicObject row = orm.newDynamicObject("bos_signlog");
            row.set("entity", entityNumber);
            row.set("billid", String.valueOf(billId));
            row.set("user", RequestContext.get().getCurrUserId());
            row.set("signtime", new Date());
            orm.save(new DynamicObject[] {row});
        }
    }
}
