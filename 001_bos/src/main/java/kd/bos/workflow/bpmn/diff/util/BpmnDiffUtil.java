/*
 * Computes and applies key-addressed patches between two model JSON trees. getJsonDiffPatch parses
 * both texts and runs the recursive diff. The diff walks the trees side by side, keeping one
 * shared path list, and records remove, add and replace operations in a JsonPatch. getBpmnPatch
 * then renders those operations with dotted paths. applyPatch follows such a path through a deep
 * copy, resolving each "[key]" step against the list's unique-key field. fixArrayElementId gives
 * every object element a distinct key, because the diff matches a list's elements by key only when
 * all of them have one.
 */
package kd.bos.workflow.bpmn.diff.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.bpmn.diff.patch.JsonPatch;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * Differences between two model JSONs. A bpmn patch is an array of operations
 * {"op", "path", "value"} whose path is dotted: field names, and "[key]" for an element of a
 * list whose elements carry a unique key (shapes and outgoing flows by "resourceId", other lists
 * by "id"), e.g. "childShapes.[UserTask1].properties.decisionOptions.[a1].name". Lists whose
 * elements carry no key are replaced as a whole.
 */
public class BpmnDiffUtil {

    /**
     * One mapper serves every parse and write here; it is never reconfigured, so sharing it
     * between threads is fine.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private BpmnDiffUtil() {
    }

    /**
     * The field that tells the elements of the named list apart.
     */
    public static String getListElementUniqueKey(String listName) {
        // Example: "childShapes" → "resourceId", "decisionOptions" → "id". A null name also gives
        // "id", since equals on a literal doesn't throw.
        if ("childShapes".equals(listName) || "outgoing".equals(listName)) {
            return "resourceId";
        }
        return "id";
    }

    /**
     * A new unique key for an element added to the named list (the form fixArrayElementId gives).
     */
    public static String getListElementId(String listName) {
        // Each call gives a fresh string id from DBServiceHelper, whatever the list.
        return DBServiceHelper.genStringId();
    }

    /**
     * Flags a list element of a process scheme's model as changed by the scheme itself
     * ("independent": true), apart from the process it was taken from.
     */
    public static void markAsIndependent(Map<String, Object> element) {
        element.put("independent", Boolean.TRUE);
    }

    public static JsonPatch getJsonDiffPatch(String source, String target) {
        try {
            JsonPatch patch = new JsonPatch();
            // The diff starts with an empty path and no field name. A parse failure surfaces as a
            // WFException carrying the parser's message.
            diff(patch, new ArrayList<>(), null, readTree(source), readTree(target));
            return patch;
        } catch (IOException e) {
            throw new WFException(e, WFErrorCode.jsonPatchToBpmnPatchError(), e.getMessage());
        }
    }

