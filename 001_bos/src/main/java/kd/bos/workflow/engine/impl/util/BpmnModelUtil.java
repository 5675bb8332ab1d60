/*
 * Static helpers over process models in two forms: the typed BpmnModel and FlowElement objects,
 * and the raw model JSON as nested maps and lists. Type checks compare element type names with
 * fixed strings or load the model class by name; graph helpers walk sequence flows; path helpers
 * split a dotted path and step through maps, creating missing objects only when setting.
 * Multi-language texts come from the process definition's resource, a language-to-JSON map whose
 * data object maps keys built here to texts. Scheme selection evaluates conditional rules through
 * the command context, and publish or import locks go through the batch-setting mutex.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.batchsetting.MutexResult;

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
    /** Whether model or resource data holds nothing. */
    public static boolean isEmptyResource(String data) {
        // Whitespace-only text counts as empty, so the JSON-reading methods below return null for
        // it instead of trying to parse it.
        return data == null || data.trim().isEmpty();
    }

    public static boolean instanceofUserTask(String type) {
        // Only SSCApprove is added here; the ExcludeSSCApprove check already covers user, audit,
        // Yunzhijia and both image-upload types.
        return instanceofUserTaskExcludeSSCApprove(type) || SSCAPPROVE.equals(type);
    }

    public static boolean instanceofUserTaskExcludeSSCApprove(String type) {
        return USERTASK.equals(type) || AUDITTASK.equals(type) || YUNZHIJIATASK.equals(type)
                || instanceofSSCImageUpload(type);
    }

    public static boolean instanceofUserTaskOnly(String type) {
        // Unlike instanceofUserTask, the audit, Yunzhijia and shared-service types give false
        // here.
        return USERTASK.equals(type);
    }

    /** Whether the type is an approval node: an audit task or a joint audit (YunzhijiaTask, an audit task of its own). */
    public static boolean instanceofAuditTask(String type) {
        return AUDITTASK.equals(type) || YUNZHIJIATASK.equals(type);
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
        // Both names are taken as simple class names in the package of AuditTask; a qualified name
        // or a class from another package is not found and gives false, while a type equal to the
        // super type gives true, since a class is assignable from itself.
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
                // The number is null-checked first so equals runs on a non-null value; a null
                // decisionNumber thus matches nothing, and if numbers repeat the first matching
                // option wins.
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
        // E.g. activity "n1" gives "n1.name".
        return activityId + ".name";
    }

    /**
     * The multi-language key of a property of the process itself, whose node is "node_1".
     */
    public static String getProcessPropertyMultiKey(String property) {
        return "node_1." + property;
    }

    public static String getDecisionNameMultiKey(String activityId, String decisionId) {
        // E.g. activity "n1" and decision "d1" give "n1.decisionoptions.[d1].name".
        return String.format("%s.decisionoptions.[%s].name", activityId, decisionId);
    }

    /** Key of a node message's text in the process's multi-language data: outmsg when leaving, inmsg when entering. */
    public static String getMessageContextMultiKey(String activityId, String messageId, boolean isOutMsg) {
        // E.g. activity "n1", message "m1" and an outgoing message give "n1.outmsg.[m1].content".
        return String.format("%s.%s.[%s].content", activityId, isOutMsg ? "outmsg" : "inmsg", messageId);
    }

    public static String getMessageTitleMultiKey(String activityId, String messageId, boolean isOutMsg) {
        // Same key shape as the content key, ending in notifysubject instead.
        return String.format("%s.%s.[%s].notifysubject", activityId, isOutMsg ? "outmsg" : "inmsg", messageId);
    }

    /**
     * The value at the dotted path, or null when a step of the path is missing.
     */
    public static Object getProperty(Map<String, Object> json, String path) {
        // The split is on literal dots; e.g. "a.b.c" reads key c from the map found at a.b, and a
        // path without dots reads one key from the root.
        String[] steps = path.split("\\.");
        Map<String, Object> parent = getParent(json, steps, false);
        // Null covers both a missing key and a key stored with null; hasProperty tells them apart.
        return parent == null ? null : parent.get(steps[steps.length - 1]);
    }

    /**
     * The value at the dotted path with JSON text (an object or an array written as text) read
     * into its object.
     */
    public static Object getSimplePropertyValue(Map<String, Object> json, String path) {
        Object value = getProperty(json, path);
        if (value instanceof String) {
            String text = ((String) value).trim();
            // Only text that opens with a brace or bracket after trimming is parsed; other strings
            // come back unchanged, and an exception from the parser on malformed text is not
            // caught here.
            if (text.startsWith("{") || text.startsWith("[")) {
                return com.alibaba.fastjson.JSON.parse(text);
            }
        }
        return value;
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
        // Every step before the last must be missing or hold a map: with a string stored at "a",
        // the path "a.b" makes getParent return null and this put throws NullPointerException.
        getParent(json, steps, true).put(steps[steps.length - 1], value);
    }

    public static void deleteProperty(Map<String, Object> json, String path) {
        String[] steps = path.split("\\.");
        Map<String, Object> parent = getParent(json, steps, false);
        // Nothing happens when a step on the way is missing or is not a map.
        if (parent != null) {
            parent.remove(steps[steps.length - 1]);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getParent(Map<String, Object> json, String[] steps, boolean create) {
        Map<String, Object> current = json;
        // Stops one step short so the caller handles the last key itself; current turning null
        // ends the walk early.
        for (int i = 0; i < steps.length - 1 && current != null; i++) {
            Object next = current.get(steps[i]);
            if (next == null && create) {
                // Created objects are fastjson JSONObjects, which are Maps, so the instanceof
                // check below keeps walking into them.
                next = new JSONObject();
                current.put(steps[i], next);
            }
            // A step holding a list, string or number ends the walk with null, even when create is
            // set.
            current = next instanceof Map ? (Map<String, Object>) next : null;
        }
        return current;
    }

    private static Class<?> modelClass(String type) throws ClassNotFoundException {
        return Class.forName(FlowElement.class.getPackage().getName() + "." + type);
    }

    public static boolean isManualHandled(String executionType) {
        // Case is ignored: "BYHAND" and "byhand" both count as manual.
        return "byHand".equalsIgnoreCase(executionType);
    }

    /** Whether the node is entered straight from a start event. */
    public static boolean isFirstNodeByModel(FlowNode node) {
        if (node == null || node.getIncomingFlows() == null) {
            return false;
        }
        for (SequenceFlow flow : node.getIncomingFlows()) {
            // Only the direct source of each incoming flow is checked, so a node reached through a
            // gateway after the start event gives false.
            if (flow.getSourceFlowElement() instanceof StartEvent) {
                return true;
            }
        }
        return false;
    }

    /** The first user task reached from the process's start event along its sequence flows. */
    public static UserTask getFirstUserTask(Process process) {
        if (process == null || process.getInitialFlowElement() == null) {
            return null;
        }
        // Breadth-first from the initial element, so the user task reached over the fewest flows
        // is returned, ties going to flow order; the seen set keeps loops in the graph from being
        // walked forever.
        Deque<FlowElement> todo = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        todo.add(process.getInitialFlowElement());
        while (!todo.isEmpty()) {
            FlowElement element = todo.poll();
            if (element instanceof UserTask) {
                return (UserTask) element;
            }
            if (element instanceof FlowNode && ((FlowNode) element).getOutgoingFlows() != null) {
                for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
                    // A flow may hold only its target id, so the target is looked up in the
                    // process when the object is not linked.
                    FlowElement target = flow.getTargetFlowElement() != null ? flow.getTargetFlowElement()
                            : process.getFlowElement(flow.getTargetRef());
                    // Set.add returns false for an id already queued, so each target enters the
                    // queue at most once.
                    if (target != null && seen.add(target.getId())) {
                        todo.add(target);
                    }
                }
            }
        }
        return null;
    }

    /** The nodes of the main process from which a path leads to the node. */
    public static List<FlowElement> getPreviousNodes(BpmnModel model, String nodeId) {
        List<FlowElement> nodes = new ArrayList<>();
        // Order and scope of the previous nodes come from BpmnModel.getPreviousNodeIds; ids with
        // no element in the model are dropped rather than returned as null.
        for (String id : model.getPreviousNodeIds(nodeId)) {
            FlowElement element = model.getFlowElement(id);
            if (element != null) {
                nodes.add(element);
            }
        }
        return nodes;
    }

    /** The nodes of the main process of the model JSON from which a path leads to the node. */
    public static List<FlowElement> getPreviousNodes(String modelJson, String nodeId) {
        // Parses the JSON into a model on every call, so repeated lookups gain from keeping a
        // BpmnModel and using the other overload.
        return getPreviousNodes(ProcessDefinitionUtil.getBpmnModel(modelJson), nodeId);
    }

    /**
     * The nodes before the node that a rejection can send the process back to: the earlier
     * activities that are not call activities, wait or notify nodes.
     */
    public static List<FlowElement> getRejectNodes(BpmnModel model, String nodeId) {
        List<FlowElement> nodes = new ArrayList<>();
        for (FlowElement element : getPreviousNodes(model, nodeId)) {
            // The filter keeps the order of getPreviousNodes.
            if (isRejectTarget(element)) {
                nodes.add(element);
            }
        }
        return nodes;
    }

    /** Whether a rejection can go back to the element: an activity but no call activity, wait or notify node. */
    public static boolean isRejectTarget(FlowElement element) {
        // Anything that is not an Activity, null included, gives false, since instanceof is false
        // for null.
        return element instanceof Activity && !(element instanceof CallActivity) && !(element instanceof WaitTask)
                && !(element instanceof NotifyTask);
    }

    /** The number of the node's default decision option, or null when it has none. */
    public static String getDefaultOptionNumber(FlowElement element) {
        if (element != null && element.getDecisionOptions() != null) {
            for (DecisionOption option : element.getDecisionOptions()) {
                // The first option flagged as default is taken if several are.
                if (option.isDefaultDecision()) {
                    return option.getNumber();
                }
            }
        }
        return null;
    }

    /**
     * The translated texts of the model the process instance runs: language to (multi-language
     * key to text), read from its process definition's resource.
     */
    public static JSONObject getMultiLangDatas(Long procInstId) {
        // Three lookups in a row: the historical instance gives the definition id, the definition
        // gives the resource id, and the resource gives its localized content; a missing row at
        // any step gives an empty object, never null.
        DynamicObject procInst = QueryServiceHelper.queryOne("wf_hiprocinst", "processdefinitionid",
                new QFilter[] { new QFilter("id", QCP.equals, procInstId) });
        if (procInst == null) {
            return new JSONObject();
        }
        DynamicObject procDef = QueryServiceHelper.queryOne("wf_processdefinition", "resourceid",
                new QFilter[] { new QFilter("id", QCP.equals, procInst.getLong("processdefinitionid")) });
        if (procDef == null) {
            return new JSONObject();
        }
        DynamicObject resource = BusinessDataServiceHelper.loadSingle(procDef.getLong("resourceid"), "wf_resource",
                "content");
        return resource == null ? new JSONObject() : getMultiLangDatas(resource.getLocaleString("content"));
    }

    /** Each language of the resource's content whose text holds extracted words ("data"). */
    public static JSONObject getMultiLangDatasFromResource(ResourceEntity resource) {
        return resource == null ? new JSONObject() : getMultiLangDatas(resource.getContent());
    }

    private static JSONObject getMultiLangDatas(ILocaleString content) {
        JSONObject datas = new JSONObject();
        if (content == null) {
            return datas;
        }
        for (Map.Entry<String, String> item : content.entrySet()) {
            // Languages whose text is null or does not open with a brace are skipped, so they do
            // not hide the others.
            if (item.getValue() == null || !item.getValue().trim().startsWith("{")) {
                continue;
            }
            Object words = JSON.parseObject(item.getValue()).get("data");
            // Only an object under data is kept; a language whose data is absent or of another
            // type is left out of the result.
            if (words instanceof JSONObject) {
                datas.put(item.getKey(), words);
            }
        }
        return datas;
    }

    public static ILocaleString getMultiLangFieldValue(Long procInstId, String multiKey, String defaultValue) {
        return getMultiLangFieldValue(getMultiLangDatas(procInstId), multiKey, defaultValue);
    }

    public static ILocaleString getMultiLangFieldValueFromResource(ResourceEntity resource, String multiKey,
            String defaultValue) {
        return getMultiLangFieldValue(getMultiLangDatasFromResource(resource), multiKey, defaultValue);
    }

    /**
     * The text of the key in each language that has one; the default value stands for the current
     * language when that language has no text.
     */
    public static ILocaleString getMultiLangFieldValue(JSONObject multiLangDatas, String multiKey,
            String defaultValue) {
        // The default seeds the current language, and each language found below adds or overwrites
        // its own text; e.g. data {"en": {"n1.name": "A"}} with default "B" gives B for the
        // current language plus A for en, with en showing A even when it is the current language.
        LocaleString value = new LocaleString(defaultValue);
        if (multiLangDatas != null) {
            for (String lang : multiLangDatas.keySet()) {
                JSONObject words = multiLangDatas.getJSONObject(lang);
                String text = words == null ? null : words.getString(multiKey);
                // Empty texts are ignored so they never override the default.
                if (text != null && !text.isEmpty()) {
                    value.setItem(lang, text);
                }
            }
        }
        return value;
    }


    /** The entity numbers an element works on: the entity of an element that names one, else none. */
    public static Set<String> getTargetEntityNumber(FlowElement element) {
        Set<String> entityNumbers = new HashSet<>();
        // Elements that do not implement IEntitySupport, or name no entity, give an empty set,
        // never null.
        if (element instanceof kd.bos.workflow.bpmn.model.IEntitySupport) {
            String entityNumber = ((kd.bos.workflow.bpmn.model.IEntitySupport) element).getEntityNumber();
            if (entityNumber != null && !entityNumber.isEmpty()) {
                entityNumbers.add(entityNumber);
            }
        }
        return entityNumbers;
    }

    /**
     * The configuration scheme of the definition that fits the bill: the first enabled scheme
     * whose condition holds, else the default scheme; null when the definition has none.
     */
    public static Long filterSchemeByProcdefId(CommandContext commandContext, Long procDefId, VariableScope scope) {
        if (procDefId == null) {
            return null;
        }
        ProcessDefinitionEntity procDef = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
        // Schemes are tried in the order the entity manager returns them and the first match wins,
        // so that order decides between schemes whose conditions both hold.
        List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager().findByQueryFilters(
                new QFilter[] {new QFilter("processdefinitionid", "=", procDefId)});
        Long defaultSchemeId = null;
        for (DynamicConfigSchemeEntity scheme : schemes) {
            // Disabled schemes are skipped in both roles, so a disabled default is never the
            // fallback.
            if ("disable".equals(scheme.getState())) {
                continue;
            }
            if (scheme.isAcquiescence()) {
                // Only the first enabled default is kept, and a default scheme is never tested
                // against a condition.
                if (defaultSchemeId == null) {
                    defaultSchemeId = scheme.getId();
                }
                continue;
            }
            // A scheme with an empty condition id gets a null rule; isConditionAvailable then
            // decides whether it can match at all.
            ConditionalRuleEntity condition = WfUtils.isEmpty(scheme.getConditionId()) ? null
                    : commandContext.getConditionalRuleEntityManager().findById(scheme.getConditionId());
            // The condition instance key combines the definition key and the scheme number; a
            // missing definition passes a null key into it.
            if (ConditionUtil.isConditionAvailable(condition) && ConditionUtil.hasTrueCondition(condition, scope,
                    ConditionUtil.getSchmeConInstKey(procDef != null ? procDef.getKey() : null, scheme.getNumber()))) {
                return scheme.getId();
            }
        }
        return defaultSchemeId;
    }

    /**
     * The scheme for the addressed definition; the target holds the definition's "id".
     */
    public static Long filterSchemeByCondition(CommandContext commandContext, Map<String, Object> target, VariableScope scope) {
        // The id must be stored as a Long: another numeric type makes the cast throw
        // ClassCastException, and a missing id gives null.
        return filterSchemeByProcdefId(commandContext, (Long) target.get("id"), scope);
    }

    /**
     * The shape with the resource id in the model JSON; null when the model has none.
     */
    public static JSONObject getNodeJSON(String modelJson, String resourceId) {
        // Parses the whole model text on each call and searches only the top-level childShapes
        // list, so shapes nested inside a container shape are not found.
        return isEmptyResource(modelJson) ? null : findNode(JSON.parseObject(modelJson), resourceId);
    }

    /**
     * The value at the path inside the shape with the resource id; null when either is missing.
     */
    public static Object getProcessNodeProperty(JSONObject model, String resourceId, String path) {
        // Same top-level search as getNodeJSON but on an already parsed model, so one parse can
        // serve many lookups.
        JSONObject node = model == null ? null : findNode(model, resourceId);
        return node == null ? null : getPathValue(node, path);
    }

    /**
     * The value at the path from the model JSON's root (the main process); null when missing.
     */
    public static Object getProcessProperty(String modelJson, String path) {
        return isEmptyResource(modelJson) ? null : getPathValue(JSON.parseObject(modelJson), path);
    }

    private static JSONObject findNode(JSONObject model, String resourceId) {
        Object shapes = model.get("childShapes");
        if (shapes instanceof List) {
            for (Object shape : (List<?>) shapes) {
                // Ids are compared with equals on the stored value, so a shape whose resourceId is
                // stored as a non-string never matches.
                if (shape instanceof Map && resourceId != null && resourceId.equals(((Map<?, ?>) shape).get("resourceId"))) {
                    // Plain maps are wrapped so the caller always gets a JSONObject.
                    return shape instanceof JSONObject ? (JSONObject) shape : new JSONObject((Map<String, Object>) shape);
                }
            }
        }
        return null;
    }

    /**
     * Follows a dotted path; a "[key]" step picks the list element whose unique key has that value.
     */
    private static Object getPathValue(Object current, String path) {
        // A null or empty path returns the starting object itself.
        if (path == null || path.isEmpty()) {
            return current;
        }
        String listName = null;
        for (String step : path.split("\\.")) {
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(step);
            } else if (current instanceof List && step.startsWith("[") && step.endsWith("]")) {
                // A bracketed step on a list uses the previous step's name to ask BpmnDiffUtil
                // which field identifies its elements; e.g. "decisionoptions.[d1].name" reads the
                // list under decisionoptions, finds the element whose unique key field is "d1" and
                // then reads its name.
                String key = BpmnDiffUtil.getListElementUniqueKey(listName);
                String value = step.substring(1, step.length() - 1);
                Object found = null;
                for (Object element : (List<?>) current) {
                    // Values are compared as text, so a numeric key 5 matches the step [5].
                    if (element instanceof Map && value.equals(String.valueOf(((Map<?, ?>) element).get(key)))) {
                        found = element;
                        break;
                    }
                }
                current = found;
            } else if (current instanceof List && step.matches("\\d+") && Integer.parseInt(step) < ((List<?>) current).size()) {
                // A plain number on a list is an index, used only when in range, e.g. "items.0"
                // gives the first element; any other step on a list or on a scalar ends the walk
                // with null.
                current = ((List<?>) current).get(Integer.parseInt(step));
            } else {
                return null;
            }
            if (current == null) {
                return null;
            }
            // Remembered so that a following bracket step knows which list it is in.
            listName = step;
        }
        return current;
    }

    /**
     * The pass rule a Yunzhijia countersign node shows: nothing when it shows none, the designer's
     * own text for a custom rule, else the name of its business model (with the percentage for the
     * proportion models). The rule is the same for every instance of the process.
     */
    public static String getYunzhijiaThroughRules(YunzhijiaTask yzjTask, Long processInstanceId) {
        if (yzjTask == null || !yzjTask.isShowThroughRules()) {
            // The no-rule cases return an empty string rather than null, so callers can show the
            // result directly.
            return "";
        }
        if ("custom".equals(yzjTask.getThroughRulesType())) {
            return yzjTask.getRulesContent() == null ? "" : yzjTask.getRulesContent();
        }
        String model = yzjTask.getBusinessModel();
        if ("passByOne".equals(model)) {
            // The fixed models load their localized texts from the bos-wf-engine resources by key;
            // the two proportion models insert the node's percentage with %s, and %% in the
            // pattern prints a literal percent sign after it.
            return ResManager.loadKDString("一票通过", "BpmnModelUtil_1", "bos-wf-engine");
        } else if ("oneVoteVeto".equals(model)) {
            return ResManager.loadKDString("一票否决", "BpmnModelUtil_2", "bos-wf-engine");
        } else if ("allVote".equals(model)) {
            return ResManager.loadKDString("全部投票", "BpmnModelUtil_3", "bos-wf-engine");
        } else if ("voteOnProportion".equals(model)) {
            return String.format(ResManager.loadKDString("按投票比例：%s%%", "BpmnModelUtil_4", "bos-wf-engine"),
                    yzjTask.getVotePercentage());
        } else if ("voteByPassProportion".equals(model)) {
            return String.format(ResManager.loadKDString("按通过比例：%s%%", "BpmnModelUtil_5", "bos-wf-engine"),
                    yzjTask.getPassPercentage());
        }
        // An unknown business model falls back to the designer's own text, or an empty string.
        return yzjTask.getRulesContent() == null ? "" : yzjTask.getRulesContent();
    }

    /** The audit type of the Yunzhijia node's decision with that number, or null. */
    public static String getApproveTypeByNum(YunzhijiaTask yunzhijiaTask, String decisionNumber) {
        // A null number gives null at once; YunzhijiaTask is accepted where an AuditTask is
        // expected, so it is a subtype of AuditTask.
        return decisionNumber == null ? null : getDecisionType(yunzhijiaTask, decisionNumber);
    }

    /** The number of the node's first approving decision option, or null when it has none. */
    public static String getFirstApproveOptNum(AuditTask auditTask) {
        if (auditTask.getDecisionOptions() != null) {
            for (DecisionOption decision : auditTask.getDecisionOptions()) {
                // Options are read in list order, so the first approve option wins; the audit type
                // is compared exactly, case included.
                if ("approve".equals(decision.getAuditType())) {
                    return decision.getNumber();
                }
            }
        }
        return null;
    }

    private static String formatPercentage(double percentage) {
        return percentage == Math.rint(percentage) ? String.valueOf((long) percentage) : String.valueOf(percentage);
    }

    /**
     * The dynamic parts of a saved or deployed model (settings a dynamic configuration may replace,
     * such as message receivers) are kept inside the model's own JSON in this build, so there is no
     * separate store to bring up to date; the model id names the model they belong to.
     */
    public static void disposeDynamicPartial(String modelJson, Long modelId) {
    }

    /**
     * The nodes of the main process a process standing at the source node can be moved to: every
     * flow node but the source itself, in model order.
     */
    public static List<FlowElement> getJumpNodes(BpmnModel bpmnModel, String srcNodeId) {
        List<FlowElement> nodes = new ArrayList<>();
        // Every FlowNode subtype counts; a source id matching no node leaves every flow node in
        // the list.
        for (FlowNode node : bpmnModel.getMainProcess().findFlowElementsOfType(FlowNode.class, false)) {
            if (!node.getId().equals(srcNodeId)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Takes the mutex of the process number for the current user before it is published or
     * imported (operation "publish" or "import"): one publish or import of a process at a time.
     */
    public static MutexResult requirePublishOrImportProcessMutexLock(String operation, String number) {
        // The key is built from the number alone, e.g. number "p1" gives "publishorimport_p1", so
        // a publish and an import of one process compete for the same lock.
        return BatchSettingUtil.requireBatchSettingMutexLock(getPublishOrImportMutexKey(number));
    }

    /**
     * Lets go of the publish or import mutex of the process number held by the current user.
     */
    public static void releasePublishOrImportProcessMutexLock(String operation, String number) {
        // Must get the same number as the matching require call, since the key is rebuilt from it.
        BatchSettingUtil.releaseBatchSettingMutexLock(getPublishOrImportMutexKey(number));
    }

    private static String getPublishOrImportMutexKey(String number) {
        return "publishorimport_" + number;
    }
}
