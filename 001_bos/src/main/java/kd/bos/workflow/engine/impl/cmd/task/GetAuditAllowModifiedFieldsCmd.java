/*
 * Lists the fields an approver may edit at a running task's node, read from the sensitive-field
 * JSON of its UserTask. The JSON is parsed into a list of maps. Each map that passes the type
 * filter becomes a string map with fieldkey, fieldname and entrylocation. Any missing piece
 * returns an empty list: a null task id, an unknown task, no model, a node that is not a UserTask,
 * or empty field data.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SensitiveField;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The fields the approver of the task may change, as the task's node lists them (its sensitive
 * fields: fieldkey, fieldname, entrylocation). A type names where the fields lie: an entry's key
 * gives that entry's fields, "head" the fields of the bill head; no type gives all.
 */
public class GetAuditAllowModifiedFieldsCmd implements Command<List<Map<String, String>>> {

    /**
     * The type value that selects the fields without an entrylocation.
     */
    private static final String HEAD = "head";

    private final Long taskId;
    private final String type;

    public GetAuditAllowModifiedFieldsCmd(Long taskId, String type) {
        this.taskId = taskId;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, String>> execute(CommandContext commandContext) {
        List<Map<String, String>> result = new ArrayList<>();
        // A null id is checked before the query, so no lookup runs for it.
        TaskEntity task = taskId == null ? null : commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            return result;
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
                task.getProcessInstanceId());
        FlowElement element = bpmnModel == null ? null : bpmnModel.getFlowElement(task.getTaskDefinitionKey());
        SensitiveField sensitiveField = element instanceof UserTask ? ((UserTask) element).getSensitiveField() : null;
        if (sensitiveField == null || WfUtils.isEmpty(sensitiveField.getSensitiveFieldData())) {
            return result;
        }
        List<Map<String, Object>> fields = SerializationUtils.fromJsonString(sensitiveField.getSensitiveFieldData(),
                List.class);
        for (Map<String, Object> field : fields) {
            // The entrylocation may be absent or not a string. It is turned into text so that the
            // comparison with type works on strings, and null stays null to mark a head field.
            String entry = field.get("entrylocation") == null ? null : String.valueOf(field.get("entrylocation"));
            // Example: with type "head", a field with no entrylocation passes; with type "e1",
            // only fields whose entrylocation is "e1" pass; an empty or null type keeps every
            // field.
            boolean wanted = WfUtils.isEmpty(type) || (HEAD.equals(type) ? WfUtils.isEmpty(entry) : type.equals(entry));
            if (!wanted) {
                continue;
            }
            Map<String, String> item = new HashMap<>(4);
            item.put("fieldkey", (String) field.get("fieldkey"));
            Object name = field.get("fieldname");
            // A fieldname held as a map of languages, or a null one, is stored as its JSON text,
            // and any other value is stored through String.valueOf.
            item.put("fieldname", name instanceof Map || name == null ? SerializationUtils.toJsonString(name)
                    : String.valueOf(name));
            item.put("entrylocation", entry);
            result.add(item);
        }
        return result;
    }
}
