package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.cmd.job.HandleResult;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.impl.util.TaskHandleState;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.engine.repository.Model;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.validation.ValidationError;

/** 流程仓库Service */
public interface RepositoryService {

    /** 获取DeploymentBuilder */
    DeploymentBuilder createDeployment();

    /** 根据流程定义id挂起流程定义 */
    ProcessDefinitionEntity suspendProcessDefinitionById(Long processDefinitionId);

    /** 根据流程定义id激活流程定义 */
    void activateProcessDefinitionById(Long processDefinitionId);

    /**
     * 根据流程定义id获取流程定义
     *
     * @return 流程定义对应的ProcessDefinition对象
     */
    ProcessDefinition getProcessDefinition(Long processDefinitionId);

    /** 根据ids和状态返回有订阅信息OrgType个数 */
    long countOrgTypesByState(List<Long> ids, boolean isStart);

    /**
     * 判断流程定义是否已被挂起
     *
     * @param processDefinitionId
     */
    boolean isProcessDefinitionSuspended(Long processDefinitionId);

    /** 所有引入流程开关全开 */
    boolean isAllProcessDefinitionEnable(List<Long> ids);

    /** 所有引入流程开关全关 */
    boolean isAllProcessDefinitionDisable(List<Long> ids);

    /**
     * 根据流程定义id获取BpmnModel(从流程定义取模型)
     *
     * @return 流程定义对应的BpmnModel对象
     */
    BpmnModel getBpmnModel(Long processDefinitionId, Long appId);

    /**
     * 根据流程定义id或modelId获取BpmnModel(优先从流程定义取)
     *
     * @return 流程定义对应的BpmnModel对象
     */
    BpmnModel getBpmnModel(Long processDefinitionId, Long modelId, Long appId);

    /**
     * 保存模型
     *
     * @param model
     * @param billformMap
     */
    Map<String, Object> saveModel(Model model, Map<String, Object> billformMap);

    /**
     * 保存并发布模型
     */
    void saveAndPublish(Model model, Map<String, Object> billformMap);

    /** 根据modelId 删除模型 */
    void deleteModel(Long modelId);

    /** 根据modelId 删除模型 */
    void deleteModels(Long[] modelId);

    /**
     * 根据条件查找模型
     * 
     * @param filters 查询条件，如果有多个条件默认是逻辑与
     */
    List<ModelEntity> findModelsByFilters(QFilter[] filters);

    /**
     * 根据条件查找实体
     * 
     * @param filters 查询条件，如果有多个条件默认是逻辑与
     */
    <T extends Entity> List<T> findEntitiesByFilters(String entityType, QFilter[] filters);

    /**
     * 根据条件查找实体
     * 
     * @param filters 查询条件，如果有多个条件默认是逻辑与
     */
    <T extends Entity> List<T> findEntitiesByFilters(String entityType, QFilter[] filters, String orderBy,
        String selectProperties);

    /**
     * 获取模型的详细信息
     * 
     * @param modelId
     * @return 模型
     */
    Model getModel(Long modelId);

    /**
     * 根据查询条件获取符合条件的model个数
     *
     * @param modelQueryBuilder
     */
    Long getModelCountByQuery(EntityQueryBuilder<ModelEntity> modelQueryBuilder);

    /**
     * 测试流程定义正确性
     * 
     * @param processDefinitionIds 流程定义id列表
     * @return 错误信息
     */
    List<ValidationError> validateProcesses(List<Long> processDefinitionIds);

    /**
     * 校验条件组合规则
     * 
     * @return 错误信息
     */
    List<ValidationError> validateProcesses(BpmnModel bpmnModel, ConditionalRuleEntity rule);

    /**
     * 根据资源Id获取资源对象
     * 
     * @param resourceId
     */
    ResourceEntity getResourceById(Long resourceId);

    /**
     * 根据部署Id获取资源对象
     * 
     * @param deploymentId
     */
    ResourceEntity getResourceByDeploymentId(Long deploymentId);

    /**
     * 根据流程定义Id获取资源对象
     * 
     * @param processDefineId
     */
    ResourceEntity getResourceByProcDefId(Long processDefineId);

