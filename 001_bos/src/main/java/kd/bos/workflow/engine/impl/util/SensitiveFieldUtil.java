package kd.bos.workflow.engine.impl.util;

/**
 * Helpers of the sensitive field changes of bills in approval.
 */
public class SensitiveFieldUtil {

    private SensitiveFieldUtil() {
    }

    /**
     * The process variable that carries the sensitive field change info of the bill at the node.
     * Lower case, as the approval page lowers the node id and the engine does not.
     */
    public static String buildSensitiveFieldKey(String businessKey, String activityId) {
        return String.format("sensitivefieldinfo_%s_%s", businessKey, activityId).toLowerCase();
    }
}
