/*
 * Builds the names and display texts shown for workflow participants, and picks which past
 * assignees count as a node's handlers. All methods are static and share only the constants below.
 * Data comes from activity history, participant records (wf_participant), process variables,
 * bos_user rows and the participant display template in the process's BPMN model.
 * ExpressionCalculatorUtil.getParticipantDisplayValue turns a user row plus a template into text
 * for each supported language, and WfMultiLangUtils.getFormatMergeValue merges several users'
 * multi-language values into one.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

import org.apache.commons.lang.ArrayUtils;

/**
 * 参与者执行人辅助类<br>
 * <br>
 */
public class ParticipantHelper {
    /**
     * Key in a participant parameter map that holds display text already prepared;
     * getTextFromParams uses it before computing anything.
     */
    private static final String VALUE_SHOWTEXT = "valueshowtext";
    public static final String TYPE_ITEM_PERSON = "person";
    public static final String TYPE_ITEM_PLUGIN = "plugin";
    public static final String BOS_USER = "bos_user";
    /**
     * Field list for bos_user queries whose rows are passed to getParticipantDisplayValue; it
     * includes the entry rows' position and department alongside name, pinyin, number and contact
     * fields.
     */
    public static final String selectFileds = "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email";

    /**
     * 用于重复处理人为空和跳过时的执行人为最后处理人
     *
     * @param commandContext
     * @param processInstanceId
     * @param flowNodeId
     * @return
     */
    public static List<Long> getUserIdsForParticipantFromHiActivity(CommandContext commandContext, Long processInstanceId, String flowNodeId) {
        // Visits the history nodes of this activity in the order findByActivityId returns them.
        // YunzhijiaTask nodes add every non-null assignee, AuditTask nodes whose execution type is
        // "skip" add nothing, and any other node with an assignee adds it and ends the loop.
        // Example: Yunzhijia(1), Yunzhijia(2), skipped AuditTask(3), UserTask(4), UserTask(5)
        // gives [1, 2, 4].
        List<Long> userIds = new ArrayList<>();
        HistoricActivityInstanceEntityManager hisActivityManager = commandContext.getProcessEngineConfiguration().getHistoricActivityInstanceEntityManager();
        List<HistoricActivityInstanceEntity> nodes = hisActivityManager.findByActivityId(processInstanceId, flowNodeId);
        for (HistoricActivityInstanceEntity node : nodes) {
            if (node.getActivityType().equals("YunzhijiaTask")) {
                Long assigneeId = node.getAssigneeId();
                if (assigneeId != null) {
                    userIds.add(assigneeId);
                }
            } else if (node.getActivityType().equals("AuditTask") && WfUtils.isNotEmpty(node.getExecutionType()) && node.getExecutionType().equals("skip")) {
                //过滤跳过的单据
            } else {
                Long assigneeId = node.getAssigneeId();
                if (assigneeId != null) {
                    userIds.add(assigneeId);
                    break;//结束
                }
            }
        }
        // Empty when the activity has no history nodes or none of them has an assignee.
        return userIds;
    }

    /**
     * 从Map中获取ShowText属性
     *
     * @param map
     * @return
     */
    public static String getTextFromParams(Map<String, Object> map) {
        // A null or empty map yields an empty string, not null.
        if (WfUtils.isEmptyForMap(map)) {
            return "";
        }
        String showText = null;
        String valueshowtext = null;
        if (map.get(VALUE_SHOWTEXT) != null) {
            valueshowtext = (String) (map.get(VALUE_SHOWTEXT));
        }

        Object value = map.get("value");
        // The map must hold a "type" entry, because its toString is called with no null check.
        String type = map.get("type").toString();

        // For persons, value is a comma-separated id list. Stored show text wins, and user names
        // are looked up only when it is empty.
        if (value != null && TYPE_ITEM_PERSON.equals(type)) {
            // 如果是人员，则进行处理
            String[] ids = value.toString().split(",");
            showText = WfUtils.isEmptyString(valueshowtext) ? getNamesByIds(ids) : valueshowtext;
        } else if (value != null && TYPE_ITEM_PLUGIN.equals(type)) {
            // Plugin text is chosen in this order: stored show text, then the description entry,
            // then the formatted value. The value is cast to String, so a plugin value has to be a
            // string.
            if (WfUtils.isNotEmpty(valueshowtext)) {
                showText = valueshowtext;
            } else if (WfUtils.isNotEmpty((String) map.get("description"))) {
                showText = (String) map.get("description");
            } else {
                showText = ExternalInterfaceUtil.getFormattedShowValue((String) value);
            }
        } else {
            // Other types, or a null value, show the stored text if present and otherwise the raw
            // value cast to String, which may be null.
            if (WfUtils.isNotEmpty(valueshowtext)) {
                // 优先展示文本值
                showText = valueshowtext;
            } else {
                showText = (String) value;
            }
        }
        return showText;
    }