    /**
     * 根据模型id和类型获取资源对象
     * 
     * @param modelId
     * @param type
     */
    ResourceEntity getResourceByModelIdAndType(Long modelId, String type);

    /**
     * 根据参与者配置ID获取参与者对象
     * 
     * @param participantId
     */
    ParticipantModelEntity getParticipantById(Long participantId);

    /**
     * 发布流程定义(从模型发布流程定义)
     * 
     * @param modelIds
     */
    void publish(Long[] modelIds);

    /**
     * 发布流程定义(从模型定义成流程定义)
     * 
     * @param modelIds
     * @param extDataMap key:处理类名 value:数据
     */
    Long publish(Long[] modelIds, Map<String, Map<String, Object>> extDataMap);

    /**
     * 保存业务流程实体
     * 
     * @param billSubjectModelEntity
     */
    Long saveBillSubject(BillSubjectModelEntity billSubjectModelEntity);

    /**
     * 更新业务流程实体
     * 
     * @param billSubjectModelEntity
     */
    void updateBillSubject(BillSubjectModelEntity billSubjectModelEntity);

    /**
     * 查询业务流程实体
     * 
     * @param billSubjectNumber
     */
    BillSubjectModelEntity findBillSubject(String billSubjectNumber);

    /**
     * 保存或者更新实体
     *
     * @param entity
     */
    Entity saveOrUpdateEntity(final Entity entity);

    /**
     * 删除实体
     *
     * @param objId
     * @param entityType
     */
    void deleteEntity(Long objId, String entityType);

    /**
     * 根据id和类型获取实体
     *
     * @param objId
     * @param type
     */
    <T extends Entity> T findEntityById(Long objId, String type);

    /**
     * 用最少的字段获取实体
     */

    <T extends Entity> T findEntityById(Long objId, String type, String fields);

    /**
     * 删除业务流程配置信息
     * 
     * @param processConfigId
     */
    void deleteProcessConfigById(Long processConfigId);

    /**
     * 当前流程定义引用的条件组合规则列表
     * 
     * @param processDefinitionId
     */
    List<HistoricConditionalRuleEntity> getHistoricConditionalRules(Long processDefinitionId);

    /**
     * 根据id获取条件规则
     * 
     * @param processDefinitionId
     */
    ConditionalRuleEntity getConditionalRuleById(Long processDefinitionId);

    /**
     * 根据流程定义id获取业务流程配置信息
     * 
     * @param procDefId
     */
    ProcessConfigEntity getProcessConfigByProcDefId(Long procDefId);

    /**
     * 获取流程定义列表数据
     * 
     * @param startIndex 起始下标
     * @param limit 获取条目数
     * @param queryFilters 查寻条件
     * @param sortString 排序
     */
    DynamicObjectCollection getProcessDefinitionData(int startIndex, int limit, List<QFilter> queryFilters,
        String sortString);

    /**
     * 获取流程定义总条目数
     * 
     * @param queryFilters
     */
    long getProcessDefinitionCount(List<QFilter> queryFilters);

    /**
     * 获取流程定义列表数据（流程配置界面）
     * 
     * @param startIndex
     * @param limit
     * @param whereSql
     * @param parameters
     */
    DynamicObjectCollection getProcessDefinitionInfoData(int startIndex, int limit, String whereSql,
        List<Object> parameters);

    /**
     * 获取流程定义总条目数（流程配置界面）
     * 
     * @param whereSql
     * @param parameters
     */
    long getProcessDefinitionInfoCount(String whereSql, List<Object> parameters);

    /**
     * 复制模型，成功之后返回Id
     * 
     * @param modelId
     * @param params
     */
    Long dulicateAndSaveModel(Long modelId, Map<String, Object> params);

    /**
     * 获取模型编码后缀
     * 
     * @param params
     */
    int getModelKeyAutoNumber(Map<String, String> params);

    /**
     * 根据部署Id获取流程定义
     * 
     * @param deployId
     * @param bizObjectId
     */
    ProcessDefinitionEntity getProcessdefineByDeploymentId(Long deployId, String bizObjectId);

