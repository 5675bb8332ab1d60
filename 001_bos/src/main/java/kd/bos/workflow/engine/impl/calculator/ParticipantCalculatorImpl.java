/*
 * Resolves which users take part in workflow user tasks and decides when a multi-member joint
 * audit ends and whether it passed. The public getUserIds loads the BPMN model from the variable
 * scope. It takes users from the "dynParticipant" variable when that lists the node, and otherwise
 * from the node's configured participant entries through getOriginalUsers and the private
 * getUserIds. It then lets a listener plugin rewrite the list, and validateUserIds rejects a list
 * in which every user is disabled. Each participant entry is sent, by its type, to a shared static
 * parser or to a plugin found by getUsersForOtherParser; getNextTaskUsers does the same for a
 * prospective next node and substitutes macros in its conditions. hasCompleted and
 * isYunzhjiaTaskAgree read multi-instance loop counters and approve comments from history to
 * settle joint-audit outcomes.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.CustomizedAuditResult;
import kd.bos.workflow.engine.dynprocess.JointAuditInfo;
import kd.bos.workflow.engine.dynprocess.JointResultInfo;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFJointAuditResultException;
import kd.bos.workflow.exception.WFNullParticipantException;

public class ParticipantCalculatorImpl implements ParticipantCalculator {

    /**
     * Per-instance logger; it records the dynamic and calculated participant lists and parser
     * instantiation failures.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Passed as the first argument of QueryServiceHelper.query in getOpenIds, so queries made
     * there are attributed to this class name.
     */
    private static final String ALGOKEY = ParticipantCalculatorImpl.class.getName();

    /**
     * Participant entry types that are handled by the built-in singleton parsers; any other type
     * string goes to getUsersForOtherParser.
     */
    private static final String PERSON = "person";
    private static final String ROLE = "role";
    private static final String RELATION = "relation";
    private static final String PLUGIN = "plugin";

    /**
     * Names of the multi-instance loop variables read through getLoopVariable: total instances,
     * still-active instances and completed instances of a joint audit.
     */
    protected static final String NUMBER_OF_INSTANCES = "nrOfInstances";

    protected static final String NUMBER_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";

    protected static final String NUMBER_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";

    /**
     * Static cache of parser plugins keyed by participant type or config number, shared by every
     * instance of this class; getUsersForOtherParser fills it lazily and the configuration
     * constructor puts a "person" entry into it.
     */
    protected static Map<String, IWorkflowPlugin> parsers = new HashMap<>();

    /**
     * Singletons shared by all instances; both type dispatchers (getUserIds and
     * getUserIdsForCalculatorNextNode) call them directly.
     */
    protected static RelationParticipantParser relationParser = RelationParticipantParser.getInstance();

    protected static RoleParticipantParser roleParser = RoleParticipantParser.getInstance();

    protected static PluginParticipantParser pluginParser = PluginParticipantParser.getInstance();

    protected static PersonParticipantParser personParser = PersonParticipantParser.getInstance();

    /**
     * Assigned only by the second constructor; the no-arg constructor leaves it null.
     */
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public ParticipantCalculatorImpl() {

    }

    /**
     * Each construction replaces the static map's "person" entry with a fresh
     * PersonParticipantParser, so the change is seen by every instance.
     */
    public ParticipantCalculatorImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
        parsers.put("person", new PersonParticipantParser());
    }

    /**
     * Chooses a parser by the entry's type string. For example, type "role" calls
     * roleParser.getUsers with the entry, the scope and the business key. The "person" type passes
     * only the entry's DynamicObject, with empty strings for the other two arguments. Unknown
     * types fall through to the plugin lookup, with the entity number read from the scope.
     */
    private List<Long> getUserIds(ParticipantModelEntity participantModelEntity, String businessKey,
                                  VariableScope variableScope) {

        String type = participantModelEntity.getType();

        if (PLUGIN.equals(type)) {
            return pluginParser.getUsers(variableScope, participantModelEntity);
        } else if (RELATION.equals(type)) {
            return relationParser.getUsers(variableScope, participantModelEntity, businessKey);
        } else if (ROLE.equals(type)) {
            return roleParser.getUsers(participantModelEntity, variableScope, businessKey);
        } else if (PERSON.equals(type)) {
            return personParser.calcUserIds(participantModelEntity.getDynamicObject(), "",
                "");
        } else {
            // 接入统一参与人插件，包括二开标准参与人插件。
            return getUsersForOtherParser(participantModelEntity, businessKey, variableScope,
                WfUtils.getEntityNumberFromVariableScope(variableScope));
        }

    }

    /**
     * Reads the entry's "userPosition" JSON, a map from user id (a string key) to position id. For
     * each pair it loads the localized position name from bos_userposition, and keeps an empty
     * LocaleString when no row matches.
     */
    private void putUserPositionToCache(DynamicObject pme) {

        Context.getCommandContext();

        String userPosition = (String) pme.get("userPosition");

        if (userPosition != null) {

            Map<String, Long> userPositionMap = SerializationUtils.fromJsonString(userPosition, Map.class);

            Set<Map.Entry<String, Long>> userPositionEntry = userPositionMap.entrySet();

            Iterator<Map.Entry<String, Long>> iter = userPositionEntry.iterator();

            while (iter.hasNext()) {
                Map.Entry<String, Long> userPositionOne = iter.next();

                // JSON object keys are always strings, so the user id is parsed here; a
                // non-numeric key throws NumberFormatException.
                Long userId = Long.valueOf(userPositionOne.getKey());
                Long userPositionId = userPositionOne.getValue();

                QFilter[] qFilter = new QFilter[] {
                    new QFilter("id", "=", userPositionId)
                };
                DynamicObject positionDynamicObject = BusinessDataServiceHelper.loadSingle("bos_userposition", "position", qFilter);
                ILocaleString positionName = new LocaleString();
                if (positionDynamicObject != null){
                    positionName = positionDynamicObject.getLocaleString("position");
                }

            }
        }
    }

    @Override
    public List<String> getOpenIds(Long procInstId, String taskActivityId, String businessKey, VariableScope variableScope) {
        // The final false is the record flag. The list has already passed the listener plugin and
        // the enabled-user validation, so this call can throw WFNullParticipantException.
        List<Long> userIdList = getUserIds(procInstId, taskActivityId, businessKey, variableScope, false);
        return getOpenIds(userIdList);
    }

    @Override
    public List<String> getOpenIds(List<Long> userIdList) {
        // An empty id list returns at once without querying; a null list throws
        // NullPointerException at isEmpty.
        List<String> openidList = new ArrayList<>();
        if(userIdList.isEmpty()){
            return openidList;
        }
        // Only users whose enable field equals '1' are queried, and rows with an empty useropenid
        // are dropped. The result can therefore be shorter than the input and follows the query's
        // row order.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", userIdList), new QFilter("enable", "=", '1')};
        DynamicObjectCollection dc = QueryServiceHelper.query(ALGOKEY, "bos_user", "id, useropenid", filters, null);
        for (DynamicObject obj : dc) {
            String openid = obj.getString("useropenid");
            if (WfUtils.isNotEmpty(openid)) {
                openidList.add(openid);
            }
        }
        return openidList;
    }

    private boolean match(ConditionalRuleEntity conditionalRule, VariableScope variableScope) {

        // The condition instance key combines the rule's element id with the "participant" scope,
        // so that ConditionUtil evaluates the rule in the participant context.
        String key = ConditionUtil.getConInstKey(conditionalRule.getElementid(), "participant");

        return ConditionUtil.hasTrueCondition(conditionalRule, variableScope, key);
    }

    private String getParserClass(ParticipantModelEntity pme) {

        String type = pme.getType();

        // Upper-cases only the first character, for example "post" becomes "Post", which gives
        // kd.bos.workflow.engine.impl.calculator.PostParticipantParser. An empty type would throw
        // StringIndexOutOfBoundsException, but getUsersForOtherParser returns before calling this
        // when the type is empty.
        type = String.valueOf(type.charAt(0)).toUpperCase() + type.substring(1);

        return "kd.bos.workflow.engine.impl.calculator." + type + "ParticipantParser";

    }

    /**
     * 获取任务执行人id
     */
    @Override
    public List<Long> getUserIds(Long procInstId, String taskActivityId, String businessKey, VariableScope variableScope
        , boolean record) {

        // Builds the list in four stages: model lookup, dynamic or configured users, the listener
        // plugin, and the enabled-user check. The list returned is the one from validateUserIds.
        List<Long> userIds = new ArrayList<>();

        FlowElement elem = null;
        TaskEntity task = null;
        BpmnModel bpmnModel = null;

        // A pre-computation scope with no process instance id, and a runtime ExecutionEntityImpl,
        // both carry definition, scheme and instance ids. Any other scope is cast to
        // DelegateExecution and looked up by definition and instance only. The task is set only in
        // the first two branches, so the dismissed check below never applies to the third.
        if(WfUtils.isEmpty(procInstId) && variableScope instanceof PreComputatorExecutionEntityImpl) {
            bpmnModel = ProcessDefinitionUtil.getBpmnModel(((PreComputatorExecutionEntityImpl)variableScope).getProcessDefinitionId(),((PreComputatorExecutionEntityImpl)variableScope).getSchemeId(),((PreComputatorExecutionEntityImpl) variableScope).getProcessInstanceId());
            elem  = bpmnModel.getFlowElement(taskActivityId);
            task  =((PreComputatorExecutionEntityImpl) variableScope).getCurrentTask();
        }else if(variableScope instanceof ExecutionEntityImpl){
            bpmnModel = ProcessDefinitionUtil.getBpmnModel(((ExecutionEntityImpl)variableScope).getProcessDefinitionId(),((ExecutionEntityImpl)variableScope).getSchemeId(),((ExecutionEntityImpl)variableScope).getProcessInstanceId());
            elem  = bpmnModel.getFlowElement(taskActivityId);
            task  =((ExecutionEntityImpl) variableScope).getCurrentTask();
        }else{
            bpmnModel = ProcessDefinitionUtil.getBpmnModel(((DelegateExecution) variableScope).getProcessDefinitionId(), ((DelegateExecution) variableScope).getProcessInstanceId());
            elem  = bpmnModel.getFlowElement(taskActivityId);
        }
        // Nodes of type "SSCApprove" (matched ignoring case) never read dynParticipant; they
        // always use their configured participants.
        boolean isSSCApproval = (elem != null && "SSCApprove".equalsIgnoreCase(elem.getType()));
        if (!isSSCApproval && variableScope.hasVariableIgnoreCase("dynParticipant")) {
            Object dynParticipant = variableScope.getVariableIgnoreCase("dynParticipant");
            String  dynParticipantStr = dynParticipant == null ? "" : dynParticipant.toString();
            logger.info(String.format("calcParticipantWithDynamic[%s-%s-%s-%s]", procInstId, taskActivityId, businessKey, dynParticipantStr));
            // dynParticipant is a JSON list of maps holding "nodeId" and a comma-separated
            // "userIds". For example, [{"nodeId":"UT1","userIds":"5,6,"}] gives [5,6] for node
            // UT1, and the blank piece after the trailing comma is skipped. A map without "nodeId"
            // throws NullPointerException in the filter.
            List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(dynParticipantStr,  Map.class);
            List<Map<String, String>> matchedList = list.stream().filter( map -> map.get("nodeId").equals(taskActivityId)).collect(Collectors.toList());
            if(CollectionUtil.isEmpty(matchedList)){//当前节点未存储动态参与人,通过节点配置获取参与人
                List<Long> originalUsers = getOriginalUsers(procInstId, taskActivityId, businessKey, variableScope, record);
                userIds.addAll(originalUsers);
            }else{
                for (Map<String, String> map: matchedList) {
                    String strUserIds = map.get("userIds");
                    if(strUserIds != null){
                        String[] sUserIds = strUserIds.split(",");
                        for (String uid: sUserIds) {
                            if(WfUtils.isNotEmpty(uid)){
                                userIds.add(Long.parseLong(uid));
                            }
                        }
                    }
                }

                // The size is captured before filtering so that the fallback applies only when
                // dynamic ids existed but all were disabled. For example, ids [5,6] both disabled
                // give size 2 and 0 left, so the configured users are used instead. An entry with
                // no ids keeps size 0 and yields an empty list.
                int size = userIds.size();
                userIds = WfUtils.filterEnableUsers(userIds);
                if(userIds.size() == 0 && size > 0){
                    List<Long> originalUsers = getOriginalUsers(procInstId, taskActivityId, businessKey, variableScope, record);
                    userIds.addAll(originalUsers);
                }
            }
        }else{
            List<Long> originalUsers = getOriginalUsers(procInstId, taskActivityId, businessKey, variableScope, record);
            userIds.addAll(originalUsers);
            logger.info(String.format("calcParticipant[%s-%s-%s-%s]", procInstId, taskActivityId, businessKey, WfUtils.listToString(originalUsers,",")));
        }

        // A current task whose handle state is "dismissed" skips the listener plugin, so its users
        // go straight to validation.
        boolean isReject = false;
        if (task != null) {
            isReject = "dismissed".equals(task.getHandleState());
        }
        if(elem != null && !isReject) {
            // The plugin can replace the list entirely, including with ids that the dynamic or
            // configured step did not produce.
            userIds = executeParticipantCalculatePlugin(userIds, variableScope, elem, bpmnModel);
        }
        //检查参与人
        userIds = validateUserIds(variableScope, userIds);

        return userIds;
    }

    public List<Long> executeParticipantCalculatePlugin(List<Long> userIds, VariableScope variableScope
        ,FlowElement elem, BpmnModel bpmnModel){
        // Only user-task types other than SSC approval are eligible; any other node type returns
        // the list unchanged.
        String type = elem.getType();
        if(!BpmnModelUtil.instanceofUserTaskExcludeSSCApprove(type)) {
            return userIds;
        }
        //获取节点级别注册的节点插件，计算参与人
        List<ActivitiListener> nodeExecutionListeners = elem.getExecutionListeners();
        // On the node, the first listener whose operation is "calculate_participant" decides the
        // result. Its return ends the method, so process-level listeners are not consulted for
        // that node.
        if(CollectionUtils.isNotEmpty(nodeExecutionListeners)) {
            for (ActivitiListener activitiListener:nodeExecutionListeners) {
                if("calculate_participant".equals(activitiListener.getOperation())) {
                    return executeListeners(activitiListener, userIds, variableScope);
                }
            }
        }
        //获取流程级别注册的节点插件，计算参与人
        if(bpmnModel != null) {
            // Process-level listeners are matched by event rather than operation. Only the first
            // match runs, and only when no node-level listener matched.
            kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
            List<ActivitiListener> processExecutionListeners = process.getExecutionListeners();
            if(CollectionUtils.isNotEmpty(processExecutionListeners)) {
                for (ActivitiListener activitiListener:processExecutionListeners) {
                    if("calculate_participant".equals(activitiListener.getEvent())) {
                        return executeListeners(activitiListener, userIds, variableScope);
                    }
                }
            }
        }
        return userIds;
    }

    private List<Long> getIdsFromResult(Object result) {
        List<Long> ids = new ArrayList<>();

        // A List result is returned as-is through an unchecked cast, so its elements are not
        // converted or checked.
        if(result instanceof List) {
            return (List<Long>)result;
        }
        // Array elements are converted one by one: a Number through longValue (so 3.9 becomes 3),
        // a String through Long.valueOf, and anything else is dropped. For example, {1, "2", 3.9,
        // null} gives [1, 2, 3]. A null or other result gives an empty list.
        if(result instanceof Object[]) {
            Object[] idArr = (Object[]) result;
            for (Object obj : idArr) {
                if (obj instanceof Number) {
                    ids.add(((Number) obj).longValue());
                } else if (obj instanceof String) {
                    ids.add(Long.valueOf(obj.toString()));
                }
            }
        }
        return ids;
    }

    private List<Long> executeListeners(ActivitiListener executionListener, List<Long> userIds, VariableScope variableScope) {
        // An empty implementation means no plugin is configured, so the incoming ids are kept.
        String implementation = executionListener.getImplementation();
        if(WfUtils.isEmpty(implementation)) {
            return userIds;
        }
        try {
            // The stored JSON is rebuilt with only type, value and optional params, and
            // microservice is forced to TRUE. The LinkedHashMap keeps the key order type,
            // microservice, value, params in the serialized string.
            Map<String, Object> implementationMap = SerializationUtils.fromJsonString(implementation, HashMap.class);
            Map<String,Object> newImplementationMap = new LinkedHashMap<>();
            newImplementationMap.put("type", implementationMap.get("type"));
            newImplementationMap.put("microservice", Boolean.TRUE);
            newImplementationMap.put("value", implementationMap.get("value"));
            // params is copied only when the key exists with a non-null value, so a null params
            // entry is left out of the rebuilt JSON.
            if(implementationMap.containsKey("params") && implementationMap.get("params") != null) {//有参数
                newImplementationMap.put("params", implementationMap.get("params"));
            }
            implementation = SerializationUtils.toJsonString(newImplementationMap);
            // The current ids are handed to the plugin call together with the scope, and its
            // return value becomes the new list.
            Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CALCULATEPARTICIPANT, implementation,
                variableScope, userIds);
            userIds = getIdsFromResult(result);
            return userIds;
        }catch (Exception e) {
            throw new KDException(WFErrorCode.participantParseError(),e.getMessage());
        }

    }

    @Override
    public List<Long> validateUserIds(VariableScope variableScope, List<Long> userIds){
        // The size and the copy are taken before filtering. An empty input returns empty without
        // throwing, and the error message needs the original ids because filtering replaces the
        // list.
        int size = userIds.size();
        List<Long> dest = new ArrayList<Long>(userIds);
        userIds = WfUtils.filterEnableUsers(userIds);
        if (userIds.size() == 0 && size > 0) {
            //没有有效用户时，抛自定义异常
            StringBuilder msg = new StringBuilder();
            List<Map<String, Object>> ubs = UserServiceHelper.getUserInfoByID(dest);
            if (ubs != null && !ubs.isEmpty()) {
                for (Map<String, Object> user : ubs) {
                    // Builds "name(number)," for each user found. For example, users A/001 and
                    // B/002 give "A(001),B(002)" once the trailing comma is removed by the
                    // substring below.
                    msg.append(user.get("name")).append('(').append(user.get("number")).append(')').append(',');
                }
            }
            if (msg.length() > 0) {
                WFNullParticipantException exp = new WFNullParticipantException(null, WFErrorCode.participantEnabled(), msg.substring(0, msg.length() - 1));
                throw ExceptionUtil.createWFNullParticipantException(exp, variableScope);
            }
            // Reached when no user info is found for the ids; the message then falls back to the
            // comma-joined raw ids.
            WFNullParticipantException exp = new WFNullParticipantException(null, WFErrorCode.participantEnabled(),
                WfUtils.listToString(dest, ","));
            throw ExceptionUtil.createWFNullParticipantException(exp, variableScope);
        }
        return userIds;
    }

    private List<Long> getOriginalUsers(Long procInstId, String taskActivityId, String businessKey, VariableScope variableScope,
        boolean record) {
        // The historic instance decides how the model is found. With no history row and a
        // pre-computation scope, the model comes from the scope's definition and scheme. Otherwise
        // it is looked up by process instance id.
        HistoricProcessInstanceEntityManager hisProcessInstanceMgr = Context.getProcessEngineConfiguration()
            .getHistoricProcessInstanceEntityManager();
        HistoricProcessInstanceEntity proinstance = hisProcessInstanceMgr.findById(procInstId);

        UserTask element = null;
        if(proinstance == null && variableScope instanceof PreComputatorExecutionEntityImpl) {//预计算场景
            Long procDstId =((ExecutionEntity) variableScope).getProcessDefinitionId();
            // The flow element is cast to UserTask, so a node id that resolves to another element
            // type throws ClassCastException.
            element = (UserTask) ProcessDefinitionUtil.getBpmnModel(procDstId,((ExecutionEntity) variableScope).getSchemeId(),null)
                .getFlowElement(taskActivityId);
        }else {
            element = (UserTask) ProcessDefinitionUtil.getBpmnModel(null, procInstId)
                .getFlowElement(taskActivityId);
        }


        // A missing element, a missing participant model or a null entry list all give an empty
        // mutable list.
        if (null != element) {
            ParticipatantModel participant = element.getParticipant();
            if (null != participant) {
                List<ParticipantModelEntityImpl> pmes = participant.getParticipant();
                if (null != pmes) {
                    return getUserIds(businessKey, variableScope, record, pmes);
                }
            }
        }
        return new ArrayList<>();
    }

    private List<Long> getUserIds(String businessKey, VariableScope variableScope, boolean record,
        List<? extends ParticipantModelEntity> pmes) {

        // LinkedHashSet removes duplicate ids while keeping the order in which they were first
        // added.
        Set<Long> userSet = new LinkedHashSet<>(16);
        ParticipantModelEntity defaultParticipantModelEntity = null;
        Set<Long> userSetWithNoCondition = new LinkedHashSet<>(16);
        // Condition state: -1 means no entry has a condition, 0 means conditioned entries exist
        // but none matched, and 1 means at least one matched. The default entry is used only at 0.
        int conType = -1;
        int pmesSize = (null == pmes ? 0 : pmes.size());
        if (null != pmes && pmesSize > 0) {
            for (ParticipantModelEntity pme : pmes) {
                if (pme == null){
                    continue;
                }
                // A default-flagged entry is set aside only when the list has more than one entry;
                // a lone default entry is evaluated like any other. With several default entries,
                // the last one wins.
                if (pme.getDefaultCondition() != null && pme.getDefaultCondition() && pmesSize > 1) {
                    defaultParticipantModelEntity = pme;
                    continue;
                }

                ConditionalRuleEntity conditionRule = pme.getCondrule();

                // Entries without a rule always contribute. They are collected separately and
                // appended after the conditional users.
                if (conditionRule == null) {
                    List<Long> t = getUserIds(pme, businessKey, variableScope);
                    if (t != null) {
                        userSetWithNoCondition.addAll(t);
                    }
                } else {
                    // 若存在条件判断，则最终是否执行取决于条件匹配结果
                    if (conType == -1) {
                        conType = 0;
                    }
                    if (match(conditionRule, variableScope)) {// 条件满足
                        List<Long> t = getUserIds(pme, businessKey, variableScope);
                        if (t != null) {
                            userSet.addAll(t);
                        }
                        conType = 1;
                    }
                }
            }
        }

        // 如果所有的条件均不满足，则选择“其他”
        if (conType == 0 && defaultParticipantModelEntity != null) {
            List<Long> t = getUserIds(defaultParticipantModelEntity, businessKey, variableScope);

            if (t != null) {
                userSet.addAll(t);
            }
        }
        userSet.addAll(userSetWithNoCondition);

        logger.info("ParticipantCalculatorImpl.getUserIds：" + userSet);
        return new ArrayList<>(userSet);
    }

    @Override
    public List<Long> getUserIds(String businessKey, VariableScope variableScope, List<? extends ParticipantModelEntity> pmes) {
        // The public overload always passes true for the record flag.
        return getUserIds(businessKey, variableScope, true, pmes);
    }

    @Override
    public List<Long> getUserIdsWithPlugin(String businessKey, VariableScope variableScope,
        UserTask userTask, BpmnModel bpmnModel, List<? extends ParticipantModelEntity> pmes) {
        // Applies the listener plugin to users computed from the given entries. No enabled-user
        // validation is done here, unlike the public getUserIds.
        List<Long> userIds = getUserIds(businessKey, variableScope, pmes);
        return executeParticipantCalculatePlugin(userIds, variableScope, userTask, bpmnModel);
    }

    public int getParticpantCount(VariableScope variableScope) {

        // Goes through the full getUserIds pipeline, so it can throw on a non-user-task node or an
        // all-disabled participant list.
        return getParticpants(variableScope).size();
    }

    public List<Long> getParticpants(VariableScope variableScope) {

        List<Long> participants = new ArrayList<>();

        DelegateExecution execution = (DelegateExecution)variableScope;

        // Only UserTask elements are accepted. Any other current element throws KDException with
        // that element's id inserted into the localized message.
        if (execution.getCurrentFlowElement() instanceof UserTask) {

            Long procInstId = execution.getProcessInstanceId();

            String taskActivityId = ((UserTask)execution.getCurrentFlowElement()).getId();

            // The cast to ExecutionEntity is needed to read the business key, so a
            // DelegateExecution of another kind throws ClassCastException here.
            String businessKey = ((ExecutionEntity)execution).getBusinessKey();

            // Passes false for record, the same as getOpenIds.
            participants.addAll(getUserIds(procInstId, taskActivityId, businessKey, execution, false));

        } else {
            String currentFlowElementId = execution.getCurrentFlowElement().getId();

            throw new KDException(WFErrorCode.illegAlargumentException(),
                ResManager.loadKDString("当前节点：%s，不是人工类型的节点，无法获取参与人!",
                    "ParticipantCalculatorImpl_1", "bos-wf-engine", new Object[0])
                , currentFlowElementId);
        }

        return participants;
    }

    public boolean hasCompleted(DelegateExecution execution) {

        // Applies only to child executions whose parent sits on a joint-audit task. For anything
        // else it returns false. Each branch that returns true first writes the pass or fail
        // verdict to the parent's transient variable "yzjParentApprovl".
        DelegateExecution parent = execution.getParent();
        if(parent == null || !(parent.getCurrentFlowElement() instanceof YunzhijiaTask)){
            return false;
        }

        YunzhijiaTask task = (YunzhijiaTask)parent.getCurrentFlowElement();

        // auditType is the decision stored on the child's current task, for example "approve",
        // "reject" or "terminate".
        Map<String, Object> variables = ((ExecutionEntity)execution).getCurrentTask().getVariablesLocal();

        String auditType = (String)variables.get("auditType");
        int nrOfInstances;
        int nrOfCompletedInstances;
        int nrOfActiveInstances;
        int approveResult;
        boolean pass;
        switch (task.getBusinessModel()) {
            case "oneVoteVeto":
                // 一票否决
                nrOfActiveInstances = getLoopVariable(parent, NUMBER_OF_ACTIVE_INSTANCES);
                // Veto rule: one reject or terminate ends the audit as failed at once. Otherwise
                // it ends as passed only when no active instances remain.
                if ("reject".equals(auditType) || "terminate".equals(auditType)) {//只要有一个成员“否定”，父任务就中止。
                    parent.setTransientVariable("yzjParentApprovl", false);

                    return true;// 任务中止
                } else {
                    if (nrOfActiveInstances <= 0) {// 最后一名成员“同意”时，父任务完成
                        parent.setTransientVariable("yzjParentApprovl", true);
                        return true;
                    }
                    return false;
                }

            case "passByOne":
                // 一票通过
                nrOfActiveInstances = getLoopVariable(parent, NUMBER_OF_ACTIVE_INSTANCES);

                // Any auditType other than "approve" counts as a no. The audit fails only when the
                // last active instance finishes without an approval.
                if ("approve".equals(auditType)) {//只要有一个成员“同意”，父任务就结束。
                    parent.setTransientVariable("yzjParentApprovl", true);
                    return true;
                } else{
                    if (nrOfActiveInstances <= 0) {// 最后一名成员“否定”时，父任务完成
                        parent.setTransientVariable("yzjParentApprovl", false);
                        return true;
                    }
                    return false;
                }

            case "voteOnProportion":   //只要会签执行人完成度达到设置数值，立即结束任务
                // 按比例投票
                nrOfInstances = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                nrOfCompletedInstances = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                if(nrOfInstances > 0 && nrOfCompletedInstances > 0) {
                    // Completion percentage as a double. For example, 3 completed of 5 instances
                    // gives 100*3/5.0 = 60.0, which ends the vote when votePercentage is 60. The
                    // pass result then compares the approve count against the completed count.
                    double vp = 100 * nrOfCompletedInstances / Double.parseDouble(String.valueOf(nrOfInstances));
                    if(vp>=task.getVotePercentage()){
                        approveResult = getApproveCount(parent);
                        pass = WfUtils.isPassForVote(task.getPasstype(), task.getPassPercentage(), task.getPassfraction(), approveResult, nrOfCompletedInstances);
                        parent.setTransientVariable("yzjParentApprovl", pass);
                        return true; // 完成
                    }else{
                        return false;
                    }
                }
                return false;
            case "voteByPassProportion":   //只要超出或达到设置的比例，任务立即终止并通过
                nrOfInstances = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                nrOfCompletedInstances = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                if(nrOfInstances > 0 && nrOfCompletedInstances > 0) {
                    approveResult = getApproveCount(parent);
                    // WfUtils supplies both flags. The verdict is written, and true returned, only
                    // when "isover" is set; otherwise the audit keeps running.
                    Map<String, Boolean> result = WfUtils.isPassByPassProportion(task.getPasstype(), task.getPassPercentage(), task.getPassfraction(),
                        approveResult, nrOfCompletedInstances,nrOfInstances);
                    boolean isover = result.get("isover");
                    pass = result.get("ispass");
                    if(isover){
                        parent.setTransientVariable("yzjParentApprovl", pass);
                    }
                    return isover; // 完成
                }
                return false;
            case "allVote":
                // 全员投票
                nrOfActiveInstances = getLoopVariable(parent, NUMBER_OF_ACTIVE_INSTANCES);
                // All-vote waits for every instance to finish and then decides from the approve
                // count against the completed count.
                if (nrOfActiveInstances <= 0) {// 活动计数为0
                    nrOfCompletedInstances = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                    approveResult = getApproveCount(parent);

                    pass = WfUtils.isPassForVote(task.getPasstype(), task.getPassPercentage(), task.getPassfraction(),
                        approveResult, nrOfCompletedInstances);

                    parent.setTransientVariable("yzjParentApprovl", pass);
                    return true; // 完成
                }
                return false;

            case "custom": {
                //自定义业务模式，交由插件判断会审结果
                boolean result = false;
                nrOfInstances = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                nrOfCompletedInstances = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                nrOfActiveInstances = getLoopVariable(parent, NUMBER_OF_ACTIVE_INSTANCES);
                // The plugin named by the task's custom class name receives the three loop
                // counters and every comment from the child tasks, and returns whether the audit
                // is over and whether it passed.
                List<JointAuditInfo> auditInfo = getAuditInfo(parent, execution, variables);
                JointResultInfo jointResultInfo = new JointResultInfo(nrOfInstances, nrOfCompletedInstances, nrOfActiveInstances, auditInfo);
                CustomizedAuditResult customizedAuditResult;
                customizedAuditResult = (CustomizedAuditResult)ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CUSTOMBUSINESS,task.getCustomClassName(), execution, jointResultInfo);
                result = customizedAuditResult.isPass();
                // The verdict is written when the plugin says the audit is over or when no active
                // instances remain. Otherwise the plugin's pass flag is returned without writing
                // the parent variable.
                if(customizedAuditResult.isOver() || nrOfActiveInstances <= 0){
                    parent.setTransientVariable("yzjParentApprovl", result);
                    return true; // 完成
                }else if(nrOfActiveInstances <= 0 && !customizedAuditResult.isOver()){
                    throw new WFJointAuditResultException(ResManager.loadKDString("自定义会审业务模式插件处理有误，请检查插件逻辑",
                        "ParticipantCalculatorImpl_33", "bos-wf-engine", new Object[0]));
                }else {
                    return result;
                }
            }

        }

        return false;
    }

    private List<JointAuditInfo> getAuditInfo(DelegateExecution parent, DelegateExecution execution, Map<String, Object> variables) {
        // Only parent and its current task are read. Child task ids come from wf_hitaskinst rows
        // whose parenttaskid is that task.
        List<JointAuditInfo> jointAuditInfos= new  ArrayList<>();
        ORM orm = ORM.create();
        Long parentTask = ((ExecutionEntity)parent).getCurrentTask().getId();
        DynamicObjectCollection childTasks = orm.query("wf_hitaskinst", "id", new QFilter[] {new QFilter("parenttaskid", "=", parentTask)});
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject task : childTasks) {
            taskIds.add(task.getLong("id"));
        }
        QFilter qf1 = new QFilter("taskid", "in", taskIds);
        // Every comment row of those child tasks becomes one JointAuditInfo, holding the user id,
        // result number, decision type and message.
        DynamicObjectCollection doc = QueryServiceHelper.query("wf_hicomment", "message,resultnumber,decisiontype,userid", new QFilter[]{qf1});
        if(doc != null && doc.size()>0){
            for (DynamicObject dynamicObject : doc) {
                JointAuditInfo jointAuditInfo = new JointAuditInfo(dynamicObject.getLong("userid"), dynamicObject.getString(
                    "resultnumber"), dynamicObject.getString("decisiontype"), dynamicObject.getString("message"));
                jointAuditInfos.add(jointAuditInfo);
            }
        }
        return jointAuditInfos;
    }

    private Integer getLoopVariable(DelegateExecution execution, String variableName) {
        // Checks the execution's own local variable first, then each ancestor in turn. For
        // example, a counter held two levels up is found on the second step. A missing value gives
        // 0, and a non-Integer value throws ClassCastException.
        Object value = execution.getVariableLocal(variableName);
        DelegateExecution parent = execution.getParent();

        // 在多级的情况下，需要通过循环向上找，才能找到。
        while (value == null && parent != null) {
            value = parent.getVariableLocal(variableName);
            parent = parent.getParent();
        }

        return value != null ? (Integer)value : 0;
    }

    private Integer getApproveCount(DelegateExecution execution) {

        ORM orm = ORM.create();
        // Child tasks are found through the given execution's current task, so callers must pass
        // the parent that owns the joint-audit task.
        Long parentTask = ((ExecutionEntity)execution).getCurrentTask().getId();
        DynamicObjectCollection childTasks = orm.query("wf_hitaskinst", "id", new QFilter[] {new QFilter("parenttaskid", "=", parentTask)});
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject task : childTasks) {
            taskIds.add(task.getLong("id"));
        }
        QFilter qf1 = new QFilter("taskid", "in", taskIds);
        QFilter qf2 = new QFilter("decisiontype", "=", "approve");
        // Counts comment rows with decisiontype "approve", one per row, across all child tasks; a
        // null collection counts as 0.
        DynamicObjectCollection doc = orm.query("wf_hicomment", "id", new QFilter[] {qf1, qf2});

        return doc == null ? 0 : doc.size();
    }

    /**
     * 获取节点参与人
     *
     * @param processDefId
     *            流程定义id
     * @param procInstId
     *            流程实例id
     * @param taskActivityId
     *            计算哪个节点的参与人id
     * @param businessKey
     *            业务单据
     */
    @Override
    public List<Long> getNextTaskUsers(Long processDefId, Long procInstId, String taskActivityId, String businessKey,
        VariableScope variableScope, Map<String, String> nodeIdMapItAuditNumber,
        Map<String, String> nodeIdMapAgreePersonId, String lastAssign, Map<String, String> nodeIdMapExecutionType) {

        // Follows the same dynamic-versus-configured logic as getUserIds, with these differences:
        // macros in conditions are resolved through getNormalNextUser, the SSC check uses
        // BpmnModelUtil, there is no dismissed check, and disabled users are dropped silently
        // instead of causing an exception.
        BpmnModel bpmnModel  = ProcessDefinitionUtil.getBpmnModel(processDefId, procInstId);

        // The element is cast to UserTask, so a node id that resolves to another element type
        // throws ClassCastException.
        UserTask elem = (UserTask) bpmnModel.getFlowElement(taskActivityId);

        List<Long> enableUserList = new ArrayList<>();

        Set<Long> userSet = new LinkedHashSet<>();

        try {
            boolean isSSCApproval = (elem != null && BpmnModelUtil.instanceofSSCApprover(elem.getType()));
            if (!isSSCApproval && variableScope.hasVariableIgnoreCase("dynParticipant")) {
                Object dynParticipant = variableScope.getVariableIgnoreCase("dynParticipant");
                String  dynParticipantStr = dynParticipant == null ? "" : dynParticipant.toString();
                logger.info(String.format("calcPreParticipantWithDynamic[%s-%s-%s-%s]", procInstId, taskActivityId, businessKey, dynParticipantStr));
                List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(dynParticipantStr,  Map.class);
                List<Map<String, String>> matchedList = list.stream().filter( map -> map.get("nodeId").equals(taskActivityId)).collect(Collectors.toList());
                if(matchedList.isEmpty()){//当前节点未存储动态参与人,通过节点配置获取参与人
                    logger.info(String.format(ResManager.loadKDString("变量中未找到节点[%s]设置的动态参与人，从节点配置中获取参与人.",
                        "ParticipantCalculatorImpl_32", "bos-wf-engine", new Object[0]), taskActivityId));
                    userSet = getNormalNextUser(businessKey, variableScope, nodeIdMapItAuditNumber, nodeIdMapAgreePersonId,
                        lastAssign, nodeIdMapExecutionType, elem);
                }else{
                    for (Map<String, String> map: matchedList) {
                        String strUserIds = map.get("userIds");
                        if(strUserIds != null){
                            String[] sUserIds = strUserIds.split(",");
                            for (String uid: sUserIds) {
                                if(WfUtils.isNotEmpty(uid)){
                                    userSet.add(Long.valueOf(uid));
                                }
                            }
                        }
                    }
                    logger.info(String.format(ResManager.loadKDString("获取到动态参与人[%s]，", "ParticipantCalculatorImpl_33",
                        "bos-wf-engine", new Object[0]), WfUtils.listToString(userSet, ",")));
                    // The count is taken before filtering, so configured users replace the dynamic
                    // list only when dynamic ids existed and all were disabled.
                    int size = userSet.size();
                    List<Long> t = WfUtils.filterEnableUsers(new ArrayList<>(userSet));
                    userSet = new LinkedHashSet<>(t);
                    logger.info(String.format(ResManager.loadKDString("过滤无效参与人后剩余[%s]，", "ParticipantCalculatorImpl_34",
                        "bos-wf-engine", new Object[0]), WfUtils.listToString(userSet, ",")));
                    if(userSet.isEmpty() && size > 0){
                        logger.info(String.format(ResManager.loadKDString("动态参与人为空，重新从节点配置中获取参与人.",
                           "ParticipantCalculatorImpl_35", "bos-wf-engine", new Object[0])));
                        userSet = getNormalNextUser(businessKey, variableScope, nodeIdMapItAuditNumber, nodeIdMapAgreePersonId,
                            lastAssign, nodeIdMapExecutionType, elem);
                    }
                }
            }else{
                logger.info(String.format(ResManager.loadKDString("节点[%s-%s]无动态参与人设置，从节点配置中获取参与人.",
                    "ParticipantCalculatorImpl_36", "bos-wf-engine", new Object[0]), taskActivityId, elem.getName()));
                userSet = getNormalNextUser(businessKey, variableScope, nodeIdMapItAuditNumber, nodeIdMapAgreePersonId,
                    lastAssign, nodeIdMapExecutionType, elem);
                logger.info(String.format("calcParticipant[%s-%s-%s-%s]", procInstId, taskActivityId, businessKey, WfUtils.listToString(userSet,",")));

            }

            List<Long> userList = new ArrayList<>(userSet);

            // The listener plugin runs before the enabled check, so ids added by the plugin are
            // filtered too.
            if(elem != null) {
                userList = executeParticipantCalculatePlugin(userList, variableScope, elem, bpmnModel);
            }
            // Users missing from the enable map, or mapped to false, are excluded; the rest keep
            // the plugin's order.
            Map<Long, Boolean> enableUsers = UserServiceHelper.isUserEnable(userList);
            for (Long uid : userList) {
                if(enableUsers.get(uid) != null && enableUsers.get(uid)) {
                    enableUserList.add(uid);
                }
            }
        } catch (Exception e) {
            // The full stack trace is logged at info level and the same exception is rethrown
            // unchanged.
            logger.info(WfUtils.getExceptionStacktrace(e));
            throw e;
        }
        return enableUserList;
    }

    private Set<Long> getNormalNextUser(String businessKey, VariableScope variableScope,
        Map<String, String> nodeIdMapItAuditNumber, Map<String, String> nodeIdMapAgreePersonId, String lastAssign,
        Map<String, String> nodeIdMapExecutionType, UserTask elem) {
        // Null entries give an empty set. A node whose participant model is null throws
        // NullPointerException here.
        List<ParticipantModelEntityImpl> pmes = elem.getParticipant().getParticipant();
        Set<Long> userSet = new LinkedHashSet<>();
        if (pmes == null) {
            return userSet;
        }

        int conType = -1;
        ParticipantModelEntity defaultParticipantModelEntity = null;
        Set<Long> userSetWithNoCondition = new LinkedHashSet<>();
        for (ParticipantModelEntity pme : pmes) {
            if (pme == null) {
                continue;
            }
            // Unlike the private getUserIds, a default entry is set aside whatever the entry
            // count. It contributes only when at least one conditioned entry exists and none
            // matched.
            if (pme.getDefaultCondition() != null && pme.getDefaultCondition()) {
                defaultParticipantModelEntity = pme;
                continue;
            }

            String condition = pme.getConditionExpression();

            ConditionalRuleEntity conditionRule = pme.getCondrule();

            // 如果是无条件的
            if (conditionRule == null) {
                List<Long> rt = getUserIdsForCalculatorNextNode(pme, businessKey, variableScope, nodeIdMapAgreePersonId,
                    lastAssign);
                if (rt != null) {
                    userSetWithNoCondition.addAll(rt);
                }
            } else {
                //将条件表达式使用的宏替换 (in a copy of the rule: the cached model's row is shared by every command)
                conditionRule = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(
                    ConditionalRuleConvertUtil.conditionalRuleToJson(conditionRule));
                // The expression used for matching is the entry's own condition expression string,
                // after its macros are replaced using the audit-number, agreeing-person and
                // execution-type maps, the last assignee and the scope.
                conditionRule.setExpression(ConditionUtil.handleMacroForCalculateNextNode(condition,
                    nodeIdMapItAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, variableScope));
                // 若存在条件判断，则最终是否执行取决于条件匹配结果
                if (conType == -1) {
                    conType = 0;
                }
                if (match(conditionRule, variableScope)) {// 条件满足
                    List<Long> rt = getUserIdsForCalculatorNextNode(pme, businessKey, variableScope, nodeIdMapAgreePersonId,
                        lastAssign);
                    if (rt != null) {
                        userSet.addAll(rt);
                    }
                    conType = 1;
                }
            }
        }

        // 如果所有的条件均不满足，则选择“其他”
        if (conType == 0 && defaultParticipantModelEntity != null) {
            List<Long> rt =
                getUserIdsForCalculatorNextNode(defaultParticipantModelEntity, businessKey, variableScope, nodeIdMapAgreePersonId,
                    lastAssign);
            if (rt != null) {
                userSet.addAll(rt);
            }
        }
        // As in getUserIds, matched or default users come first and unconditional users are
        // appended, with duplicates dropped.
        userSet.addAll(userSetWithNoCondition);
        return userSet;
    }

    private List<Long> getUserIdsForCalculatorNextNode(ParticipantModelEntity participantModelEntity, String businessKey,
        VariableScope variableScope, Map<String, String> nodeIdMapAgreePersonId, String lastAssign) {

        // Same dispatch as the other type switch, except in two places. Relation entries also
        // receive the agreeing-person map and the last assignee. Other types read the entity
        // number by casting the scope to ExecutionEntity, so any other scope type throws
        // ClassCastException.
        String type = participantModelEntity.getType();

        if (PLUGIN.equals(type)) {
            return pluginParser.getUsers(variableScope, participantModelEntity);
        } else if (RELATION.equals(type)) {
            return relationParser.getUsersForCaculatorNextNode(variableScope, participantModelEntity, businessKey,
                nodeIdMapAgreePersonId, lastAssign);
        } else if (ROLE.equals(type)) {
            return roleParser.getUsers(participantModelEntity, variableScope, businessKey);
        } else if (PERSON.equals(type)) {
            return personParser.calcUserIds(participantModelEntity.getDynamicObject(), "",
                "");
        } else {
            // 接入统一参与人插件，包括二开标准参与人插件。
            return getUsersForOtherParser(participantModelEntity, businessKey, variableScope,
                ((ExecutionEntity)variableScope).getEntityNumber());
        }

    }



    @Override
    public boolean isYunzhjiaTaskAgree(DelegateExecution execution) {
        // Returns false unless the parent sits on a joint-audit task.
        DelegateExecution parent = execution.getParent();
        if(parent == null || !(parent.getCurrentFlowElement() instanceof YunzhijiaTask)){
            return false;
        }
        // When the parent has no current task, this execution takes its place. The task element,
        // the loop counters and the approve count are then read from it and its ancestors.
        if(null == parent.getCurrentTask()){//父执行实例无当前任务时，改用当前执行实例取参数
            parent = execution;
        }
        YunzhijiaTask yunzhijiaTask = (YunzhijiaTask)parent.getCurrentFlowElement();

        TaskEntity currentTask = ((ExecutionEntity)execution).getCurrentTask();

        // The decision is read from the child's own current task, whatever execution was chosen
        // above.
        Map<String, Object> variables = currentTask.getVariablesLocal();

        String auditType = (String)variables.get("auditType");

        String passType = yunzhijiaTask.getPasstype();
        double passPercentage = yunzhijiaTask.getPassPercentage();
        String passfraction = yunzhijiaTask.getPassfraction();
        int nrOfInstances;
        int nrOfCompletedInstances;
        int nrOfActiveInstances;
        int approveResult;
        switch (yunzhijiaTask.getBusinessModel()) {
            // Veto and pass-by-one models judge only this member's vote: "approve" is true and
            // anything else is false.
            case "oneVoteVeto":
                // 一票否决
                if ("approve".equals(auditType)) {
                    return true;
                }
                return false;
            case "passByOne":
                // 一票通过
                if ("approve".equals(auditType)) {
                    return true;
                }
                return false;
            case "voteOnProportion":   //只要会签执行人完成度达到设置数值，立即结束任务
                // 按比例投票
                nrOfInstances = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                nrOfCompletedInstances = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                if(nrOfInstances > 0 && nrOfCompletedInstances > 0) {
                    // Same percentage test as hasCompleted. For example, 2 completed of 4 gives
                    // 50.0. Only the pass result is returned and no parent variable is written.
                    double vp = 100 * nrOfCompletedInstances / Double.parseDouble(String.valueOf(nrOfInstances));
                    if(vp>=yunzhijiaTask.getVotePercentage()){
                        approveResult = getApproveCount(parent);
                        return WfUtils.isPassForVote(passType, passPercentage, passfraction, approveResult, nrOfCompletedInstances);
                    }else{
                        return false;
                    }
                }
                return false;
            case "voteByPassProportion":   //只要超出或达到设置的比例，任务立即终止并通过
                nrOfInstances = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                nrOfCompletedInstances = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                if(nrOfInstances > 0 && nrOfCompletedInstances > 0) {
                    approveResult = getApproveCount(parent);
                    Map<String, Boolean> result = WfUtils.isPassByPassProportion(passType, passPercentage, passfraction,
                        approveResult, nrOfCompletedInstances, nrOfInstances);
                    // Returns the pass flag even when the vote is not over.
                    return result.get("ispass");
                }
                return false;
            case "allVote":
                // 全员投票
                nrOfActiveInstances = getLoopVariable(parent, NUMBER_OF_ACTIVE_INSTANCES);
                if (nrOfActiveInstances <= 0) {// 活动计数为0
                    nrOfCompletedInstances = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                    approveResult = getApproveCount(parent);
                    return WfUtils.isPassForVote(passType, passPercentage, passfraction, approveResult, nrOfCompletedInstances);

                }
                return false;
            // Custom and unrecognised business models return false here; their outcome is settled
            // in hasCompleted.
            default:
                //其他业务模式在完成时处理，这里返回false使会签任务继续审批
                return false;
        }

    }

    private List<Long> getUsersForOtherParser(ParticipantModelEntity participantModelEntity, String businessKey,
        VariableScope variableScope, String entityNumber) {
        if (null == participantModelEntity) {
            // A null entry, an empty type or a missing DynamicObject gives Collections.EMPTY_LIST,
            // which is immutable.
            return Collections.EMPTY_LIST;
        }
        String type = participantModelEntity.getType();
        if (null == type || WfUtils.isEmpty(type)) {
            return Collections.EMPTY_LIST;
        }
        DynamicObject pme = participantModelEntity.getDynamicObject();
        if (null == pme) {
            return Collections.EMPTY_LIST;
        }
        // Lookup order: the cached parser for the type; then all extension participant configs;
        // then a class name derived from the type.
        IWorkflowPlugin parser = parsers.get(type);
        String parserClassMatch = null;
        if (parser == null) {

            List<ParticipantModelCfgEntity> cfgs =
                Context.getCommandContext().getParticipantModelCfgEntityManager().getExtendParticipantModelCfgs();
            if (null != cfgs && !cfgs.isEmpty()) {
                String parserClassTemp = null;
                // On a cache miss, every config with a parser class is instantiated and cached
                // under its own number, not only the one matching this type. Later lookups for
                // those types then hit the cache.
                for (ParticipantModelCfgEntity cfg : cfgs) {
                    if (null == cfg) {
                        continue;
                    }
                    parserClassTemp = cfg.getParser();
                    if (null != parserClassTemp && !WfUtils.isEmpty(parserClassTemp)) {
                        // Records the class name of the config whose number equals the type, even
                        // if that class fails to instantiate below.
                        if (type.equals(cfg.getNumber())) {
                            parserClassMatch = cfg.getParser();
                        }
                        try {
                            // A class that is not an IWorkflowPlugin throws KDException, which the
                            // catch below only logs, so that config is skipped.
                            Object obj = TypesContainer.createInstance(parserClassTemp);
                            if (obj instanceof IWorkflowPlugin) {
                                parsers.put(cfg.getNumber(), (IWorkflowPlugin)obj);
                            } else {
                                throw new KDException(WFErrorCode.participantParserNotFoundError());
                            }
                        } catch (Exception e) {
                            logger.info(
                                "kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl.getUserIds(ParticipantModelEntity, String, VariableScope) createInstance error: "
                                    + parserClassTemp);
                        }
                    }
                }
            }
            parser = parsers.get(type);
            // The derived class is tried only when no config matched. For example, type "post"
            // loads PostParticipantParser in this package. If a config matched but its class
            // failed, parser stays null and the remote call below uses that config's class name.
            if (null == parser && null == parserClassMatch) {
                parserClassMatch = getParserClass(participantModelEntity);
                try {
                    Object obj = TypesContainer.createInstance(parserClassMatch);
                    if (obj instanceof IWorkflowPlugin) {
                        parser = (IWorkflowPlugin)obj;
                        parsers.put(type, parser);
                    } else {
                        throw new KDException(WFErrorCode.participantParserNotFoundError());
                    }
                } catch (Exception e) {
                    logger.info(
                        "kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl.getUserIds(ParticipantModelEntity, String, VariableScope) createInstance error: "
                            + parserClassMatch);
                }

            }
        }
        DynamicObject model = null;
        // The bill model comes from a business-model scope or from a pre-computation scope's
        // transient bill; any other scope leaves it null here.
        if (variableScope instanceof BusinessModelVariableScope) {
            BusinessModelVariableScope variableScopeForBill = (BusinessModelVariableScope)variableScope;
            model = variableScopeForBill.getModel();
        } else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
            PreComputatorExecutionEntityImpl executionEntity = (PreComputatorExecutionEntityImpl)variableScope;
            model = executionEntity.getTransientBill();

        }
        // Without a local parser, the computation is handed to the external interface as a "class"
        // call with microservice TRUE. It receives the scope, the entry object and a model.
        if (null == parser) {
            if (null == variableScope) {
                return Collections.EMPTY_LIST;
            }
            AgentExecution agentExecution = (AgentExecution)variableScope;
            // When no model is available, the business object is loaded by key. If that also
            // fails, an empty DynamicObject of the entityNumber type is used, so the remote parser
            // always receives a non-null model.
            if (null == model) {
                model = WfUtils.findBusinessObject(agentExecution.getBusinessKey(), agentExecution.getEntityNumber());
                if (null == model) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    model = new DynamicObject(mainEntityType);
                }
            }

            HashMap<String, Object> map = new HashMap<>(3);
            map.put("type", "class");
            map.put("value", parserClassMatch);
            map.put("microservice", Boolean.TRUE);
            String str = ExternalInterfaceUtil.castObjectToJSON(map);
            Object[] args = new Object[] {(AgentExecution)variableScope, pme, model};
            return (List<Long>)ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.PARTICIPANT, str, args);
        }

        // The scope-aware calcUserIds is tried first, and a non-empty result is returned directly.
        List<Long> ret = parser.calcUserIds((AgentExecution)variableScope, pme, model);
        if (null != ret && !ret.isEmpty()) {
            logger.info(String.format("[%s-%s]计算的参与人是[%s]", type, businessKey, WfUtils.listToString(ret, ",")));
            return ret;
        }

        // Fallback call: it passes the model when one is known, otherwise the business key. Its
        // result is returned even when null or empty.
        if (null != model) {
            ret = parser.calcUserIds(pme, entityNumber, model);
        } else {
            ret = parser.calcUserIds(pme, entityNumber, businessKey);
        }
        logger.info(String.format("[%s-%s]计算的参与人是[%s]", type, businessKey, WfUtils.listToString(ret, ",")));

        return ret;
    }



}
