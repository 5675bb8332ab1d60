/*
 * Shared helpers for the workflow validators. Builders turn a key map that describes an element
 * into errors or info records, and factory methods create typed data items. Collectors walk
 * participants, conditions and listeners into a data list, and collatValidationDatas sorts that
 * list by type so each data validator reads only its own list. The only state kept is the compiled
 * pattern; every method works on the lists and maps it is given.
 */
package kd.bos.workflow.validation.validator.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationDataTypeConstant;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;

/** Builds validation errors, infos and data items, and sorts collected data by kind. */
public class ValidatorUtil {

    /**
     * Captures the node id between "proc." and the first "AuditNumber" after it. \w limits ids to
     * letters, digits and underscores, so in "proc.UT_1AuditNumber == 'agree'" the group is
     * "UT_1", while an id containing a hyphen does not match.
     */
    private static final Pattern AUDIT_NUMBER = Pattern.compile("proc\\.(\\w+?)AuditNumber");

    /** An error about the object the key map describes (its name, type, kind and info). */
    public static ValidationError getValidationError(Map<String, Object> keyMap) {
        // Each field is read through text, so a null key map or a missing key leaves the field
        // null, and a non-string value is stored by its toString.
        ValidationError error = new ValidationError();
        error.setInfo(text(keyMap, "info"));
        error.setDefaultDescription(text(keyMap, "defaultDescription"));
        error.setTitle(text(keyMap, "title"));
        error.setSecondTitle(text(keyMap, "secondTitle"));
        error.setObjName(text(keyMap, "objName"));
        error.setObjType(text(keyMap, "objType"));
        error.setInfoType(text(keyMap, "infoType"));
        return error;
    }

    /** Adds an error of the element the key map describes, with this text. */
    public static void addError(List<ValidationError> errors, Map<String, Object> keyMap, String info) {
        // Only the info is replaced by the given text; title, object name, type and info type stay
        // as the key map gives them.
        ValidationError error = getValidationError(keyMap);
        error.setInfo(info);
        errors.add(error);
    }

    /**
     * Copies the same seven fields from an info record, so an error raised by a data validator
     * points back to the element described when the data item was built.
     */
    public static ValidationError getValidationError(ValidationInfo info) {
        ValidationError error = new ValidationError();
        error.setInfo(info.getInfo());
        error.setDefaultDescription(info.getDefaultDescription());
        error.setTitle(info.getTitle());
        error.setSecondTitle(info.getSecondTitle());
        error.setObjName(info.getObjName());
        error.setObjType(info.getObjType());
        error.setInfoType(info.getInfoType());
        return error;
    }