    /**
     * 根据id获取流程定义
     * 
     * @param procDefId
     */
    ProcessDefinitionEntity getProcessdefineById(Long procDefId);

    /**
     * 根据部署id获取部署
     *
     * @param deployId
     */
    DeploymentEntity getDeploymentById(Long deployId);

    /**
     * 根据用户任务获取参与者配置
     * 
     * @param taskId
     * @param type
     */
    List<ParticipantModelEntity> getParticipantByTaskId(Long taskId, String type);

    /**
     * 获取单据表单配置信息
     * 
     * @param cardParamMap
     */
    Object getPageAttrCfg(String cardParamMap, Long procDefId, Long taskId, String actionId, String model,
        Boolean isAdjust);

    /**
     * 获取流程类别
     * 
     * @param cateGoryId
     */
    ProcessCategoryEntity getCateGory(Long cateGoryId);

    /**
     * 获取邮件或消息服务订阅实体
     * 
     * @param busObjectId
     * @param type
     */
    EventSubscriptionEntity getEventSubScrByProcdefId(Long busObjectId, String type);

    /**
     * 根据模型编码判断模型是否唯一
     * 
     * @param modelKey
     */
    boolean validateUniqueModelByKey(String modelKey);

    /**
     * 获取已部署和未部署的子流程
     * 
     * @param procDefId
     */
    Map<String, List<Long>> getSubProcIdsClassifiedByDeployState(Long procDefId);

    /**
     * 根据单据主键查询单据实体
     * 
     * @param number
     */
    BillSubjectModelEntity findBillSubjectByPkid(String number);

    /**
     * 独立信息服务获取审批意见
     * 
     * @param pi
     * @param bizObjectID
     * @param isFilterSelfInstance
     */
    List<ApprovalHistoryRecord> getApprovalHistoryRecords(Long pi, String bizObjectID, boolean isFilterSelfInstance);

    /**
     * 获取审核点的历史审批意见
     *
     * @param pi
     * @param point
     */
    List<AuditPointHistoryRecord> getAuditPointHistoryRecords(Long pi, String point);

    /**
     * 保存任务中心规则
     * 
     * @param taskCenterRuleEntity
     */
    void saveOrUpdateTaskCenterRule(TaskCenterRuleEntity taskCenterRuleEntity);

    /**
     * 创建流程定义查询对象
     */
    EntityQueryBuilder<ProcessDefinitionEntity> createProcessDefinitionQuery();

    /**
     * 创建部署实例查询对象
     */
    EntityQueryBuilder<DeploymentEntity> createDeploymentQuery();

    /**
     * 创建模型实例查询对象
     */
    EntityQueryBuilder<ModelEntity> createModelQuery();

    /**
     * 根据应用id获取所有的流程类别
     *
     * @param appId
     */
    List<ProcessCategoryEntity> getProcateByApplicationId(String appId);

    /**
     * 根据父类别id获取子类类别
     * 
     * @param parentId
     */
    List<ProcessCategoryEntity> getProcateByParentId(Long parentId);

    /**
     * 根据父类别id和应用id获取子类类别
     * 
     * @param parentId
     * @param appId
     */
    List<ProcessCategoryEntity> getProcateByParentId(Long parentId, String appId);

    /**
     * 根据id获取流程类别
     * 
     * @param cateorgId
     */
    ProcessCategoryEntity getProcateById(Long cateorgId);

    /**
     * 获取指定父类别下的子类别的标识相同的个数
     * 
     * @param parentId
     * @param number
     */
    long getProcessCategoryCountByNumber(Long parentId, String number);

    /**
     * 获取指定父类别下的子类别的名称相同的个数
     * 
     * @param parentId
     * @param name
     */
    long getProcessCategoryCountByName(Long parentId, String name);

    /**
     * 根据所选id批量删除流程类别
     * 
     * @param ids
     */
    Void deleteProcessCategoriesByIds(List<Long> ids);

    /**
     * 删除流程类别
     * 
     * @param processCategory
     */
    void deleteProcessCategory(ProcessCategoryEntity processCategory);

    /**
     * 获取顶级流程类别
     */
    ProcessCategoryEntity getRootProcessCategory();

