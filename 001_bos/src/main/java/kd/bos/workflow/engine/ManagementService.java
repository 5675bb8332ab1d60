/*
 * The administrative entry point of the workflow engine. It covers delegate settings, model
 * version comparison, process instance control, workflow roles, dynamic config schemes, base data
 * references and startup conditions. validateApi returns null or an error code, so a caller checks
 * it before the matching operation, such as a node jump. The base data reference methods work on
 * the same process definition and scheme pair that the IBaseDataProcessor implementations record
 * against. Data and count methods that take the same filters pair up for paging.
 */
package kd.bos.workflow.engine;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import java.util.Set;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;

/**
 * Engine administration; its calls run as commands through the engine's command executor.
 */
public interface ManagementService {

    List<DelegateSettingEntity> getEnableDelegateSettingEntities(Long curDelegateId);

    /**
     * The change log entries that turn the original model JSON into the new one; properties named
     * in ignoredProps are left out.
     */
    List<ModelModifyLogEntity> compareVersionDifference(String modelJson, String origModelJson, IModelModifyLog entity,
            Set<String> ignoredProps);

    /** Null when the API call may go on, else the EngineAPIExceptionEnum code why not ("suspended" for a jump on a suspended instance). */
    String validateApi(Long id, String type);

    /**
     * The same null-or-code contract, for a task operation that carries add-sign information.
     */
    String validateApi(Long taskId, String type, AddSignInfo addSignInfo);

    /**
     * The same contract for a jump of the given instance from srcNodeId to destNodeId, which are
     * the arguments jumpToNode takes.
     */
    String validateApi(Long processInstanceId, String type, String srcNodeId, String destNodeId);

    void jumpToNode(long processInstanceId, String destNodeId, boolean isSuspend, String srcNodeId);

    void jumpToNode(long processInstanceId, String destNodeId, String srcNodeId);

    void abandonProcessInstance(long processInstanceId, ILocaleString cause);

    void abandonProInstance(Long processInstanceId);

    void suspendProcessInstanceByProcessInstanceId(Long processInstanceId);

    /**
     * Takes both the dead letter job id and the process instance id, whereas
     * revokDeadLetterEventJob below takes the job id alone.
     */
    void revokeSuspendProcessInstancesByIds(Long deadLetterJobId, Long processInstanceId);

    /**
     * Pairs with activateProcessInstanceAndRuleByUserId through the same user id; only suspending
     * takes a reason.
     */
    void suspendProcessInstanceAndRuleByUserId(Long userId, ILocaleString suspendReason);

    void activateProcessInstanceAndRuleByUserId(Long userId);

    boolean isUserBelongToRole(Long userId, String roleNumber);

    WorkflowRoleResult updateWorkflowRoleApi(List<WorkflowRole> roles);

    List<Map<String, Object>> getBillPageByType(String entityId, String modelType);

    void cleanMultiLangDirtyData(String tables);

    void insertBaseChangeLogsEntity(Long baseFormId, String type, String op, ILocaleString title, ILocaleString detail,
            String modifier);



    DynamicObjectCollection getBillSubjectModelData(String entityName, int start, int limit, List<QFilter> filters,
            String orderBy);

    void revokDeadLetterEventJob(Long deadLetterJobId);

    /**
     * Returns the scheme's model as a string, while getDynamicConfigSchemeBpmnModel returns it as
     * a BpmnModel.
     */
    String getDynamicConfigSchemeModelString(Long schemeId);

    BpmnModel getDynamicConfigSchemeBpmnModel(Long schemeId);

    List<Map<String, Object>> getJumpNodes(Long executionId);

    long getBillSubjectModelCount(String field, List<QFilter> filters, boolean distinct);

    void updateStartUpConditionalRule(Long procDefId, ConditionalRuleEntity condRule, boolean isDelete, String condRuleId);

    /** Builds the base data reference records of the process definition and scheme afresh. */
    void initBaseDataRef(Long procDefId, Long schemeId);

    List<BaseDataRefRecordEntity> getBaseDataRefEntities(String type, Long value);

    boolean isLatestProcessDefinition(Long procDefId);

    List<DynamicConfigSchemeEntity> getDynamicConfigSchemeByProcDefId(Long procDefId, boolean excludeSuspended);

    DynamicConfigSchemeEntity createDefaultConfigScheme(Long procDefId, boolean enable);

    void deleteDynamicConfigScheme(Long schemeId);

    void updateDynamicConfigScheme(DynamicConfigSchemeEntity scheme);

    /**
     * Takes the new and original model JSON, the same pair compareVersionDifference compares,
     * together with the condition JSON and initedProps.
     */
    void updateDynamicConfigScheme(DynamicConfigSchemeEntity scheme, String modelJson, String origModelJson,
            String conditionJson, Set<String> initedProps);

    List<DynamicConfigSchemeEntity> getDynamicConfigSchemeByFilters(QFilter[] filters);

    /**
     * Counts the schemes that match the same filters getDynamicConfigSchemeByFilters takes.
     */
    Long getConfigSchemeCountByFilters(QFilter[] filters);

    List<BpmStartupItem> findBpmStartupItemsByProcDefId(Long procDefId);

    void updateBpmStartupCondition(Long procDefId, List<BpmStartupItem> items);



}
