/*
 * Turns the operations of a bpmn JSON patch into parameters for model change-log rows.
 * getElementPathsByBpmnPatch and getProcessPathsByBpmnPatch pick out, from each operation's dotted
 * "path", the changes of shapes and of the main process. getParamsByPatch then turns one changed
 * property into a parameter map, and mergeBizGroupParams folds the parameters that share a list (a
 * bizGroup) into one row each. Paths are split on dots, and a step written "[key]" names a list
 * element by its key.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;

/**
 * Reads the changes of a bpmn patch (see BpmnDiffUtil) as change log parameters: which element
 * and property changed, from which value to which.
 */
public class ModelModifyLogUtils {

    private static final String SHAPES = "childShapes";
    private static final String PROPERTIES = "properties";
    private static final String MAIN_PROCESS_ID = "node_1";

    private ModelModifyLogUtils() {
    }

    /**
     * The changed shapes: "resourceId" and the "path" inside the shape (empty when the whole shape
     * was added or removed); a removed shape also has "_action_" = "remove".
     */
    public static List<Map<String, String>> getElementPathsByBpmnPatch(JsonNode bpmnPatch, BpmnModel bpmnModel) {
        List<Map<String, String>> result = new ArrayList<>();
        for (JsonNode operation : bpmnPatch) {
            // An operation without a path gives a single empty step, which the size check below
            // skips.
            List<String> steps = Arrays.asList(operation.path("path").asText().split("\\."));
            // Only operations under childShapes whose second step is a key are kept;
            // "childShapes.[task1].properties.name" gives the steps childShapes, [task1],
            // properties and name.
            if (steps.size() < 2 || !SHAPES.equals(steps.get(0)) || !isKeyStep(steps.get(1))) {
                continue;
            }
            // What follows the shape key: "properties.name" in the example, or empty when the
            // operation targets the whole shape.
            String path = String.join(".", steps.subList(2, steps.size()));
            // Changes inside a shape to anything other than its properties, such as
            // "childShapes.[task1].bounds.x", are skipped.
            if (!path.isEmpty() && !PROPERTIES.equals(steps.get(2))) {
                continue;
            }
            Map<String, String> element = new HashMap<>();
            element.put("resourceId", key(steps.get(1)));
            element.put("path", path);
            // Only a whole-shape operation can be marked removed; a removed property gets no
            // action mark.
            if (path.isEmpty() && "remove".equals(operation.path("op").asText())) {
                element.put("_action_", "remove");
            }
            result.add(element);
        }
        return result;
    }

    /**
     * The changed property paths of the main process.
     */
    public static List<String> getProcessPathsByBpmnPatch(JsonNode bpmnPatch, BpmnModel bpmnModel) {
        List<String> result = new ArrayList<>();
        for (JsonNode operation : bpmnPatch) {
            String path = operation.path("path").asText();
            // Only top-level property paths count, such as "properties.name"; shape paths start
            // with childShapes and are left out, and the full path is returned with its prefix.
            if (path.startsWith(PROPERTIES + ".")) {
                result.add(path);
            }
        }
        return result;
    }

    /**
     * The log parameter of one changed property. A change inside an element of a list gets the
     * list's name as its "bizGroup", so the changes of one list are logged as one row.
     */
    public static Map<String, Object> getParamsByPatch(String resourceId, String oldValue, String newValue, String path,
            IModelModifyLog entity, BpmnModel bpmnModel, ModelModifyLogEntityManager manager) {
        Map<String, Object> param = new HashMap<>();
        param.put("flowElementId", resourceId);
        param.put("elementName", getElementName(resourceId, bpmnModel));
        param.put("oldValue", oldValue);
        param.put("newValue", newValue);
        // The leading "properties" step is dropped, so "properties.participant.[p2].value" becomes
        // participant, [p2] and value.
        List<String> steps = new ArrayList<>(Arrays.asList(path.split("\\.")));
        if (!steps.isEmpty() && PROPERTIES.equals(steps.get(0))) {
            steps.remove(0);
        }
        // The loop starts at 1 because a key step needs a list name before it, and the first key
        // found decides; in the example, i = 1 gives bizGroup and propertyName "participant",
        // itemKey "p2" and itemPath "value".
        for (int i = 1; i < steps.size(); i++) {
            if (isKeyStep(steps.get(i))) {
                param.put("bizGroup", steps.get(i - 1));
                param.put("propertyName", steps.get(i - 1));
                param.put("itemKey", key(steps.get(i)));
                param.put("itemPath", String.join(".", steps.subList(i + 1, steps.size())));
                return param;
            }
        }
        // Without a key step, the last step is the property and, when there is more than one step,
        // the first is its group: "properties.basic.name" gives propertyName "name" and groupName
        // "basic".
        if (!steps.isEmpty()) {
            param.put("propertyName", steps.get(steps.size() - 1));
        }
        if (steps.size() > 1) {
            param.put("groupName", steps.get(0));
        }
        return param;
    }