    /**
     * 根据key获取最新版本流程定义
     * 
     * @param key
     */
    ProcessDefinitionEntity getLatestProcessDefinitionByKey(String key);

    /**
     * 获取有模型的DynamicObject
     */
    DynamicObject[] getModelByAppId(String appId);

    /**
     * 部署流程定义
     * 
     * @param deployModel 部署模型实体类
     * @param overwriteStrategy 覆盖已存在的流程策略 true覆盖 false不覆盖
     */
    public void deployModel(DeployModel deployModel, boolean overwriteStrategy);

    /**
     * 部署流程定义
     * 
     * @param deployModel
     * @param overwriteStrategy
     * @param isImportScheme 是否是导入业务方案
     */
    public void deployModel(DeployModel deployModel, boolean overwriteStrategy, Boolean isImportScheme);

    /**
     * 获取导出的部署模型数据
     * 
     * @param processId 流程定义id
     */
    DeployFile getDeployModel(long processId);

    /**
     * 导入业务方案
     * 
     * @param exportScheme
     * @param overwriteStrategy
     */
    Map<String, Object> importScheme(ExportScheme exportScheme, boolean overwriteStrategy);

    /**
     * 导入业务方案
     * 
     * @param importParameterList
     */
    List<ValidationError> importSchemes(List<ImportSchemeParameter> importParameterList);

    /***
     * 获取业务流程方案DeployFile
     * 
     * @param procDefId
     */
    DeployFile getExportScheme(long procDefId);

    /***
     * 获取节点模板DeployFile
     * 
     * @param modelNumber
     */
    DeployFile getExportNodeTemplate(String modelNumber);

    /**
     * 获取全部流程类别
     */
    DynamicObject[] getAllProcessCategory();

    /**
     * 获取流程类别下的流程定义
     *
     * @param procatId
     */
    DynamicObject[] getModelByProcessCategoryId(Long procatId);

    /**
     * 获取扩展的参与者模型类型
     */
    List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs();

    /**
     * 获取消息服务配置
     */
    List<MessageServiceConfig> getMessageConfigs();

    /**
     * 根据ParticipantModelCfgEntity的编号查询ParticipantModelCfgEntity
     * 
     * @param cfgNumber 编号
     */
    ParticipantModelCfgEntity getParticipantModelCfgEntityByCfgNumber(String cfgNumber);

    /**
     * 获取指定实体的所有条件分组
     * 
     * @param bizObjectId 实体编码
     */
    List<Map<String, Object>> getConditionsByExpression(String bizObjectId);

    /**
     * 根据编码获取业务方案分组条件
     * 
     * @param number 编码
     */
    ExpressionExtEntity findExpressionExtEntityByNumber(String number);

    /**
     * 关闭指定流程的其它流程定义
     * 
     * @param procDef 保留的流程定义
     */
    Void disableOtherProcess(final ProcessDefinitionEntity procDef);

    /**
     * 验证条件组合
     * 
     * @param procDefId
     * @param params 需要替换的参数
     * @return key：节点id,value:中文意见
     */
    Map<String, String> validateChildrenSchemesConditions(Long procDefId, Map<String, Object> params);

    /***
     * 根据流程定义获取业务方案
     * 
     * @param procDefId
     */
    List<DynamicConfigSchemeEntity> getDynamicConfigSchemeEntitysByProcessdefineId(Long procDefId);

    /**
     * 清理流程实例运行时相关数据
     * 
     * @param procInstId
     */
    Void deleteAllRuntimeDatasByProcessInstanceId(Long procInstId);

    /**
     * 根据filters在流程中心定义中查询子流程定义
     *
     * @param filters
     */
    List<ProcessDefinitionEntity> findSubProcDefsByFilters(QFilter[] filters);

    /**
     * 判断实例是自动过渡还是直接结束
     * 
     * @param piId
     */
    ProcessInstanceHandleState isProcessInstanceHandled(Long piId);

    /**
     * 判断任务是自动化任务还是警告
     * 
     * @param oldTaskId
     */
    TaskHandleState isTaskHandled(String oldTaskId);

