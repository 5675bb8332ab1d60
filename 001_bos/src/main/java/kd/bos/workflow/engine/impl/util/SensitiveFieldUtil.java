/*
 * Builds the variable key under which a task keeps the sensitive-field changes of one node of one
 * bill.
 */
package kd.bos.workflow.engine.impl.util;

/**
 * Sensitive-field changes travel among a task's variables under a key made from the bill and the
 * node, so that each node of each bill has its own.
 */
public class SensitiveFieldUtil {

    private SensitiveFieldUtil() {
    }

    /** E.g. ("1001", "audit1") gives "sensitivefield_1001_audit1". */
    public static String buildSensitiveFieldKey(String businessKey, String activityId) {
        // A null argument appears as "null" in the key.
        return String.format("sensitivefield_%s_%s", businessKey, activityId);
    }

    private static final String PREFIX = "sensitiveFieldInfo";

}
