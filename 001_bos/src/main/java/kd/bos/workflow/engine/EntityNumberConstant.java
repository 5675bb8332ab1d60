package kd.bos.workflow.engine;

/**
 * 定义实体编号常量
 */
public class EntityNumberConstant {
    /** 流程定义实体 */
    public final static String           MODEL                            = "wf_model";
    /** 流程分类实体 */
    public final static String           PROCESSCATEGORY                  = "wf_processcagetory";
    /** 流程人员实体 */
    public final static String           RESOURCE                         = "wf_resource";
    /** 流程人员与子类型关系实体 */
    public final static String           RESOURCERELATION                 = "wf_resourcerelation";
    /** 流程角色实体 */
    public final static String           ROLE                             = "wf_role";
    /** 流程应用与模型关系实体 */
    public final static String           APPMODELRELATION                 = "wf_appmodelrelation";
    /** 移动端表单配置实体 */
    public final static String           MOBILEFORMCONFIG                 = "bos_mobileformconfig";
    /** 移动端单据摘要和移动端单据模版配置实体 */
    public final static String           MBILLSUMMARY_CFG                 = "wf_mbillsummary_cfg";
    /** 流程常用语树实体 */
    public final static String           COMMONAUDITCOMMENTTREE           = "wf_commonauditcommenttree";
    /** 流程常用语分组实体 */
    public final static String           AUDITCOMMENTGROUP                = "wf_auditcommentgroup";
    /** 流程关键审批人实体 */
    public final static String           KEYAUDITOR                       = "wf_keyauditor";
    /** 流程信息实体 */
    public final static String           PROCESSINFO                      = "wf_processinfo";
    /** 流程节点模版实体 */
    public final static String           NODETEMPLATE                     = "wf_nodetemplate";
    /** 流程节点工具箱实体 */
    public final static String           NODETOOLBOX                      = "wf_nodetoolbox";
    /** 流程节点模版组实体 */
    public final static String           NODETEMPLATEGROUP                = "wf_nodetemplategroup";
    /** 节点复制共享配置实体 */
    public final static String           NODECOPYBASICINFO                = "wf_nodecopybasicinfo";
    /** 流程分析实体 */
    public final static String           PROCANALYSIS                     = "wf_procanalysis";
    /** 节点分析实体 */
    public final static String           NODEANALYSIS                     = "wf_nodeanalysis";
    /** 人员分析实体 */
    public final static String           PERSONANALYSIS                   = "wf_personanalysis";
    /** 流程定义实体 */
    public final static String           PROCESSDEFINITION                = "wf_processdefinition";
    /** 流程定义信息实体 */
    public final static String           PROCESSDEFINITIONINFO            = "wf_processdefinitioninfo";
    /** 流程事件订阅实体 */
    public final static String           EVENTSCRIPTION                   = "wf_eventsubscription";
    /** 流程部署实体 */
    public final static String           DEPLOYMENT                       = "wf_deployment";
    /** 流程设计器配置项实体 */
    public final static String           PROCESSCONFIG                    = "wf_processconfig";
    /** 流程条件规则实体 */
    public final static String           CONDITIONALRULE                  = "wf_conditionalrule";
    /** 流程单据动态信息实体 */
    public final static String           BILLDYNINFO                      = "wf_billdyninfomodel";
    /** 流程单据配置实体 */
    public final static String           BILLPAGEATTRCFG                  = "wf_billpageattrcfgmodel";
    /** 流程单据关联实体 */
    public final static String           BILLSUBJECTMODEL                 = "wf_billsubjectmodel";
    /** 动态模型设置实体 */
    public final static String           DYN_MODEL_CONF_ENTITY            = "wf_dynmodelconfig";
    /** 动态参数配置方案实体 */
    public final static String           DYNAMIC_CONFIG_SCHEME            = "wf_processdynamicconfig";
    /** 流程委托规则设置实体 */
    public final static String           DELEGATESETTING                  = "wf_delegatesetting";
    /** 流程隐私委托规则实体 */
    public final static String           HIDELEGATESETTING                = "wf_hidelegatesetting";
    /** 流程任务定时器实体（通用） */
    public final static String           JOB                              = "wf_job";
    /** 流程事件任务定时器实体 */
    public final static String           EVENTJOB                         = "evt_job";
    /** 流程死信任务定时器实体 */
    public final static String           DEADLETTERJOB                    = "wf_deadletterjob";
    /** 流程定时任务定时器任务定时器实体 */
    public final static String           TIMERJOB                         = "wf_timerjob";
    /** 流程暂停任务定时器实体 */
    public final static String           SUSPENDJOB                       = "wf_suspendedjob";
    /** 流程任务定时器执行日志实体 */
    public final static String           JOBLOG                           = "wf_joblog";
    /** 流程失败任务定时器实体 */
    public final static String           FAILEDJOB                        = "wf_failedjob";
    /** 流程干系人实体 */
    public final static String           IDENTITYLINK                     = "wf_participant";
    /** 流程实例干系人实体 **/
    public static final String           PARTICIPANTMODEL                 = "wf_participantmodel";
    /** 流程操作日志（通用） */
    public final static String           EVENTLOGENTRY                    = "wf_eventlogentry";
    /** 流程事件订阅实体 */
    public final static String           EVENTSUBSCRIPTION                = "wf_eventsubscription";
    /** 流程活动、节点、连线、标记的实体 */
    public final static String           EXECUTION                        = "wf_execution";
    /** 流程实例单据实体（超过一定天数后的实例） */
    public final static String           HIPROCINSTVIEWBILLS              = "wf_hiprocinst_viewbills";
    /** 流程节点耗时的实体 */
    public final static String           DURATIONDETAIL                   = "wf_durationdetail";
    /** 历史实例实体 */
    public final static String           HISTORICALPROCESSES              = "wf_historicalprocesses";
    /** 流程任务监控实体 */
    public final static String           TASKMONITORING                   = "wf_taskmonitoring";
    /** 流程变量实体 */
    public final static String           VARIABLEINST                     = "wf_variableinstance";
    /** 流程动态资源实体 */
    public final static String           DYNAMICRESOURCE                  = "wf_dynamicresource";
    /** 流程操作日志实体 */
    public final static String           OPERATIONLOG                     = "wf_operationlog";
    /** 流程待办转移日志 */
    public final static String           WORKSTRANSFERLOG                 = "wf_workstransferlog";
    /** 流程实例执行树实体 */
    public final static String           EXECUTION_TREE                   = "wf_execution_tree";
    /** 流程任务属性规则 */
    public final static String           TASK_ATTRIBUTERULE               = "wf_taskattributerule";
    /** 流程任务导航模型 */
    public final static String           TASK_NAVIGATION                  = "wf_tasknavigation";
    /** 规则和导航的关系 */
    public final static String           TASK_RTRELATION                  = "wf_ruletaskrelation";
    /** 流程任务标记数据 */
    public final static String           TASK_MARK                        = "wf_taskmark";
    /** 待办人合并分组 */
    public final static String           TASK_TOHANDLEGROUP               = "wf_tohandlegroup";
    /** 流程资源用户组 */
    public final static String           ORGTYPE                          = "wf_orgtype";
    /** 流程历史条件规则实体 */
    public final static String           HISCONDITIONALRULE               = "wf_hiconditionalrulemodel";
    /** 流程历史实例参与者实体 */
    public final static String           HIIDENTITYLINK                   = "wf_hiparticipant";
    /** 流程历史实例节点实体 */
    public final static String           HIACTINST                        = "wf_hiactinst";
    /** 流程历史实例详情实体 */
    public final static String           HIDETAIL                         = "wf_hidetail";
    /** 流程历史节点条件实体 */
    public final static String           HICONDITIONINST                  = "wf_hiconditioninst";
    /** 流程历史节点意见实体 */
    public final static String           HICOMMENT                        = "wf_hicomment";
    /** 流程转发意见实体 */
    public final static String           TRDHICOMMENT                     = "wf_trdhicomment";
    /** 流程历史实例实体 */
    public final static String           HIPROCINST                       = "wf_hiprocinst";
    /** 流程历史任务实体 */
    public final static String           HITASKINST                       = "wf_hitaskinst";
    /** 流程历史变量实体 */
    public final static String           HIVARIABLEINST                   = "wf_hivarinst";
    /** 流程历史资源实体 */
    public final static String           HIDYNAMICRESOURCE                = "wf_hidynamicresource";
    /** 历史任务反馈实体 */
    public final static String           HIFEEDBACK                       = "wf_hifeedback";
    /** 流程附件历史实体 */
    public final static String           HIATTACHMENT                     = "wf_hiattachment";
    /** 动态对象变更实体 */
    public final static String           MODELDATACHANGELOG               = "wf_modeldatachangelog";
    /** 流程任务实体 */
    public final static String           TASK                             = "wf_task";
    /** 流程任务执行轨迹实体 */
    public final static String           TASKHANDLELOG                    = "wf_taskhandlelog";
    /** 流程任务反馈实体 */
    public final static String           FEEDBACK                         = "wf_feedback";
    /** 流程指定管理员实体 */
    public final static String           ADMINISTRATOR                    = "wf_administrator";
    /** 参与者模型配置实体 */
    public final static String           PARTICIPANTMODELCONFIG           = "wf_participantmodelconfig";
    /** 流程实例基础数据变更日志实体 */
    public final static String           BASECHANGELOGS                   = "wf_basechangelogs";
    /** 流程表达式实体 */
    public final static String           EXPRESSIONEXT                    = "wf_expressionext";
    /** 测试用例实体 **/
    public final static String           TESTINGCASE                      = "wf_cases";
    /** 测试方案实体 **/
    public final static String           TESTINGPLAN                      = "wf_testingplan";
    /** 测试路径表 **/
    public final static String           TESTINGPATH                      = "wf_testingpath";
    /** 测试决策表 **/
    public final static String           TESTINGDECISION                  = "wf_testingdecision";
    /** 发送消息 **/
    public final static String           WF_SENDMSGOPERATION              = "wf_sendmsgoperation";
    /** 自动审核 **/
    public final static String           WF_AUTOAUDITOPERATION            = "wf_autoauditoperation";
    /** 自动转办 **/
    public final static String           WF_TRANSFEROPERATION             = "wf_transferoperation";
    /** 单据审批管理员点**/
    public final static String           WF_HIUSERACTINST                 = "wf_hiuseractinst";
    /** 单据审核点**/
    public final static String           AUDITPOINTINSTANCE               = "wf_auditpointinstance";    
    /** 流程模板  **/
    public final static String           PROCTEMPLATE                     = "wf_proctemplate";
    /** 流程模板分类 **/
    public final static String           PROCTEMPLATE_CATEGORY            = "wf_proctemplatecategory";
    /** 流程中心   **/
    public final static String           CONFCENTER                       = "wf_confcenter";
    /** 事件服务实体   **/
    public final static String           EVENT_SERVICE                    = "evt_service";
    /** 订阅实体   **/
    public final static String           EVENT_SUBSCRIPTION               = "evt_subscription";
    /** 事件实体   **/
    public final static String           EVENT_EVENT                      = "evt_event";
    /** 事件日志实体   **/
    public final static String           EVT_LOG                          = "evt_log";
    /** 计算器实例实体  **/
    public final static String           PRECOMPUTOR                      = "wf_precomputorinstance";
    /** 业务引用记录实体  **/
    public final static String           BASE_DATA_REF_RECORD             = "wf_basedatarefrecord";
    /** 批量执行转化实体*/
    public final static String           BPM_EXECONVERSION                = "bpm_execonversion";
    /** 流程单据流转轨迹 **/
    public final static String           BILLCIRCULATERELATION            = "wf_circulaterelation";
    
    /** 流程监控**/
    public final static String           BPM_PROCESSMANAGE                = "bpm_processmanage";
    /** 流程来源**/
    public final static String           SOURCE                           = "source";
    /** 权限自定义实体**/
    public final static String           TASKMONITOR                      = "taskmonitor";
    /** 单据流转关系模型 **/
    public final static String           BPM_BILLRELATIONMODEL            = "bpm_billrelationmodel";
    /** 单据流转关系类型 **/
    public final static String           BPM_BILLRELATIONTYPE            = "bpm_billrelationtype";
    /** 历史流程 **/
    public final static String           BPM_HISTORICALPROCESS            = "bpm_historicalprocess";
}