    /**
     * 重新安排审批人
     *
     * @param billEntity
     * @param processConfig
     * @param targetOrgIds 原始指派人id列表
     * @param isBizOrg true为businessorg false为adminorg
     */
    String resetApprover(final DynamicObject billEntity, final DynamicObject processConfig,
        final List<Long> targetOrgIds, final Boolean isBizOrg);

    /**
     * 重算节点
     * 
     * @param nodeId
     * @param scope
     * @param processInstanceId
     */
    Map<String, Object> calculateAuditPointCheckResult(String nodeId, VariableScope scope,
        String processInstanceId);

    /**
     * 解析变量或表达式的实际值
     * 
     * @param expression
     * @param entityNumber
     * @param billId
     * @param scope
     */
    String getBillExpressionParsedValue(String expression, String entityNumber, String billId, VariableScope scope);

    /**
     * 解析变量或表达式的实际值
     * 
     * @param billData
     * @param expression
     * @param scope
     */
    String getBillExpressionParsedValue(DynamicObject billData, String expression, VariableScope scope);

    /**
     * 根据消息模板，返回替换了占位符号的消息模板（命令形式）
     */
    String getMsgTemplateValuesCmd(String entityNo, DynamicObject billEntity, VariableScope scope,
        Map<String, Object> formData);

    /**
     * 根据消息模板，返回替换了占位符号的消息模板（命令形式）
     */
    String getMsgTemplateValuesCmd(String msg, String entityNo, String billId, VariableScope scope);

    /**
     * 获取单据审批流程
     *
     * @param billEntity 单据
     * @param processKey 流程key
     * @return WFProcess
     */
    WFProcess getProcessInfo(DynamicObject billEntity, String processKey);

    /**
     * 获取单据审批流程信息
     *
     * @param entityNumber 单据标识
     * @param billId 单据ID
     * @return 单据审批流程信息
     */
    WFProcess getProcessInfo(final String entityNumber, final String billId);

    /**
     * 获取一张单据的审批流程做流
     *
     * @param params
     */
    List<WFFlowElement> getProcessElements(final Map<String, Object> params);

    /**
     * 获取一张单据或某个参与者的审批流程做流
     *
     * @param params
     */
    List<WFFlowElement> getSchemeProcessElements(final Map<String, Object> params);

    /**
     * 新增节点模板
     *
     * @param nodeTemplate
     */
    void addNodeTemplate(NodeTemplate nodeTemplate);

    /**
     * 根据业务方案，获取模型
     *
     * @param schemeId
     * @param scope
     */
    BpmnModel getBpmnModelForScheme(final Long schemeId, final VariableScope scope);

    /**
     * 获取某个实体下得总条目数
     *
     * @param bosEntityNumber
     * @param queryFilters
     */
    Long getEntityCountByFilter(final String bosEntityNumber, final QFilter[] queryFilters);

    /**
     * 获取指定流程及其子流程当前配置的所有业务方案的所有分流条件值
     * 
     * @param procDefId
     * @param configNumber
     */
    Map<String, List<String>> getChildrenSchemesDecisions(Long procDefId, final String configNumber);

    /**
     * 获取指定参与者和指定节点的节点设置产生的审批意见
     *
     * @param procInstId
     * @param nodeId
     * @param participantId
     */
    List<CommentEntity> getParticipantSettingCommentsByProcInstId(Long procInstId, String nodeId, String participantId);

    /**
     * 删除测试用例生成的实例和任务
     *
     * @param procInstId
     */
    void deleteTestingCaseDatas(Long procInstId);

    /**
     * 把一个流程实例转换成测试用例和测试计划
     */
    TestingPlanEntity convertProcessInstanceToCase(Long procInstId);

    /**
     * 将一个业务方案转换成测试用例
     */
    TestingPlanEntity convertSchemeToCase(Long procDefId, Long schemeId, Map<String, Object> params);

    /**
     * 运行测试用例
     */
    HandleResult runTestingCase(List<Long> caseIds, boolean isOnePlan);

    /**
     * 运行测试计划
     */
    void runTestingPlan(Long planId, boolean isScheduledJob);

