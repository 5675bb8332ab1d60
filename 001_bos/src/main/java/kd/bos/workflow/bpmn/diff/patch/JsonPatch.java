/*
 * Collects patch operations in the order they are added and hands them out through getOperations;
 * each Operation holds, in final fields, an operation name, its path steps and a value.
 */
package kd.bos.workflow.bpmn.diff.patch;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The changes that turn one model JSON into another, in order: each an operation ("add",
 * "remove" or "replace"), the path of the changed value as its steps (field names, "[key]" for
 * an element of a list whose elements carry a unique key, the index for other list elements) and
 * the new value (none for "remove").
 */
public class JsonPatch {

    public static final String ADD = "add";
    public static final String REMOVE = "remove";
    public static final String REPLACE = "replace";

    private final List<Operation> operations = new ArrayList<>();

    public void add(String op, List<String> path, JsonNode value) {
        // The path is copied, so a caller can keep changing one step list while it walks the tree
        // without altering operations already recorded; the value node is stored as given.
        operations.add(new Operation(op, new ArrayList<>(path), value));
    }

    public List<Operation> getOperations() {
        // The live list is returned, so changes a caller makes to it change this patch.
        return operations;
    }

    public static class Operation {
        private final String op;
        private final List<String> path;
        private final JsonNode value;

        Operation(String op, List<String> path, JsonNode value) {
            this.op = op;
            this.path = path;
            this.value = value;
        }

        public String getOp() {
            return op;
        }

        public List<String> getPath() {
            return path;
        }

        public JsonNode getValue() {
            return value;
        }
    }
}
