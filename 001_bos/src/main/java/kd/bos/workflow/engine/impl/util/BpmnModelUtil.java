package kd.bos.workflow.engine.impl.util;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;

/**
 * Helpers on process models: node types given by their type names, the keys of a node's texts in
 * the multi-language data, and properties of a model's JSON reached by a dotted path
 * ("properties.startItems").
 */
public class BpmnModelUtil {

    private static final String USERTASK = "UserTask";
    private static final String AUDITTASK = "AuditTask";
    private static final String YUNZHIJIATASK = "YunzhijiaTask";
    private static final String SSCAPPROVE = "SSCApprove";
    private static final String SSCIMAGEUPLOAD = "SSCImageUpload";
    private static final String SSCIMAGEUPLOADNEW = "SSCImageUploadNew";

    private BpmnModelUtil() {
    }

    /**
     * Whether the type is a task handled by people: a plain user task, an audit task, a
     * Yunzhijia task or one of the shared-service approval and image-upload tasks.
     */
    public static boolean instanceofUserTask(String type) {
        return instanceofUserTaskExcludeSSCApprove(type) || SSCAPPROVE.equals(type);
    }

    public static boolean instanceofUserTaskExcludeSSCApprove(String type) {
        return USERTASK.equals(type) || AUDITTASK.equals(type) || YUNZHIJIATASK.equals(type)
                || instanceofSSCImageUpload(type);
    }

    public static boolean instanceofUserTaskOnly(String type) {
        return USERTASK.equals(type);
    }

    public static boolean instanceofAuditTask(String type) {
        return AUDITTASK.equals(type);
    }

    public static boolean instanceofYunzhijiaTask(String type) {
        return YUNZHIJIATASK.equals(type);
    }

    public static boolean instanceofSSCApprover(String type) {
        return SSCAPPROVE.equals(type);
    }

    public static boolean instanceofSSCImageUpload(String type) {
        return SSCIMAGEUPLOAD.equals(type) || SSCIMAGEUPLOADNEW.equals(type);
    }

    public static boolean instanceofAutoTask(String type) {
        return "AutoTask".equals(type);
    }

    public static boolean instanceofBillTask(String type) {
        return "BillTask".equals(type);
    }

    public static boolean instanceofNotifyTask(String type) {
        return "NotifyTask".equals(type);
    }

    /**
     * Whether the model element type (a class name of the process model, "ExclusiveGateway") is
     * the given type or one of its subtypes ("Gateway"); false for an unknown name.
     */
    public static boolean isInstanceof(String type, String superType) {
        String modelPackage = AuditTask.class.getPackage().getName() + ".";
        try {
            return Class.forName(modelPackage + superType).isAssignableFrom(Class.forName(modelPackage + type));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The audit type ("approve", "reject", ...) of the task's decision with that number, or null.
     */
    public static String getDecisionType(AuditTask auditTask, String decisionNumber) {
        if (auditTask.getDecisionOptions() != null) {
            for (DecisionOption decision : auditTask.getDecisionOptions()) {
                if (decision.getNumber() != null && decision.getNumber().equals(decisionNumber)) {
                    return decision.getAuditType();
                }
            }
        }
        return null;
    }

    public static boolean instanceofSequenceFlow(String type) {
        return "SequenceFlow".equals(type);
    }

    public static String getActivityNameMultiKey(String activityId) {
        return activityId + ".name";
    }

    public static String getDecisionNameMultiKey(String activityId, String decisionId) {
        return String.format("%s.decisionoptions.[%s].name", activityId, decisionId);
    }

    /**
     * The value at the dotted path, or null when a step of the path is missing.
     */
    public static Object getProperty(Map<String, Object> json, String path) {
        String[] steps = path.split("\\.");
        Map<String, Object> parent = getParent(json, steps, false);
        return parent == null ? null : parent.get(steps[steps.length - 1]);
    }

    public static boolean hasProperty(Map<String, Object> json, String path) {
        String[] steps = path.split("\\.");
        Map<String, Object> parent = getParent(json, steps, false);
        return parent != null && parent.containsKey(steps[steps.length - 1]);
    }

    /**
     * Sets the value at the dotted path, creating the objects on the way that are missing.
     */
    public static void setProperty(Map<String, Object> json, String path, Object value) {
        String[] steps = path.split("\\.");
        getParent(json, steps, true).put(steps[steps.length - 1], value);
    }

    public static void deleteProperty(Map<String, Object> json, String path) {
        String[] steps = path.split("\\.");
        Map<String, Object> parent = getParent(json, steps, false);
        if (parent != null) {
            parent.remove(steps[steps.length - 1]);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getParent(Map<String, Object> json, String[] steps, boolean create) {
        Map<String, Object> current = json;
        for (int i = 0; i < steps.length - 1 && current != null; i++) {
            Object next = current.get(steps[i]);
            if (next == null && create) {
                next = new JSONObject();
                current.put(steps[i], next);
            }
            current = next instanceof Map ? (Map<String, Object>) next : null;
        }
        return current;
    }
}