    /**
     * 清理测试计划产生的所有实例和任务
     *
     * @param planId
     */
    Void deleteAllTestingPlanRunningDatasByTestingPlanId(Long planId);

    /** 根据测试用例id获取测试计划 */
    List<TestingPlanEntity> getTestingPlanEntitysByTestingCaseId(Long caseId);

    /**
     * 根据业务主键统计历史活动实例个数
     * 
     * @param businessKey 业务主键
     */
    Long countHisActivitiInstanceByBusinessKey(String businessKey);

    /**
     * 动态资源数据同步
     * 
     * @param modelId
     */
    Boolean syncDynResourceDataToModel(Long modelId);

    /**
     * 批量修改策略
     * 
     * @param ids
     * @param json
     */
    String batchModifyStrategy(List<String> ids, String json);

    /**
     * 批量更新流程的可用的组织
     * 
     * @param ids
     * @param orgId
     * @param isExceptIds
     */
    Void batchModifyProcDefOrg(List<Long> ids, Long orgId, boolean isExceptIds);

    /**
     * 获取审批日志的分页集合
     * 
     * @param startIndex
     * @param pageSize
     * @param orderBySql
     * @param parameters
     * @param whereSql
     */
    DynamicObjectCollection getOperationLogList(int startIndex, int pageSize, String orderBySql, List<Object> parameters,
        String whereSql);

    /**
     * 通过流程定义和维度获取方案id
     * 
     * @param procDefId
     * @param d
     * @return schemeId
     */
    Long getSchemeIdByProcDefIdAndDym(Long procDefId, DynamicObject d);

    /**
     * Gives one answer for the whole id list. It is declared separately from isAllDelegateDisable,
     * so callers should call each one rather than derive one result from the other.
     */
    boolean isAllDelegateEnable(List<Long> ids);

    /**
     * Counterpart of isAllDelegateEnable for the same kind of id list. Call it directly rather
     * than negating the enable check.
     */
    boolean isAllDelegateDisable(List<Long> ids);

    /** 获取参与者显示值 */
    Object getParticipantDisplayValue(DynamicObject billEntityData, VariableScope scope, String participantType,
        String participantNo, String nullValue, String nodeType, boolean isCheck);

    /**
     * 根据业务主键批量提交审批
     * 
     * @param businessKeys 业务主键
     * @param options 批量提交选项
     * @return 批量提交结果
     */
    Map<String, Object> batchAuditByBusinesskeys(final List<String> businessKeys, final Map<String, Object> options);

    /**
     * 获取所有启用的流程个数
     */
    Long getEnableProcessCount();

    /**
     * 获取模版分类树
     */
    TreeNode getProcTemplateCategoryTree();

    /**
     * 删除模板类型
     * 
     * @param templateCategoryId
     * @param type
     */
    String deleteProcTemplateCategory(Long templateCategoryId, boolean type);

    /**
     * 保存业务模板
     * 
     * @param procTemplate
     */
    Long saveProcTemplate(final DynamicObject procTemplate);

    /**
     * 更新业务流程模板
     * 
     * @param srcId
     * @param procTemplateModelId
     */
    void updateProcTemplate(Long srcId, String procTemplateModelId);

    /**
     * 删除业务模版
     * 
     * @param ids
     */
    void deleteProcTemplates(List<Long> ids);

    /**
     * 流程名称修改时修改流程类别名称
     */
    Boolean processCagetoryNameUpdate();

    /**
     * 修改启用状态
     *
     * @param numbers
     * @param isEnable
     */
    String switchNodeTemplateEnable(List<String> numbers, Boolean isEnable);

    /**
     * 增加
     *
     * @param number
     * @param nodeTemplates
     */
    String addNodeTemplateByStrategy(String number, Map<String, Object> nodeTemplates);

    /**
     * 修改编号等基础信息
     * 
     * @param nodeTemplate
     */
    void updateNodeTemplateBaiscInfo(Map<String, Object> nodeTemplate);

    /**
     * 根据节点编码删除节点模板
     * 
     * @param numbers
     */
    void deleteNodeTemplateByNumber(List<String> numbers);
}
