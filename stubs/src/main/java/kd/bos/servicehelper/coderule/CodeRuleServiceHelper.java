/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Numbers by code rule: a rule of bos_coderule (entity, prefix, serial) gives the prefix and the
 * last serial number; the next number is the prefix and the next serial in six digits.
 */
public class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    /** The next number for a new object of the entity, or null if the entity has no code rule. */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject[] rules = ORM.create().load("bos_coderule", new QFilter[] {new QFilter("entity", "=", entityNumber)}, null, 1);
        if (rules.length == 0) {
            return null;
        }
        DynamicObject rule = rules[0];
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        ORM.create().save(new DynamicObject[] {rule});
        String prefix = rule.getString("prefix");
        return (prefix == null ? "" : prefix) + String.format("%06d", serial);
    }
}
