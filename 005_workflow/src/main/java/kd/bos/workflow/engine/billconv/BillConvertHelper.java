/*
 * Lists the bill conversion rules from one source entity to one target entity, as a map from rule
 * id to localized name.
 */
package kd.bos.workflow.engine.billconv;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the bill conversion rules kept by the platform (entity botp_convertrule: id, name,
 * sourceentitynumber, targetentitynumber).
 */
public class BillConvertHelper {

    private static final String CONVERT_RULE = "botp_convertrule";

    private BillConvertHelper() {
    }

    /**
     * The rules that convert bills of the source entity into bills of the target entity, rule id
     * to rule name, in the order of their ids.
     */
    public static Map<String, LocaleString> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        QFilter[] filters = new QFilter[] {new QFilter("sourceentitynumber", "=", sourceEntityNumber),
            new QFilter("targetentitynumber", "=", targetEntityNumber)};
        // A LinkedHashMap keeps the id order that the load was sorted by.
        Map<String, LocaleString> rules = new LinkedHashMap<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load(CONVERT_RULE, "id,name", filters, "id")) {
            // The name is copied into a new LocaleString, so the map does not hold the loaded
            // object's own value; a rule without a name gets an empty one.
            LocaleString name = new LocaleString();
            ILocaleString ruleName = rule.getLocaleString("name");
            if (ruleName != null) {
                name.putAll(ruleName);
            }
            // Ids are used as text keys, so a numeric id 123 becomes "123".
            rules.put(String.valueOf(rule.get("id")), name);
        }
        return rules;
    }
}
