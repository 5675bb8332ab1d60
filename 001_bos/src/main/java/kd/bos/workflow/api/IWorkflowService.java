/*
 * Declares the contract callers use to drive workflow: reading process definitions and elements,
 * triggering and withdrawing processes for bills, completing, transferring, circulating and
 * coordinating tasks, comments and approval records, task lists, and admin actions on definitions
 * and instances. Many methods come as overload families that differ by one extra argument, or by a
 * plain String versus an ILocaleString message. A new variant belongs in a new overload, because
 * changing an existing signature breaks every implementation and caller. The interface holds no
 * state; every call names its bill, task or instance by id or business key.
 */
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * The workflow service as the host and other applications call it (also by name, through the
 * host's service dispatch): starting and triggering processes, handling tasks, comments, approval
 * records and the task lists.
 */
public interface IWorkflowService {
    /**
     * A process can be looked up from a bill and operation or from a process number and version;
     * each lookup has a matching elements call that returns the flow elements as a list.
     */
    WFProcess getProcessInfo(DynamicObject bill, String operation);

    List<WFFlowElement> getProcessElements(DynamicObject bill, String operation);

    WFProcess getProcessInfo(String number, String version);

    List<WFFlowElement> getProcessElements(String number, String version);

    void addNodeTemplate(NodeTemplate template);

    /**
     * The trigger overloads work by bill id and operation, by process number, by event number over
     * an array of bill ids, or on loaded DynamicObject arrays. All return void, so the call itself
     * tells the caller nothing about whether a process started.
     */
    void tryTriggerProcess(String billId, String operation, String entityNumber, Map<String, Object> variable);

    void tryTriggerProcessByProcNumber(String businessKey, String processNumber, String entityNumber, Map<String, Object> variables);

    void tryTriggerProcessByEvent(String entityNumber, String[] billIds, String eventNumber, Map<String, Object> variables);

    void tryTriggerProcess(DynamicObject[] objs, String operation, Map<String, Object> variable);

    void tryTriggerProcessByProcNumber(DynamicObject[] objs, String processNumber, Map<String, Object> variables);

    List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(String businessKey);

    /**
     * The map is keyed by a Long id, and each value is a map of variables for that id.
     */
    void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> variables);

    /**
     * canWithdraw answers for the given bills with a map from String to string lists. withdraw
     * acts on one bill and returns nothing, while batchWithdraw acts on an array and reports back
     * as a single String.
     */
    Map<String, List<String>> canWithdraw(DynamicObject[] objs);

    void withdraw(DynamicObject obj, String operationName);

    String batchWithdraw(DynamicObject[] objs, String operationName);

    /**
     * inProcess takes only the business key with no entity number; getInProcessDataEntity takes an
     * array of extended data entities and returns an array of the same type.
     */
    boolean inProcess(String businessKey);

    ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] dataEntities);

    Map<String, List<Comment>> getLastNodesComments(List<String> businessKeys);

    void updateTrdRelatedProcComment(String relationValue, Comment comment);

    void addTrdComment(ThirdCommentInfo thirdCommentInfo);

    void updateTrdComment(ThirdCommentInfo thirdCommentInfo);

    /**
     * These factory methods hand out the Comment, ThirdCommentInfo and IApprovalRecordItem
     * instances that the comment and record calls take, so callers need no concrete classes.
     */
    Comment createNewComment();

    ThirdCommentInfo createNewTrdComment();

    IApprovalRecordItem createApprovalRecordItem();

    /**
     * In the paged task lists, start and limit bound the page, uid names the user as a String, and
     * sqlFilterMap narrows the rows. The overloads with orderBy add a sort order; the others leave
     * the order to the implementation.
     */
    DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap);

    DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap, String orderBy);

    DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap);

    DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap, String orderBy);

    /**
     * The flowchart viewers take the page id of the calling form; the overloads add the entity
     * number, the open style and a process definition id one at a time.
     */
    void viewFlowchart(String pageId, OpenStyle style, Object billId, Long procDefId);

    void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId);

    void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId, OpenStyle style);

    void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId, OpenStyle style, Long procDefId);

    boolean isUserBelongToRole(Long userId, String roleNumber);

    /**
     * Model access covers listing by application or by category, reading one deployed model as a
     * String by its primitive long id, and deploying from String content.
     */
    DynamicObject[] getModelByAppId(String appId);

    String getDeployModel(long modelId);

    void deployModel(String content);

    DynamicObject[] getAllProcessCategory();

    DynamicObject[] getModelByProcessCategoryId(Long processCategoryId);

    List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey);

    Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId);

    /**
     * Transfer comes as taskTransferNew and taskTransfer with a plain String opinion, one
     * taskTransfer with an ILocaleString opinion, and a further overload below that also takes a
     * dynInfo map.
     */
    void taskTransferNew(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe);

    void taskTransfer(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe);

    void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe);

    /**
     * taskCirculate handles one task and returns a map. taskCirculateForBatch takes many tasks
     * plus a sender and returns a BatchOperateResult; its arguments match the fields of
     * TaskCirculateRequestParams.
     */
    Map<String, Object> taskCirculate(Long taskId, List<Long> userIds, ILocaleString circulationMsg);

    BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds, Long senderUserId, ILocaleString circulationMsg);

    /**
     * The coordination overloads add an owner id, or a dynInfo map further below;
     * taskCoordinateRequestWithdraw names the task and the list of coordinator ids it applies to.
     */
    String taskCoordinate(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic);

    String taskCoordinate(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic, Long ownerId);

    String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds);

    Object getNodeProp(Long processInstanceId, String nodeId, String propName);

    /**
     * Multi-language resources are passed as maps: ids per application, words per resource id,
     * then a words map that is either applied or packaged.
     */
    List<Long> getWorkflowMultiLanguageIdsByAppId(String applicationId);

    Map<String, Object> getWorkflowMultiLanguageWords(Long resourceId);

    void applyWorkflowMultiLanguageWords(Map<String, Object> mutiLangDatas);

    Map<String, Object> makeWorkflowMultiLanguagePackage(Map<String, Object> mutiLangDatas);

    Long getProcessInstanceIdByBusinessKey(String businessKey);

    Map<String, Object> getProcessInstancePropertiesByBusinesskey(String businessKey);

    Map<String, Object> checkMetadataNumberUniqueness(String entityKey);

    void rebuildAllMetadataOfBillSummaryCfg(String summaryTplId, final String billSummaryCfgNumber);

    void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummmaryConfigObject);

    Map<String, Object> getWfAssignPersons(String formId, final String opKey, DynamicObject dataEntity, Map<String, Object> param);

    Map<String, Object> getSensitiveFieldInfo(String entityId, DynamicObject[] dataEntities, String operationKey, Map<String, Object> wfVar, String category, boolean fromApi);

    void setProcessInstanceVariable(Long procInstId, String variableName, Object value);

    void setDynPanticipant(Long taskId, List<Map<String, String>> list);

    DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start, Integer limit, String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter);

    /**
     * batchAgreeTask takes its task ids in one String rather than a list and returns a String. The
     * overloads swap the plain opinion for an ILocaleString and add a terminal way.
     */
    String batchAgreeTask(String taskIds, String opinion);

    String batchAgreeTask(String taskIds, String opinion, String terminalWay);

    String batchAgreeTask(String taskIds, ILocaleString opinion);

    String batchAgreeTask(String taskIds, ILocaleString opinion, String terminalWay);

    String addSign(Long taskId, AddSignInfo addSignInfo);

    IPreComputorRecord getPreComputorRecord(Long procInstId);

    /**
     * Takes a primitive long, so a null id cannot be passed, unlike most id arguments here, which
     * are boxed Long.
     */
    void abandonProInstance(long proInstanceId);

    void addJointAuditParticipants(String businesskey, String nodeId, List<Long> userIds, Map<String, String> variables);

    void removeJointAuditParticipants(String businesskey, String nodeId, List<Long> userIds);

    /**
     * These two act on instances by user id; the instance-level suspend and revoke calls appear
     * further below.
     */
    void suspendProcessInstanceByUserId(Long userId, ILocaleString suspendReason);

    void activateProcessInstanceByUserId(Long userId);

    List<Map<String, Object>> getProcessWindowRecords(String businessKey);

    List<Map<String, Object>> getProcessWindowRecords(Long procDefId, DynamicObject billObj);

    void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe, Map<String, Object> dynInfo);

    String taskCoordinate(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic, Map<String, Object> dynInfo);

    /**
     * The completeTask overloads work either by business key and node id with a checkUser flag, or
     * by task id; each form has a variant that also passes variables.
     */
    void completeTask(String businessKey, String nodeId, Long userId, String decOptionNumber, String auditMessage, boolean checkUser);

    void completeTask(String businessKey, String nodeId, Long userId, String decOptionNumber, String auditMessage, boolean checkUser, Map<String, Object> variables);

    void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage);

    void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage, Map<String, Object> variables);

    /**
     * Reminders for one instance return a map, with or without a type; the array form covers many
     * instances and returns a BatchOperateResult.
     */
    Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type);

    Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg);

    BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg);

    /**
     * Coordination replies carry attachments as a list of maps; the second overload names the
     * replying user explicitly.
     */
    void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, List<Map<String, Object>> attch);

    void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, List<Map<String, Object>> attch, Long userId);

    ILocaleString getProcessSubjectByBusinessKey(String businessKey);

    List<Map<String, Object>> getOperationLogs(Long processInstanceId, String type);

    List<Map<String, Object>> getOperationLogByTaskId(Long taskId);

    FormShowParameter getAllowPersonParameter(final Map<String, String> variables, DynamicObject dataEntity, final CloseCallBack closeCallBack, String scene);

    void withdrawTaskByBusinessKeyAndUserId(String businessKey, Long userId);

    /**
     * One call gives the decision options of a task; the other gives the reject nodes for a chosen
     * option number. rejectToInnerNode below takes a list of inner node ids plus a skipPath flag.
     */
    List<WFDecisionOption> getApprovalDecisionOptions(Long taskId);

    List<WFRejectNodesModel> getRejectNodes(Long taskId, String decisionOptionNumber);

    List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey);

    List<Long> getAutoCoorinateUsers(Long taskId);

    Map<String, Object> getPageVariables(Long taskId);

    List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type);

    Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber);

    void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants);

    Boolean existProcDefByEntityNumber(String entityNumber);

    List<String> getArchiveRouteKeys(String archiveEntity, List<ArchiveRouteIndexCondition> archiveRouteIndexConditions);

    Map<String, Object> batchAuditByBusinesskeys(List<String> businessKeys, Map<String, Object> param);

    void tryCloseBizFlow(List<String> bos);

    void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> targets);

    void rejectToInnerNode(Long taskId, Long userId, String decOptionNumber, String auditMessage, List<String> innerNodeIds, boolean skipPath, Map<String, Object> variables);

    /**
     * getEnabledProcesses yields EnabledProcessInfo values for one bill and operation;
     * getEnabledProcessCount takes no arguments and returns a primitive long.
     */
    List<EnabledProcessInfo> getEnabledProcesses(DynamicObject dataEntity, String operation);

    long getEnabledProcessCount();

    /**
     * The withdraw variants cover a transferred task, a plain task and a historic coordination
     * reply, each with the acting user's id.
     */
    Map<String, Object> withdrawTransferTask(Long taskId, Long ownerId);

    void withdrawTask(Long taskId, Long userId);

    void withdrawCoordinateTaskReply(Long historicTaskId, Long userId);

    List<Map<String, Object>> getEnabledProcDefByEntityNumber(String entityNumber);

    Map<String, Object> getProcDefById(Long procDefId);

    void disableProcess(Long procDefId);

    void enableProcess(Long procDefId);

    /**
     * Schemes and their elements can be reached by scheme id or by scheme number, and a
     * definition's schemes can be listed by definition id.
     */
    Map<String, Object> getProcSchemeBySchemeId(Long schemeId);

    Map<String, Object> getProcSchemeBySchemeNumber(String schemeNumber);

    List<WFFlowElement> getProcElementsByProcDefId(Long procDefId);

    List<WFFlowElement> getProcElementsBySchemeId(Long schemeId);

    List<WFFlowElement> getProcElementsBySchemeNumber(String schemeNumber);

    List<Map<String, Object>> getProcSchemesByProcDefId(Long procDefId);

    /**
     * Takes the version as a String, like getProcessInfo(String, String).
     */
    Map<String, Object> getProcDefByNumberAndVerson(String processNumber, String version);

    Map<String, Object> getVariablesByProcInstId(Long procInstId, String[] variableKeys);

    /**
     * Instance control by id: suspend, revoke the suspension, abort, and jump; jumpToNode takes
     * the destination id before the source id, so swapping them reverses the move.
     */
    void suspendProcessInstanceByProcessInstanceId(Long processInstanceId);

    void revokeSuspendProcessInstancesByIds(Long processInstanceId);

    void abortProcessInstance(Long procInstId);

    void jumpToNode(Long procInstId, String destId, String srcId);

    /**
     * Takes the role list as another system sends it and reports the outcome as a
     * WorkflowRoleResult.
     */
    WorkflowRoleResult updateWorkflowRole(List<WorkflowRole> roles);

    Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);

    /**
     * Takes a caller-built WFProcess together with the bill's business key, operation, entity
     * number and variables.
     */
    void createProcessAndStart(String businessKey, String operation, String entityNumber, Map<String, Object> variables,
            WFProcess wfProcess);
}