    /**
     * True when an entry is more than a warning (an error or a system error).
     */
    public static boolean hasErrorInfo(List<ValidationError> validationErrors) {
        // Any entry whose info type is not the warning constant counts, including one with a null
        // info type. The first such entry ends the scan, and an empty list gives false.
        for (ValidationError error : validationErrors) {
            if (!ValidatorConstants.INFO_TYPE_W.equals(error.getInfoType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same copy as getValidationError(keyMap), but into an info record that travels with a
     * data item.
     */
    public static ValidationInfo buildValidationInfo(Map<String, Object> keyMap) {
        ValidationInfo info = new ValidationInfo();
        info.setInfo(text(keyMap, "info"));
        info.setDefaultDescription(text(keyMap, "defaultDescription"));
        info.setTitle(text(keyMap, "title"));
        info.setSecondTitle(text(keyMap, "secondTitle"));
        info.setObjName(text(keyMap, "objName"));
        info.setObjType(text(keyMap, "objType"));
        info.setInfoType(text(keyMap, "infoType"));
        return info;
    }

    /** The two texts joined; a missing one counts as empty. */
    public static String strConcat(String first, String second) {
        // For example, strConcat(null, "x") gives "x" and strConcat(null, null) gives an empty
        // string, so callers can append to an info the key map left unset.
        return (first == null ? "" : first) + (second == null ? "" : second);
    }

    public static ValidationData getValidationDataByBill(String type, String billNumber, ValidationInfo info) {
        ValidationData data = data(type, info);
        data.setBillNumber(billNumber);
        return data;
    }

    public static ValidationData getValidationDataByBillOperation(String type, String billNumber, String operation,
            ValidationInfo info) {
        ValidationData data = data(type, info);
        data.setBillNumber(billNumber);
        data.setBillOperation(operation);
        return data;
    }

    public static ValidationData getValidationDataByBillSummary(String type, String billSummary, ValidationInfo info) {
        ValidationData data = data(type, info);
        data.setBillSummary(billSummary);
        return data;
    }

    public static ValidationData getValidationDataByCondRule(String type, ValidationInfo info) {
        return data(type, info);
    }

    public static ValidationData getValidationDataByExtItf(String billNumber, String extItf, ValidationInfo info) {
        ValidationData data = data(ValidationDataTypeConstant.EXTITF, info);
        data.setBillNumber(billNumber);
        data.setExtItf(extItf);
        return data;
    }

    public static ValidationData getValidationDataByOrg(String type, String org, ValidationInfo info) {
        ValidationData data = data(type, info);
        data.setOrg(org);
        return data;
    }

    public static ValidationData getValidationDataByUser(String type, String userId, ValidationInfo info) {
        ValidationData data = data(type, info);
        data.setUserId(userId);
        return data;
    }

    /** The collected data sorted into the collator's lists by kind; unknown kinds go to the default list. */
    public static ValidationDataCollator collatValidationDatas(List<ValidationData> validationDatas) {
        // Every list is created before the null check, so a caller can read any list of the
        // result, even for null input, without checking for null.
        ValidationDataCollator collator = new ValidationDataCollator();
        collator.setBills(new ArrayList<>());
        collator.setOperations(new ArrayList<>());
        collator.setExtItfs(new ArrayList<>());
        collator.setSummarys(new ArrayList<>());
        collator.setRoles(new ArrayList<>());
        collator.setUserIds(new ArrayList<>());
        collator.setKs(new ArrayList<>());
        collator.setOrgs(new ArrayList<>());
        collator.setRules(new ArrayList<>());
        collator.setBillCallActivity(new ArrayList<>());
        collator.setBillField(new ArrayList<>());
        collator.setDefaultValidationData(new ArrayList<>());
        if (validationDatas == null) {
            return collator;
        }
        // Items keep their input order within each list. An item with a null or unknown type goes
        // to the default list rather than being dropped.
        for (ValidationData data : validationDatas) {
            listOf(collator, data.getType()).add(data);
        }
        return collator;
    }

    /**
     * For each target reached by more than one of the node's outgoing flows, a message naming
     * those flows; empty when every flow leads elsewhere.
     */
    public static List<String> getSameSequneceFlowInfo(FlowNode node) {
        // The LinkedHashMap keeps targets in the order of their first flow, so messages come out
        // in a stable order. Flows with no target ref are grouped under the null key. The outgoing
        // list must not be null.
        Map<String, List<SequenceFlow>> byTarget = new LinkedHashMap<>();
        for (SequenceFlow flow : node.getOutgoingFlows()) {
            byTarget.computeIfAbsent(flow.getTargetRef(), k -> new ArrayList<>()).add(flow);
        }
        List<String> infos = new ArrayList<>();
        for (List<SequenceFlow> flows : byTarget.values()) {
            // For example, flows F1 to A, F2 to B and F3 to A give one message listing "F1,F3"; B,
            // with a single flow, gives none.
            if (flows.size() > 1) {
                List<String> numbers = new ArrayList<>(flows.size());
                for (SequenceFlow flow : flows) {
                    numbers.add(flow.getNumber());
                }
                infos.add(String.format(ResManager.loadKDString("连线(%s)的目标节点相同", "ValidatorUtil_0",
                        "bos-wf-engine", new Object[0]), String.join(",", numbers)));
            }
        }
        return infos;
    }

    /**
     * Whether the outgoing flows are set wrong: a node that does not fork leaves by one flow only,
     * so with several flows each of them but the default flow needs a condition.
     */
    public static boolean hasIllegalSequenceFlowOrNot(Boolean fork, List<SequenceFlow> outgoingFlows) {
        // A null fork counts as not forking, and zero or one outgoing flow is never illegal.
        if (Boolean.TRUE.equals(fork) || outgoingFlows == null || outgoingFlows.size() < 2) {
            return false;
        }
        for (SequenceFlow flow : outgoingFlows) {
            // For example, with three flows where one is the default, one has an available
            // condition and one has none, the result is true at the third. The default flow never
            // needs a condition.
            if (!flow.isDefaultFlow() && !ConditionUtil.isConditionAvailable(flow.getConditionalRule())) {
                return true;
            }
        }
        return false;
    }

    /** The ids of the process's nodes a decision option may reject to. */
    public static Set<String> getCanRejectTaskInfos(kd.bos.workflow.bpmn.model.Process process) {
        Set<String> ids = new HashSet<>();
        if (process == null) {
            return ids;
        }
        for (FlowElement element : process.getFlowElementList()) {
            if (BpmnModelUtil.isRejectTarget(element)) {
                ids.add(element.getId());
            }
        }
        return ids;
    }

    /**
     * The plugins of the listeners that are external interfaces, as interface data on the
     * listener's bill (the given bill when the listener names none).
     */
    public static void collectValidationDatasFromActivitiListener(List<ActivitiListener> listeners,
            List<ValidationData> validationDatas, String entityNumber, Map<String, Object> keyMap) {
        if (listeners == null) {
            return;
        }
        for (ActivitiListener listener : listeners) {
            String implementation = listener.getImplementation();
            if (ExternalInterfaceUtil.isValidValue(implementation)) {
                // The listener's own bill wins; the given bill is used only when the listener's
                // bill is empty.
                String billNumber = WfUtils.isNotEmpty(listener.getBillNumber()) ? listener.getBillNumber()
                        : entityNumber;
                // Each item gets a new info built from the key map, so no two items share one info
                // object.
                validationDatas.add(getValidationDataByExtItf(billNumber, implementation,
                        buildValidationInfo(keyMap)));
            }
        }
    }

    /**
     * The data a condition's rows name: roles (kept as role data) and the decision options of
     * audit nodes ("proc.<node id>AuditNumber"), which must exist on that node. The bill is the
     * one given, else the key map's "entityNumber".
     */
    public static void collectValidationDatasFromConditionRules(kd.bos.workflow.bpmn.model.Process process,
            List<ConditionalEntity> conditionRules, List<ValidationData> validationDatas, Map<String, Object> keyMap,
            String entityNumber) {
        if (conditionRules == null) {
            return;
        }
        // The bill is resolved once per call. A non-null argument wins, even an empty one, and the
        // key map is read only when the argument is null.
        String billNumber = entityNumber != null ? entityNumber : text(keyMap, "entityNumber");
        for (ConditionalEntity rule : conditionRules) {
            String paramNumber = rule.getParamnumber();
            String value = rule.getValue();
            // Rows whose operation is "BXWF" or whose parameter contains "mc_wfRole" are role
            // rows. Each value in the row's JSON becomes its own role item; for example,
            // [{"value":"12"},{"value":"15"}] gives role numbers "12" and "15". Rows that match
            // neither branch add nothing.
            if ("BXWF".equals(rule.getOperation()) || (paramNumber != null && paramNumber.contains("mc_wfRole"))) {
                for (String roleId : valuesOf(value)) {
                    ValidationData data = data(ValidationDataTypeConstant.ROLE, buildValidationInfo(keyMap));
                    data.setBillNumber(billNumber);
                    data.setRoleNumber(roleId);
                    validationDatas.add(data);
                }
            } else if (paramNumber != null && paramNumber.startsWith("proc.") && paramNumber.endsWith("AuditNumber")
                    && WfUtils.isNotEmpty(value) && process != null) {
                // Strips the fixed prefix and suffix: "proc.UT1AuditNumber" has length 19, so
                // substring(5, 8) gives "UT1".
                String nodeId = paramNumber.substring("proc.".length(), paramNumber.length() - "AuditNumber".length());
                FlowElement node = process.getFlowElement(nodeId);
                // A missing node and a node without the option are both reported; the value must
                // equal an option number exactly.
                if (!hasDecisionOption(node, value)) {
                    ValidationInfo info = buildValidationInfo(keyMap);
                    // The message names the node by its name when the node is found, else by the
                    // raw id, and is appended to the key map's info.
                    info.setInfo(strConcat(info.getInfo(), String.format(ResManager.loadKDString(
                            "节点(%1$s)的决策项(%2$s)不存在", "ValidatorUtil_1", "bos-wf-engine", new Object[0]),
                            node == null ? nodeId : node.getName(), value)));
                    // The problem goes into the data list as a rule item rather than into an error
                    // list, so it ends up in the collator's rule list.
                    validationDatas.add(getValidationDataByCondRule(ValidationDataTypeConstant.CONDRULE, info));
                }
            }
        }
    }

    /**
     * The data participant rows name: the roles they take people from, and the data of their
     * conditions. The bill is the one given, else the key map's "entityNumber".
     */
    public static void collectValidationDatasFromParticipant(kd.bos.workflow.bpmn.model.Process process,
            List<ParticipantModelEntityImpl> participants, List<ValidationData> validationDatas,
            Map<String, Object> keyMap, String entityNumber) {
        if (participants == null) {
            return;
        }
        // Same bill resolution as for condition rules; the resolved bill is passed down so nested
        // condition rows use it too.
        String billNumber = entityNumber != null ? entityNumber : text(keyMap, "entityNumber");
        for (ParticipantModelEntityImpl participant : participants) {
            // A role id of 0 is treated like no role and adds no data. The row's show value is
            // appended to the info so that the message names the participant.
            if (participant.getRoleId() != null && participant.getRoleId() != 0L) {
                ValidationInfo info = buildValidationInfo(keyMap);
                info.setInfo(strConcat(info.getInfo(), participant.getShowValue()));
                ValidationData data = data(ValidationDataTypeConstant.ROLE, info);
                data.setBillNumber(billNumber);
                data.setRoleNumber(String.valueOf(participant.getRoleId()));
                validationDatas.add(data);
            }
            if (participant.getCondrule() != null) {
                collectValidationDatasFromConditionRules(process, participant.getCondrule().getEntryentity(),
                        validationDatas, keyMap, billNumber);
            }
        }
    }

    /**
     * The numbers of the expression extensions a display setting names (comma separated) that do
     * not exist, comma separated; empty when the setting is off or all exist.
     */
    public static String checkoutExpressionExt(boolean displaySetting, String displayInfo) {
        if (!displaySetting || WfUtils.isEmpty(displayInfo)) {
            return "";
        }
        List<String> missing = new ArrayList<>();
        // For example, "a, b,,c" checks "a", "b" and "c" after trimming and skipping the blank
        // entry; if only "b" is missing, the result is "b". Each number costs one existence query,
        // and a repeated number is queried and listed again.
        for (String number : displayInfo.split(",")) {
            String trimmed = number.trim();
            if (!trimmed.isEmpty() && !QueryServiceHelper.exists(EntityNumberConstant.EXPRESSIONEXT,
                    new QFilter[] {new QFilter("number", QCP.equals, trimmed)})) {
                missing.add(trimmed);
            }
        }
        return String.join(",", missing);
    }

    /**
     * The decisions an automatic audit condition reads ("proc.<node id>AuditNumber") must belong
     * to nodes of the process; each unknown node is reported.
     */
    public static void validateAfterAuditFromConditionRules(kd.bos.workflow.bpmn.model.Process process,
            String expression, List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        if (WfUtils.isEmpty(expression) || process == null) {
            return;
        }
        Matcher matcher = AUDIT_NUMBER.matcher(expression);
        // Every occurrence is checked, so a node id repeated in the expression is reported once
        // per occurrence. Only the node's existence is checked here, not its decision options.
        while (matcher.find()) {
            String nodeId = matcher.group(1);
            if (process.getFlowElement(nodeId) == null) {
                ValidationInfo info = buildValidationInfo(keyMap);
                info.setInfo(strConcat(info.getInfo(), String.format(ResManager.loadKDString("节点(%s)不存在",
                        "ValidatorUtil_2", "bos-wf-engine", new Object[0]), nodeId)));
                validationDatas.add(getValidationDataByCondRule(ValidationDataTypeConstant.CONDRULE, info));
            }
        }
    }

    private static boolean hasDecisionOption(FlowElement node, String number) {
        // Gives false for a missing node or a node without options. Numbers are compared with
        // equals, so case and spacing must match; callers pass a non-empty number.
        if (node == null || node.getDecisionOptions() == null) {
            return false;
        }
        for (DecisionOption option : node.getDecisionOptions()) {
            if (number.equals(option.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** The "value" fields of a JSON array of objects, e.g. [{"value":"12"}]; other text gives none. */
    private static List<String> valuesOf(String json) {
        List<String> values = new ArrayList<>();
        // Empty input, and text that fastjson rejects with a JSONException, both give an empty
        // list.
        if (WfUtils.isEmpty(json)) {
            return values;
        }
        Object parsed;
        try {
            parsed = JSON.parse(json);
        } catch (JSONException e) {
            return values;
        }
        // A top-level object or scalar gives no values. Inside an array, non-object items and
        // objects without a "value" are skipped, and values are kept by their toString, so a
        // number 12 becomes "12".
        if (parsed instanceof JSONArray) {
            JSONArray array = (JSONArray) parsed;
            for (int i = 0; i < array.size(); i++) {
                Object item = array.get(i);
                if (item instanceof JSONObject && ((JSONObject) item).get("value") != null) {
                    values.add(((JSONObject) item).get("value").toString());
                }
            }
        }
        return values;
    }

    private static List<ValidationData> listOf(ValidationDataCollator collator, String type) {
        // A switch on a null string throws NullPointerException, so a null type is sent to the
        // default list first.
        if (type == null) {
            return collator.getDefaultValidationData();
        }
        switch (type) {
            case ValidationDataTypeConstant.BILL:
                return collator.getBills();
            case ValidationDataTypeConstant.BILLOPERATION:
                return collator.getOperations();
            case ValidationDataTypeConstant.EXTITF:
                return collator.getExtItfs();
            case ValidationDataTypeConstant.BIllSUMMARY:
                return collator.getSummarys();
            case ValidationDataTypeConstant.ROLE:
                return collator.getRoles();
            case ValidationDataTypeConstant.USER:
                return collator.getUserIds();
            case ValidationDataTypeConstant.KS:
                return collator.getKs();
            case ValidationDataTypeConstant.ORG:
                return collator.getOrgs();
            case ValidationDataTypeConstant.CONDRULE:
                return collator.getRules();
            case ValidationDataTypeConstant.BILLCALLACTIVITY:
                return collator.getBillCallActivity();
            case ValidationDataTypeConstant.BILLFIELD:
                return collator.getBillField();
            default:
                return collator.getDefaultValidationData();
        }
    }

    private static ValidationData data(String type, ValidationInfo info) {
        // Shared by all the data builders: only type and info are set, and the other fields stay
        // unset until the caller fills them.
        ValidationData data = new ValidationData();
        data.setType(type);
        data.setValidationInfo(info);
        return data;
    }

    private static String text(Map<String, Object> keyMap, String key) {
        // A null key map is allowed and reads as if every key were missing.
        Object value = keyMap == null ? null : keyMap.get(key);
        return value == null ? null : value.toString();
    }
}