    /**
     * 根据ids获取人员名称列表
     *
     * @param ids
     * @return
     */
    private static String getNamesByIds(String[] ids) {
        // Returns null when no usable id is given, and an empty string when ids are given but no
        // user row matches.
        String name = "";
        List<Long> idsLong = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != null && !"".equals(ids[i].trim())) {
                // Only the blank check trims. An id like " 12" reaches Long.valueOf untrimmed and
                // throws NumberFormatException.
                idsLong.add(Long.valueOf(ids[i]));
            }
        }

        if (idsLong.isEmpty()) {
            return null;
        }

        ORM orm = ORM.create();
        // One query loads all users at once, reading only id and name.
        List<DynamicObject> dos = orm.query(BOS_USER, "id,name", new QFilter[]{new QFilter("id", "in", idsLong.toArray())});
        if (!dos.isEmpty()) {
            StringBuilder names = new StringBuilder();
            // Names are mapped by id so the output follows the order of the input ids, not the
            // query order, and a repeated id repeats its name.
            Map<Long, String> userNameMap = new HashMap<>(dos.size());

            for (DynamicObject obj : dos) {
                userNameMap.put(obj.getLong("id"), ((ILocaleString) obj.get("name")).getLocaleValue());
            }

            for (Long userId : idsLong) {
                // Entries are joined with a full-width comma. An id with no matching user appends
                // the text "null".
                names.append(userNameMap.get(userId)).append('，');
            }
            // Cuts the trailing separator, so ids 7 and 9 give "name7，name9".
            name = names.substring(0, names.length() - 1);
        }

        return name;
    }

    /**
     * Returns a localized label for the receiver type: relation, role, person or plugin. A null,
     * empty or unknown type gives an empty string.
     */
    public static String receiverPrefix(String type) {
        String receiverPrefix = "";
        if (type == null || "".equals(type)) {
            return receiverPrefix;
        }
        if (type.equals("relation")) {
            receiverPrefix = ResManager.loadKDString("关系 ： ", "ParticipantHelper_0", "bos-wf-engine");
        } else if (type.equals("role")) {
            receiverPrefix = ResManager.loadKDString("角色 ： ", "ParticipantHelper_1", "bos-wf-engine");
        } else if (type.equals("person")) {
            receiverPrefix = ResManager.loadKDString("人员 ： ", "ParticipantHelper_2", "bos-wf-engine");
        } else if (type.equals("plugin")) {
            receiverPrefix = ResManager.loadKDString("插件 ： ", "ParticipantHelper_3", "bos-wf-engine");
        }
        return receiverPrefix;
    }

    /**
     * Queries every listed user once and builds one multi-language value per user from the
     * displayInfo template. The list follows the query result order, and ids with no user row add
     * nothing.
     */
    public static List<ILocaleString> getNameFormatMapByUserId(List<Long> userIdArray, ExecutionEntity execution, final String displayInfo) {
        List<ILocaleString> nameFormatList = new LinkedList<>();
        DynamicObjectCollection userObjectCollection = QueryServiceHelper.query(BOS_USER, selectFileds,
                new QFilter[]{new QFilter("id", "in", userIdArray)});
        // The display setting is read once before the loop instead of once per user and language.
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        String entityNumber = execution.getEntityNumber();
        for (DynamicObject user : userObjectCollection) {
            ILocaleString userNameFormatOne = new LocaleString();
            // Each supported language gets an entry, even when the computed value is null.
            for (Lang lang : WfUtils.getSupportLangs()) {
                String userNameFormatOneStr = (String) ExpressionCalculatorUtil.getParticipantDisplayValue(user, execution,
                        lang.toString(), displayInfo, entityNumber, execution.getBusinessKey(), isDisplaySetting);
                userNameFormatOne.put(lang.toString(), userNameFormatOneStr);
            }
            nameFormatList.add(userNameFormatOne);
        }
        return nameFormatList;
    }

    /**
     * Blank ids are skipped and the rest are parsed as longs. The per-user values from
     * getNameFormatMapByUserId are then merged into one multi-language value.
     */
    public static ILocaleString getUserNameFormatValue(String[] userIdArray, ExecutionEntity execution, final String displayInfo, final Boolean isDisplaySetting) {
        List<Long> userIdList = new LinkedList<>();
        for (String userId : userIdArray) {
            if (WfUtils.isNotEmpty(userId)) {
                userIdList.add(Long.valueOf(userId));
            }
        }
        return WfMultiLangUtils.getFormatMergeValue(getNameFormatMapByUserId(userIdList, execution, displayInfo));
    }

    /**
     * Single-user form that reads the display setting itself. Languages whose computed value is
     * null are left out of the result.
     */
    public static ILocaleString getUserNameFormatValue(Long userId, ExecutionEntity execution, String displayInfo) {
        ILocaleString result = new LocaleString();

        DynamicObject user = QueryServiceHelper.queryOne(BOS_USER, selectFileds,
                new QFilter[]{new QFilter("id", "=", userId)});

        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        String entityNumber = execution.getEntityNumber();

        for (Lang lang : WfUtils.getSupportLangs()) {
            Object resultLang = ExpressionCalculatorUtil.getParticipantDisplayValue(user, execution, lang.toString(),
                    displayInfo, entityNumber, execution.getBusinessKey(), isDisplaySetting);
            if (resultLang != null) {
                result.put(lang.toString(), resultLang.toString());
            }
        }
        return result;
    }

    /**
     * Each user's text comes from the task's BPMN display template through
     * getParticipantDisplayInfo. Results are merged in the collection's iteration order.
     */
    public static ILocaleString getUserNameFormatValue(TaskEntity task, final Collection<Long> userIds) {
        List<ILocaleString> participantNameFormatList = new LinkedList<>();
        for (Long userId : userIds) {
            ILocaleString participantNameFormater = ParticipantHelper.getParticipantDisplayInfo(task, userId);
            participantNameFormatList.add(participantNameFormater);
        }

        return WfMultiLangUtils.getFormatMergeValue(participantNameFormatList);
    }


    /**
     * nameformat如果不为null则名称变为nameformat
     *
     * @return
     */
    public static ILocaleString getUserName(ILocaleString userName, ILocaleString userNameFormat) {
        // The formatted name is returned unless it is empty; in that case the plain name is used.
        return WfUtils.isEmpty(userNameFormat) ? userName : userNameFormat;
    }

    public static ILocaleString getUserName(Long id, ILocaleString userNameFormat) {
        ILocaleString userName = new LocaleString();
        // A non-empty formatted name is preferred; otherwise the name is loaded by id, so the
        // initial empty LocaleString never survives.
        if (WfUtils.isNotEmpty(userNameFormat)) {
            userName = userNameFormat;
        } else {
            userName = WfUtils.findUserName(id);
        }
        return userName;
    }

    /**
     * nameformat如果不为null则名称变为nameformat
     *
     * @return
     */
    public static String getUserName(String userName, String userNameFormat) {
        // Same fallback as the multi-language form, applied to plain strings.
        return WfUtils.isEmpty(userNameFormat) ? userName : userNameFormat;
    }

    public static String getUserName(String userName, ILocaleString userNameFormat) {
        // Both the format object and its value for the current locale must be non-empty; if either
        // is empty, the plain name is returned.
        return WfUtils.isNotEmpty(userNameFormat) && WfUtils.isNotEmpty(userNameFormat.getLocaleValue()) ? userNameFormat.getLocaleValue() : userName;
    }

    @SuppressWarnings("unchecked")
    public static String getUserName(FlowElement element, Long taskId) {
        String userName = "";
        // The coordination participants under this task feed both the non-Yunzhijia filter and the
        // fallback name lookup.
        List<Long> userIds = CoordinateRecordUtil.getParticipantsByParentTaskId(taskId);
        DynamicObjectCollection identityLinks = null;
        // Yunzhijia participants are found by parent task id and participant type. Other nodes
        // match this task id limited to the coordination participant ids.
        if ("YunzhijiaTask".equals(element.getType())) {
            QFilter filter1 = new QFilter("parenttaskid", "=", taskId);
            QFilter filter2 = new QFilter("type", "in", "participant");
            QFilter[] filters = new QFilter[]{filter1, filter2};
            identityLinks = QueryServiceHelper.query("wf_participant", "usernameformatter", filters);
        } else {
            QFilter filter1 = new QFilter("taskid", "=", taskId);
            QFilter filter2 = new QFilter("userid", "in", userIds);
            QFilter[] filters = new QFilter[]{filter1, filter2};
            identityLinks = QueryServiceHelper.query("wf_participant", "usernameformatter", filters);
        }
        StringBuilder userNameFormatterSB = new StringBuilder();
        if (identityLinks != null && !identityLinks.isEmpty()) {
            for (int j = 0; j < identityLinks.size(); j++) {
                DynamicObject ht = identityLinks.get(j);
                String userNameFormatter = (String) ht.get("usernameformatter");
                if (WfUtils.isNotEmpty(userNameFormatter)) {
                    // Each non-empty stored formatter is followed by a comma. Empty ones are
                    // skipped, so they leave no blank slots.
                    userNameFormatterSB.append(userNameFormatter).append(',');
                }
            }
        }
        // The emptiness check runs on the text with commas turned into spaces. The returned text
        // keeps the commas and drops only the last one, so formatters "A" and "B" give "A,B".
        String newString = userNameFormatterSB.toString().replaceAll(",", " ");
        if (WfUtils.isNotEmpty(newString)) {
            userName = userNameFormatterSB.toString().substring(0, userNameFormatterSB.length() - 1);
        } else {
            // When no formatter text was stored, the names of the coordination participants are
            // used instead.
            userName = WfUtils.getUsersName(userIds);
        }
        return userName;

    }

    /**
     * 获取会签人员名称和会签人格式布局
     *
     * @param runtimeService 运行service，通过运行服务获取对应taskId的流程变量
     * @param parameter      流程参数
     */
    public static Map<String, VariableInstanceEntity> getVariableInstancesForFormat(final Long parentTaskId, final RuntimeService runtimeService,
                                                                                    final Map<String, Object> parameter) {
        // Selects only the team-member name variables stored on the parent task.
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("taskId", "=", parentTaskId);
        String[] selectArray = new String[]{"teamMemberNamesFormat", "teamMemberNames"};
        filters[1] = new QFilter("name", "in", selectArray);

        List<VariableInstanceEntity> variableInstancesFormat = runtimeService.findVariableInstancesByFilters(filters, parameter, false);
        // Keyed by variable name, so the caller looks up "teamMemberNamesFormat" or
        // "teamMemberNames" directly. A later instance with the same name replaces an earlier one.
        Map<String, VariableInstanceEntity> resultvariableInstances = new HashMap<>(2);

        for (VariableInstanceEntity variableInstanceEntity : variableInstancesFormat) {
            resultvariableInstances.put(variableInstanceEntity.getName(), variableInstanceEntity);
        }
        return resultvariableInstances;
    }

    /**
     * 获取用户自定义模板信息。
     *
     * @param commandContext
     * @param ownerId        为对应会签执行人
     * @param taskId         对应的任务Id
     * @return
     */
    public static ILocaleString getUserNameFormatByHiIdent(final CommandContext commandContext, final Long ownerId, final Long taskId) {
        // Reads the name formatter kept on the history participant record for this user and task.
        QFilter hiParticipantFilter1 = new QFilter("taskid", "=", taskId);
        QFilter hiParticipantFilter2 = new QFilter("userId", "=", ownerId);
        QFilter[] hiParticipantFilters = new QFilter[]{hiParticipantFilter1, hiParticipantFilter2};
        ILocaleString userNameFormatter = new LocaleString();

        List<HistoricIdentityLinkEntity> hiParticipant = commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(hiParticipantFilters);
        if (hiParticipant != null && !hiParticipant.isEmpty()) {
            // Only the first matching record is used. When there is none, an empty LocaleString is
            // returned rather than null.
            userNameFormatter = hiParticipant.get(0).getUserNameFormatter();
        }
        return userNameFormatter;
    }

    /**
     * 获取用户在指定任务上的用户布局信息。
     *
     * @param ownerId
     * @param taskId
     * @param entityNumber
     * @param select
     * @param secondFilters
     * @return
     */
    public static DynamicObject getUserNameFormatByDynamicObject(final Long ownerId, final Long taskId, final String entityNumber, final String select,
                                                                 final QFilter[] secondFilters) {
        // Task and user filters always apply. Caller filters narrow the load further, and the
        // select string decides which fields of the entity are filled.
        QFilter filter2 = new QFilter("taskid", "=", taskId);
        QFilter filter1 = new QFilter("userid", "=", ownerId);
        QFilter[] filters = new QFilter[]{filter2, filter1};
        QFilter[] realFilters = filters;
        // The extra filters are appended when the array has at least one entry; otherwise
        // only task and user filter the load.
        if (secondFilters != null && secondFilters.length > 0) {
            realFilters = (QFilter[]) ArrayUtils.addAll(filters, secondFilters);
        }
        // loadSingle returns one record for these filters, even if several rows match.
        return BusinessDataServiceHelper.loadSingle(entityNumber, select, realFilters);
    }

    /**
     * 获取参与人在任务上的多语言显示信息
     *
     * @param taskEntity
     * @param userId
     * @return
     */
    public static ILocaleString getParticipantDisplayInfo(TaskEntity taskEntity, final Long userId) {
        // Only tasks whose source equals "wf", ignoring case, are resolved. Any other source
        // returns an empty LocaleString, and the source must not be null.
        ILocaleString participantDisplayInfo = new LocaleString();
        String taskSource = taskEntity.getSource();
        if (taskSource.equalsIgnoreCase("wf")) {
            //从模型获取
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(taskEntity.getProcessInstanceId());
            kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
            // The node is looked up by the task's definition key in the main process and cast to
            // UserTask.
            UserTask userTask = (UserTask) process.getFlowElement(taskEntity.getTaskDefinitionKey());
            String entityNumber = taskEntity.getEntityNumber();
            // Key for this node's multi-language display template; for example, a task key
            // "audit1" gives "audit1.participant.displayInfo".
            String multiKey = String.format("%s.participant.displayInfo", taskEntity.getTaskDefinitionKey());
            ParticipatantModel participantModel = userTask != null ? userTask.getParticipant() : null;
            // If the node is missing or has no participant settings, the result stays empty.
            if (userTask != null && participantModel != null) {
                String displayInfoStr = participantModel.getDisplayInfo();
                ILocaleString displayInfo = new LocaleString();
                if (WfUtils.isNotEmpty(displayInfoStr)) {
                    displayInfo = BpmnModelUtil.getMultiLangFieldValue(taskEntity.getProcessInstanceId(), multiKey, displayInfoStr);
                }

                DynamicObject user = QueryServiceHelper.queryOne(BOS_USER, selectFileds,
                        new QFilter[]{new QFilter("id", "=", userId)});

                if (WfUtils.isEmpty(displayInfo)) {
                    // An empty template is replaced by a single space in every language.
                    displayInfo = WfUtils.getMultiLangValue(" ");// 默认值为空格
                }
                // When the user row is missing, the template itself is returned rather than a
                // computed value.
                if (user == null) {
                    return displayInfo;
                }

                boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
                // Each language is computed from that language's own template text, with the
                // task's execution and business key passed as context.
                for (Lang lang : WfUtils.getSupportLangs()) {
                    Object expression = ExpressionCalculatorUtil.getParticipantDisplayValue(user, taskEntity.getExecution(), lang.toString(), displayInfo.get(lang.toString()),
                            entityNumber, taskEntity.getBusinessKey(), isDisplaySetting);
                    participantDisplayInfo.setItem(lang.toString(), (String) expression);
                }
            }
        }
        return participantDisplayInfo;
    }

}
