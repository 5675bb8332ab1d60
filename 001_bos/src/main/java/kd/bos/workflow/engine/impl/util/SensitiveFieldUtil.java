package kd.bos.workflow.engine.impl.util;

/** Keys of the sensitive-field changes of a bill at a node, kept among the variables of a handling. */
public class SensitiveFieldUtil {

    private static final String PREFIX = "sensitiveFieldInfo";

    private SensitiveFieldUtil() {
    }

    /** The key of the sensitive-field changes of the bill at the node, such as "sensitiveFieldInfo_1001_AuditTask1". */
    public static String buildSensitiveFieldKey(String businessKey, String activityId) {
        return String.format("%s_%s_%s", PREFIX, businessKey, activityId);
    }
}