    public static JsonNode getBpmnPatch(JsonPatch patch) {
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonPatch.Operation operation : patch.getOperations()) {
            ObjectNode node = result.addObject();
            node.put("op", operation.getOp());
            // Steps are joined back with dots, e.g. [childShapes, [UserTask1], properties, name] →
            // "childShapes.[UserTask1].properties.name". A remove has no value, so its "value"
            // field is left out.
            node.put("path", String.join(".", operation.getPath()));
            if (operation.getValue() != null) {
                node.set("value", operation.getValue());
            }
        }
        return result;
    }

    /**
     * A copy of the source with the bpmn patch (its JSON text) applied; an operation whose parent
     * is no longer in the source is left out.
     */
    public static JsonNode applyPatch(JsonNode source, String patch) throws IOException {
        // The source is copied first, so the caller's tree is not changed. Operations apply in
        // array order, each to the result of the ones before.
        JsonNode target = source.deepCopy();
        for (JsonNode operation : readTree(patch)) {
            List<String> path = Arrays.asList(operation.path("path").asText().split("\\."));
            JsonNode parent = target;
            String parentName = null;
            // Every step but the last is followed. parentName keeps the step that led to the
            // current node, which names the list when that node is an array. For
            // "childShapes.[T1].properties.name": root → childShapes array (parentName
            // "childShapes") → the element whose resourceId is T1 → properties. "name" is then set
            // on properties. A step that finds nothing makes parent null and ends the walk.
            for (int i = 0; i < path.size() - 1 && parent != null; i++) {
                JsonNode next = child(parent, parentName, path.get(i));
                parentName = path.get(i);
                parent = next;
            }
            // A parent that can't be found skips the operation instead of failing.
            if (parent != null) {
                apply(parent, parentName, path.get(path.size() - 1), operation.path("op").asText(), operation.get("value"));
            }
        }
        return target;
    }

    /**
     * Gives each object element of a list its unique key ("id", or "resourceId" for shapes) where
     * it has none or shares it with an earlier element, so that older graphs can be diffed by key.
     */
    public static String fixArrayElementId(String json) {
        try {
            JsonNode root = readTree(json);
            fixArrayElementId(null, root);
            return MAPPER.writeValueAsString(root);
        } catch (IOException e) {
            throw new WFException(e, WFErrorCode.fixArrayElementIdError(), e.getMessage());
        }
    }

    private static void fixArrayElementId(String name, JsonNode node) {
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                fixArrayElementId(field.getKey(), field.getValue());
            }
        } else if (node.isArray()) {
            // The root is in no named field, so a top-level list is keyed by "id". Example: in
            // "childShapes" [{resourceId:"a"},{resourceId:"a"},{}], the second and third elements
            // get new ids. keys collects the kept values, so only later duplicates are renamed.
            String key = name == null ? "id" : getListElementUniqueKey(name);
            List<String> keys = new ArrayList<>();
            for (JsonNode element : node) {
                if (element.isObject()) {
                    String value = element.path(key).asText("");
                    if (value.isEmpty() || keys.contains(value)) {
                        value = getListElementId(name);
                        ((ObjectNode) element).put(key, value);
                    }
                    keys.add(value);
                }
                // Each element is recursed with no name, so its object fields pass their own names
                // down; a shape's "outgoing" list is therefore keyed by resourceId. Non-object
                // elements are recursed but never keyed.
                fixArrayElementId(null, element);
            }
        }
    }

    private static JsonNode readTree(String json) throws IOException {
        // Null or empty text reads as an empty object. Diffing against no model therefore yields
        // one add per top-level field of the other model.
        return json == null || json.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(json);
    }

    private static void diff(JsonPatch patch, List<String> path, String name, JsonNode source, JsonNode target) {
        // Equal subtrees produce nothing; this deep check is what keeps unchanged shapes out of
        // the patch.
        if (source.equals(target)) {
            return;
        }
        if (source.isObject() && target.isObject()) {
            // A source field missing from the target is removed. A shared field is diffed under
            // its own name, which picks the key for a list below it. A target-only field is added.
            // Example: {a:1,b:2} against {a:1,c:3} gives remove "b", then add "c".
            Iterator<Map.Entry<String, JsonNode>> fields = source.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                // path is one shared stack: each step is pushed before recording or recursing and
                // popped afterwards, so the path is back to its entry state on return.
                path.add(field.getKey());
                if (target.has(field.getKey())) {
                    diff(patch, path, field.getKey(), field.getValue(), target.get(field.getKey()));
                } else {
                    patch.add(JsonPatch.REMOVE, path, null);
                }
                path.remove(path.size() - 1);
            }
            fields = target.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (!source.has(field.getKey())) {
                    path.add(field.getKey());
                    patch.add(JsonPatch.ADD, path, field.getValue());
                    path.remove(path.size() - 1);
                }
            }
            return;
        }
        // The key depends on the field the list sits in; it stays null for the root or for a list
        // that is itself an element of a list.
        String key = name == null ? null : getListElementUniqueKey(name);
        // Elements are matched by key only when both lists are fully keyed. Each element is then
        // compared with its key partner, not with the element at the same position, so reordering
        // alone produces no operation.
        if (source.isArray() && target.isArray() && isKeyed(source, key) && isKeyed(target, key)) {
            Map<String, JsonNode> sourceElements = byKey(source, key);
            // The maps keep list order, so removes come in source order and adds in target order.
            Map<String, JsonNode> targetElements = byKey(target, key);
            for (Map.Entry<String, JsonNode> element : sourceElements.entrySet()) {
                path.add("[" + element.getKey() + "]");
                JsonNode other = targetElements.get(element.getKey());
                if (other == null) {
                    patch.add(JsonPatch.REMOVE, path, null);
                } else {
                    diff(patch, path, null, element.getValue(), other);
                }
                path.remove(path.size() - 1);
            }
            for (Map.Entry<String, JsonNode> element : targetElements.entrySet()) {
                if (!sourceElements.containsKey(element.getKey())) {
                    path.add("[" + element.getKey() + "]");
                    patch.add(JsonPatch.ADD, path, element.getValue());
                    path.remove(path.size() - 1);
                }
            }
            return;
        }
        // Anything else is replaced whole: differing scalars, a change of node type, or a list
        // where some element lacks a non-empty key.
        patch.add(JsonPatch.REPLACE, path, target);
    }

    private static boolean isKeyed(JsonNode list, String key) {
        for (JsonNode element : list) {
            if (!element.isObject() || element.path(key).asText("").isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, JsonNode> byKey(JsonNode list, String key) {
        Map<String, JsonNode> elements = new LinkedHashMap<>();
        for (JsonNode element : list) {
            elements.put(element.path(key).asText(), element);
        }
        return elements;
    }

    private static JsonNode child(JsonNode parent, String parentName, String step) {
        if (parent.isArray()) {
            int index = indexOf((ArrayNode) parent, parentName, step);
            // An unknown key gives null, which ends the walk in applyPatch; ArrayNode.get also
            // gives null for an index out of range.
            return index < 0 ? null : parent.get(index);
        }
        return parent.get(step);
    }

    private static int indexOf(ArrayNode list, String listName, String step) {
        // A "[key]" step matches the list's unique-key field, and the first element with that
        // value wins. Example: "[a1]" in "decisionOptions" looks for id "a1". Any other step must
        // be a number, since parseInt throws otherwise.
        if (step.startsWith("[") && step.endsWith("]")) {
            String key = getListElementUniqueKey(listName);
            String value = step.substring(1, step.length() - 1);
            for (int i = 0; i < list.size(); i++) {
                if (value.equals(list.get(i).path(key).asText())) {
                    return i;
                }
            }
            return -1;
        }
        return Integer.parseInt(step);
    }

    private static void apply(JsonNode parent, String parentName, String step, String op, JsonNode value) {
        // On an object, add and replace both set the field, and remove drops it.
        if (parent.isObject()) {
            if (JsonPatch.REMOVE.equals(op)) {
                ((ObjectNode) parent).remove(step);
            } else {
                ((ObjectNode) parent).set(step, value);
            }
            return;
        }
        // A scalar parent can't take the change, so the operation is dropped.
        if (!parent.isArray()) {
            return;
        }
        ArrayNode list = (ArrayNode) parent;
        int index = indexOf(list, parentName, step);
        // In a list, remove acts only on an element that exists. Add and replace overwrite the
        // element with that key or index, and append only when none matches, so replaying an add
        // doesn't duplicate an element.
        if (JsonPatch.REMOVE.equals(op)) {
            if (index >= 0) {
                list.remove(index);
            }
        } else if (index >= 0) {
            list.set(index, value);
        } else {
            list.add(value);
        }
    }
}
