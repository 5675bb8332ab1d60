/*
 * Detects, during an approve operation, whether the approver changed any sensitive field
 * configured on the task's UserTask node. The field list comes from the node's sensitive-field
 * JSON. The bill being saved is compared with the copy reloaded by its primary key, and each value
 * is turned into text by text or entryText before the comparison. Changed fields are gathered as
 * maps with their old and new values, and a per-language change log and a change key are set on
 * the returned SensitiveFieldInfo. Any other operation, missing input or missing configuration
 * returns an empty SensitiveFieldInfo.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SensitiveField;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;

/**
 * Which sensitive fields of the task's node an approval changes: the bill as the approver holds it
 * against the bill as stored. The node lists its sensitive fields (fieldkey, fieldname and, for a
 * field of an entry, entrylocation); a field of an entry compares row by row.
 */
public class GetSensitiveFieldInfoCmd implements Command<SensitiveFieldInfo> {

    /**
     * Only this operation key triggers the comparison.
     */
    private static final String APPROVE = "approve";

    private final String entityNumber;
    private final DynamicObject dataEntity;
    private final String operationKey;
    private final Long taskId;

    public GetSensitiveFieldInfoCmd(String entityNumber, DynamicObject dataEntity, String operationKey, Long taskId) {
        this.entityNumber = entityNumber;
        this.dataEntity = dataEntity;
        this.operationKey = operationKey;
        this.taskId = taskId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SensitiveFieldInfo execute(CommandContext commandContext) {
        SensitiveFieldInfo info = new SensitiveFieldInfo();
        // These checks come before any query, so other operations cost no database access.
        if (!APPROVE.equals(operationKey) || dataEntity == null || dataEntity.getPkValue() == null
                || taskId == null) {
            return info;
        }
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            return info;
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
                task.getProcessInstanceId());
        FlowElement element = bpmnModel == null ? null : bpmnModel.getFlowElement(task.getTaskDefinitionKey());
        SensitiveField sensitiveField = element instanceof UserTask ? ((UserTask) element).getSensitiveField() : null;
        if (sensitiveField == null || WfUtils.isEmpty(sensitiveField.getSensitiveFieldData())) {
            return info;
        }
        // The primary key as text is the business key, used both to reload the stored bill and to
        // build the change key.
        String businessKey = String.valueOf(dataEntity.getPkValue());
        // If the stored bill cannot be found there is nothing to compare against, so no change is
        // reported.
        DynamicObject stored = WfUtils.findBusinessObject(businessKey, entityNumber);
        if (stored == null) {
            return info;
        }
        List<Map<String, Object>> fields = SerializationUtils.fromJsonString(sensitiveField.getSensitiveFieldData(),
                List.class);
        List<Map<String, Object>> changes = new ArrayList<>();
        for (Map<String, Object> field : fields) {
            String fieldKey = (String) field.get("fieldkey");
            // The entrylocation is cast to String, so the JSON must hold it as text or null.
            String entry = (String) field.get("entrylocation");
            String before;
            String now;
            // A head field compares its values directly. An entry field joins that column of every
            // row into one string, so a row added, removed or reordered also counts as a change.
            if (WfUtils.isEmpty(entry)) {
                before = text(stored.get(fieldKey));
                now = text(dataEntity.get(fieldKey));
            } else {
                before = entryText(stored.getDynamicObjectCollection(entry), fieldKey);
                now = entryText(dataEntity.getDynamicObjectCollection(entry), fieldKey);
            }
            // The comparison is on the text form. Decimals 1.50 and 1.5 count as equal, and so do
            // two objects with the same primary key.
            if (!before.equals(now)) {
                Map<String, Object> change = new HashMap<>(4);
                change.put("fieldkey", fieldKey);
                change.put("fieldname", field.get("fieldname"));
                change.put("oldvalue", before);
                change.put("newvalue", now);
                changes.add(change);
            }
        }
        // With no change, the info keeps its defaults and no params are set.
        if (!changes.isEmpty()) {
            info.setIsSensitiveChange(true);
            info.setSensitiveChangeMsg(changes);
            info.setSensitiveChangeLog(changeLog(changes));
            Map<String, Object> params = new HashMap<>(1);
            // The change key is built from the business key and the node key.
            params.put("changkey", SensitiveFieldUtil.buildSensitiveFieldKey(businessKey, task.getTaskDefinitionKey()));
            info.setParams(params);
        }
        return info;
    }

    /** "name: before -> now" for every change, joined by "; ", in each language. */
    @SuppressWarnings("unchecked")
    private ILocaleString changeLog(List<Map<String, Object>> changes) {
        ILocaleString log = new LocaleString();
        // One log item is written per supported language, keyed by the language name.
        for (Lang lang : WfUtils.getSupportLangs()) {
            StringBuilder text = new StringBuilder();
            for (Map<String, Object> change : changes) {
                Object name = change.get("fieldname");
                // A per-language name is used only when fieldname is a map. A plain string name,
                // or a language missing from the map, falls back to the field key.
                String localName = name instanceof Map ? (String) ((Map<String, Object>) name).get(lang.name()) : null;
                if (text.length() > 0) {
                    text.append("; ");
                }
                // Example: an amount changed from 100 to 120 and a remark changed from empty to ok
                // give "Amount: 100 -> 120; Remark:  -> ok".
                text.append(localName == null ? change.get("fieldkey") : localName).append(": ")
                        .append(change.get("oldvalue")).append(" -> ").append(change.get("newvalue"));
            }
            log.setItem(lang.name(), text.toString());
        }
        return log;
    }

    /**
     * Rows are joined by commas in collection order, each value normalized by text. A null
     * collection gives the empty string, the same as an empty collection.
     */
    private static String entryText(Collection<DynamicObject> rows, String fieldKey) {
        StringBuilder text = new StringBuilder();
        if (rows != null) {
            for (DynamicObject row : rows) {
                text.append(text.length() > 0 ? "," : "").append(text(row.get(fieldKey)));
            }
        }
        return text.toString();
    }

    /**
     * Normalizes a value to the text used for comparison. Null becomes the empty string, so a
     * missing value equals an empty one.
     */
    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof ILocaleString) {
            // For a multilingual value, only the current locale's text is compared.
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null ? "" : text;
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            // An object with an fbasedataid property compares by the value held there, normalized
            // in turn. Any other object compares by its primary key, or by the empty string when
            // it has none.
            if (obj.getDynamicObjectType().getProperties().containsKey("fbasedataid")) {
                return text(obj.get("fbasedataid"));
            }
            return obj.getPkValue() == null ? "" : String.valueOf(obj.getPkValue());
        }
        // A collection is joined with commas, each item normalized in turn.
        if (value instanceof Collection) {
            StringBuilder text = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                text.append(text.length() > 0 ? "," : "").append(text(item));
            }
            return text.toString();
        }
        if (value instanceof java.math.BigDecimal) {
            // Trailing zeros are dropped so that scale does not matter: 12.500 gives 12.5 and
            // 100.00 gives 100, and toPlainString keeps it from becoming 1E+2.
            return ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }
}