    /**
     * One parameter per group: its old and new values list every changed list element, as
     * "[key].property=value" joined by "; ", in key order.
     */
    public static List<Map<String, Object>> mergeBizGroupParams(Map<String, Set<Map<String, Object>>> bizGroups) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Set<Map<String, Object>> group : bizGroups.values()) {
            Map<String, Object> merged = new HashMap<>();
            // The TreeMaps keep labels in string order, so "[p10]" comes before "[p2]", and a
            // repeated label keeps the value put last.
            Map<String, String> oldValues = new TreeMap<>();
            Map<String, String> newValues = new TreeMap<>();
            for (Map<String, Object> param : group) {
                // These fields are copied from every parameter that has them, so when parameters
                // disagree, the one met last in the set's iteration order wins.
                for (String name : new String[] {"flowElementId", "elementName", "propertyName", "groupName", "revision"}) {
                    if (param.get(name) != null) {
                        merged.put(name, param.get(name));
                    }
                }
                String itemPath = (String) param.get("itemPath");
                // The label of the changed item: itemKey "p2" with itemPath "value" gives
                // "[p2].value", and an empty itemPath gives just "[p2]".
                String label = "[" + param.get("itemKey") + "]" + (itemPath == null || itemPath.isEmpty() ? "" : "." + itemPath);
                if (param.get("oldValue") != null) {
                    oldValues.put(label, String.valueOf(param.get("oldValue")));
                }
                if (param.get("newValue") != null) {
                    newValues.put(label, String.valueOf(param.get("newValue")));
                }
            }
            // For example, the old value is "[p1].value=a" and the new value "[p1].value=b;
            // [p2]=c" when p2 only gained a value; a side with no values is null.
            merged.put("oldValue", join(oldValues));
            merged.put("newValue", join(newValues));
            result.add(merged);
        }
        return result;
    }

    private static String join(Map<String, String> values) {
        if (values.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (text.length() > 0) {
                text.append("; ");
            }
            text.append(value.getKey()).append('=').append(value.getValue());
        }
        return text.toString();
    }

    /**
     * The name the log shows for a changed element; it falls back to resourceId when there is no
     * model, main process, element or name.
     */
    private static String getElementName(String resourceId, BpmnModel bpmnModel) {
        Process process = bpmnModel == null ? null : bpmnModel.getMainProcess();
        if (process == null) {
            return resourceId;
        }
        // The resource id MAIN_PROCESS_ID stands for the main process itself, so its name is read
        // from the process, not from its elements.
        if (MAIN_PROCESS_ID.equals(resourceId)) {
            return process.getName() == null ? resourceId : process.getName();
        }
        FlowElement element = process.getFlowElement(resourceId, true);
        return element == null || element.getName() == null ? resourceId : element.getName();
    }

    /**
     * Matches a step such as "[task1]"; the length check keeps a lone "[" from counting, while
     * "[]" counts and gives an empty key.
     */
    private static boolean isKeyStep(String step) {
        return step.length() > 1 && step.startsWith("[") && step.endsWith("]");
    }

    /**
     * Strips the brackets, so "[task1]" gives "task1"; callers check isKeyStep first.
     */
    private static String key(String step) {
        return step.substring(1, step.length() - 1);
    }
}
