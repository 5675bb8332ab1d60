/*
 * Builds the approval comments printed for a bill identified by its business key, choosing all
 * comments, all consent comments, or only the latest consent comments of steps before the current
 * one. Print parameters set the sort order, entity number and three inclusion flags, which are
 * passed unchanged to GetCommentForPrintCmd.getPrintCommentByType. For latest consent, the earlier
 * steps come from the activity history of the latest process instances, or from a backward walk
 * over the process model's incoming flows if that history lookup throws. The resulting list goes
 * to a configured external formatter when any entry is an SSCApprove comment.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cmd.procinst.CalculateProcInstCycleCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class GetCommentForPrintByTypeCmd implements Command<Collection<Map<String, String>>> {

    private Log logger = LogFactory.getLog(this.getClass());
    // 是否在返回的批注信息里包括人工任务，默认false
    private static final String INCLUDEUSERTASK = "includeUserTask";
    // 是否在返回的批注信息里包括影像上传节点，默认true
    private static final String INCLUDESSCIMAGEUPLOAD = "includeSSCImageUpload";
    // 是否包括子流程中的批注信息，默认false
    private static final String INCLUDECALLACTIVITY = "includeCallActivity";
    // 返回的批注信息的排序方式
    // desc - 倒序
    // default - 全部显示：按信息产生的先后顺序排列；最新批注：倒序
    private static final String ORDER = "order";
    // 活动id
    private static final String ACTIVITYID = "activityId";
    // 单据标识
    private static final String ENTITYNUMBER = "entityNumber";
    private String businessKey;
    /**
     * Selects the query in execute: all, allConsent or lastedConsent; any other value yields no
     * comments, and a null value makes the string switch throw.
     */
    private String type;

    // 排序方式
    private String order;

    // 是否在返回的批注信息里包括人工任务，默认false
    private Boolean includeUserTask = Boolean.FALSE;
    // 是否在返回的批注信息里包括影像上传节点，默认true
    private Boolean includeSSCImageUpload = Boolean.TRUE;
    // 是否包括子流程中的批注信息，默认false
    private Boolean includeCallActivity = Boolean.FALSE;

    // 单据标识
    private String entityNumber;

    public GetCommentForPrintByTypeCmd(String businessKey, String type) {
        this.businessKey = businessKey;
        this.type = type;
    }

    /**
     * Only keys present with a non-null value override the field defaults; the three flag values
     * must be Boolean objects or the casts fail.
     */
    public GetCommentForPrintByTypeCmd(String businessKey, String type, Map<String, Object> printParam) {
        this.businessKey = businessKey;
        this.type = type;
        if (printParam != null) {
            this.order = (String)printParam.get(ORDER);
            // A missing entity number is stored as an empty string rather than null.
            this.entityNumber = (printParam.get(ENTITYNUMBER) != null && printParam.get(ENTITYNUMBER) != "")
                ? (String)printParam.get(ENTITYNUMBER) : "";

            if (printParam.get(INCLUDEUSERTASK) != null) {
                this.includeUserTask = (Boolean)printParam.get(INCLUDEUSERTASK);
            }
            if (printParam.get(INCLUDESSCIMAGEUPLOAD) != null) {
                this.includeSSCImageUpload = (Boolean)printParam.get(INCLUDESSCIMAGEUPLOAD);
            }
            if (printParam.get(INCLUDECALLACTIVITY) != null) {
                this.includeCallActivity = (Boolean)printParam.get(INCLUDECALLACTIVITY);
            }
            logger.info("printParam:" + SerializationUtils.toJsonString(printParam));
        }
    }

    @Override
    public Collection<Map<String, String>> execute(CommandContext commandContext) {
        Collection<Map<String, String>> comments = new ArrayList<Map<String, String>>();
        switch (type) {
            case "all":
                comments = getAllComments(commandContext);
                break;
            case "allConsent":
                comments = getAllConsentComments(commandContext);
                break;
            case "lastedConsent":
                comments = getLastestConsentComments(commandContext);
                break;
            default:
                break;
        }
        // Even an empty result passes through formatting, which then only logs it and returns it.
        return getFormatTrdRecord(comments);
    }

    /**
     * 批注信息中包含SSCApprove类型时，调用配置的第三方格式化接口处理批注信息
     */
    private Collection<Map<String, String>> getFormatTrdRecord(Collection<Map<String, String>> comments) {
        // One SSCApprove entry is enough to send the whole list, not just that entry, to the
        // external formatter.
        boolean isContainSSCApprove = Boolean.FALSE;
        if (CollectionUtils.isNotEmpty(comments)) {
            for (Map<String, String> comment : comments) {
                String elementType = comment.get("elementType");
                if ("SSCApprove".equals(elementType)) {
                    isContainSSCApprove = Boolean.TRUE;
                    break;
                }
            }
        }
        logger.info("before format comments:" + SerializationUtils.toJsonString(comments));
        if (isContainSSCApprove) {
            try {

                String trdPrintRecordFormatter = ModelConfigUtil
                    .getModelConfigFormatter("SSCApprove", "trdPrintRecordFormatter");
                // Without a configured formatter name the comments are returned unchanged.
                if (WfUtils.isNotEmpty(trdPrintRecordFormatter)) {
                    return (Collection<Map<String, String>>)ExternalInterfaceUtil.executeExtItf(
                        ExtItfCallerType.TRDPRINTFORMATRECORDS,
                        trdPrintRecordFormatter, comments);
                }
            } catch (KDException e) {
                // A KDException from the lookup or the external call is only logged and the
                // unformatted comments are returned; other exceptions propagate.
                logger.info(e.getStackTraceMessage());
            }
        }

        logger.info("result comments:" + SerializationUtils.toJsonString(comments));
        return comments;
    }

    /**
     * 获取流程实例所有批注信息
     */
    public Collection<Map<String, String>> getAllComments(CommandContext commandContext) {
        return getConsentComments("all");
    }

    /**
     * 获取所有同意批注信息
     */
    public Collection<Map<String, String>> getAllConsentComments(CommandContext commandContext) {
        return getConsentComments("allConsent");
    }

    /***
     * 获取该businessKey下的批注信息
     * @param printType all、allConsent或lastedConsent
     */
    private List<Map<String, String>> getConsentComments(final String printType) {
        List<Map<String, String>> consentComments = new ArrayList<Map<String, String>>();
        // 是否倒序
        Boolean isDesc = Boolean.FALSE;
        // Order "desc" sorts descending for every type, "default" sorts descending only for
        // lastedConsent, and any other non-null value sorts ascending; with no order, only
        // lastedConsent is descending. For example, order "default" with allConsent gives
        // ascending.
        if (this.order != null) {
            if ("desc".equals(this.order)) {
                isDesc = Boolean.TRUE;
            }
            // 最新的同意批注默认倒序
            else if ("default".equals(this.order) && "lastedConsent".equals(printType)) {
                isDesc = Boolean.TRUE;
            }
        } else {
            if ("all".equals(printType)) {
                isDesc = Boolean.FALSE;
            } else if ("allConsent".equals(printType)) {
                // 正序
                isDesc = Boolean.FALSE;
            } else if ("lastedConsent".equals(printType)) {
                // 倒序
                isDesc = Boolean.TRUE;
            }
        }
        // The three types differ only in the two flags after the business key: all passes
        // true,false, allConsent false,false and lastedConsent false,true; an unknown type returns
        // the empty list.
        if ("all".equals(printType)) {
            consentComments = GetCommentForPrintCmd.getPrintCommentByType(this.businessKey, true,
                false, isDesc, this.includeUserTask, this.includeSSCImageUpload, this.includeCallActivity, this.entityNumber);
        } else if ("allConsent".equals(printType)) {
            consentComments =
                GetCommentForPrintCmd.getPrintCommentByType(this.businessKey, false, false,
                    isDesc, this.includeUserTask, this.includeSSCImageUpload, this.includeCallActivity, this.entityNumber);
        } else if ("lastedConsent".equals(printType)) {
            consentComments =
                GetCommentForPrintCmd.getPrintCommentByType(this.businessKey, false, true,
                    isDesc, this.includeUserTask, this.includeSSCImageUpload, this.includeCallActivity, this.entityNumber);
        }
        return consentComments;
    }

    /**
     * 返回当前流程实例的上一步及其以前节点的最新同意批注
     */
    public Collection<Map<String, String>> getLastestConsentComments(CommandContext commandContext) {
        // When no active execution exists, the else branch returns every latest-consent comment
        // without filtering by step.
        List<ExecutionEntity> executions = commandContext.getExecutionEntityManager().findActiveExecutionsByBusinessKey(this.businessKey);
        List<Map<String, String>> lastestConsentComments = new ArrayList<>();
        if (!executions.isEmpty()) {

            // 当前活动的id集合
            Set<String> currentActIds = new HashSet<String>();
            // 取得当前活动
            for (ExecutionEntity e : executions) {
                // Scope executions are skipped, so only executions standing on an activity supply
                // current ids.
                if (!(e.isScope()) && WfUtils.isNotEmpty(e.getCurrentActivityId())) {
                    currentActIds.add(e.getCurrentActivityId());
                }
            }
            // 获取Process
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(executions.get(0).getProcessDefinitionId(),
                executions.get(0).getProcessInstanceId());
            // 获取上一步节点
            Set<String> preNodeIds = new HashSet<String>();
            // Ids collected before an exception remain in preNodeIds, and the fallback graph walk,
            // which uses the process model of the first execution, adds to them.
            try {
                // 获取当前流程实例下包括子流程的最新流程实例
                List<HistoricProcessInstanceEntity> processInsts = commandContext.getHistoricProcessInstanceEntityManager()
                    .findLatestHistoricProcessInstanceByBusinessKeyWithSubPro(this.businessKey, this.includeCallActivity);
                // 获取当前流程及子流程实例的上一步id集合，用于取上一步的批注
                if (CollectionUtils.isNotEmpty(processInsts)) {
                    for (int i = 0; i < processInsts.size(); i++) {
                        List<HistoricActivityInstanceEntity> actInsts =
                            new CalculateProcInstCycleCmd(processInsts.get(i).getId()).execute(commandContext);
                        if (!actInsts.isEmpty()) {
                            for (HistoricActivityInstanceEntity j : actInsts) {
                                // 排除skip和jump类型的活动，用户任务除外
                                String executionType = j.getExecutionType();
                                String activityType = j.getActivityType();
                                // Precedence groups this as (not skip and not jump) or UserTask,
                                // so a skipped or jumped user task still counts as an earlier
                                // step.
                                if (!"skip".equals(executionType)
                                    && !"jump".equals(executionType)
                                    || (activityType != null && "UserTask".equalsIgnoreCase(activityType))) {
                                    preNodeIds.add(j.getActivityId());
                                }
                            }
                        }
                    }
                }
            } catch (Exception exe) {
                // 有异常时按流程图计算上一步节点
                for (String i : currentActIds) {
                    // 获取当前节点
                    FlowNode node = (FlowNode)process.getFlowElement(i);
                    // 获取上一步节点
                    getPreNodes(node, preNodeIds, process);
                }
            }
            // 去掉当前节点
            preNodeIds.removeAll(currentActIds);
            // 返回结果
            if (!preNodeIds.isEmpty()) {
                // Current activities have already been removed, so an activity that is both
                // visited earlier and active now contributes no comment.
                logger.info("preNodeIds:" + preNodeIds.size());
                List<Map<String, String>> allConsetComments = getConsentComments("lastedConsent");
                if (allConsetComments != null && allConsetComments.size() > 0) {
                    for (Map<String, String> comments : allConsetComments) {
                        // Only comments whose activityId names an earlier step are kept; entries
                        // without an activityId are dropped.
                        if (WfUtils.isNotEmpty(comments.get(ACTIVITYID))
                            && preNodeIds.contains(comments.get(ACTIVITYID))) {
                            lastestConsentComments.add(comments);
                        }
                    }
                }
            }
        } else {
            lastestConsentComments = getConsentComments("lastedConsent");
        }
        return lastestConsentComments;
    }

    /**
     * Depth-first walk backwards over incoming flows that adds each reachable node id to
     * preNodeIds, stopping at a null source or a StartEvent, which is not added. The visited check
     * ends cycles such as reject loops.
     */
    public void getPreNodes(FlowNode node, Set<String> preNodeIds, kd.bos.workflow.bpmn.model.Process process) {

        // The recursion does the real traversal; after the for loop node is null, a start event,
        // or already in the set, so the next pass ends the loop.
        while ((node != null && !(node instanceof StartEvent))) {
            if (preNodeIds.contains(node.getId())) {
                return;
            }
            preNodeIds.add(node.getId());
            List<SequenceFlow> flows = node.getIncomingFlows();

            for (SequenceFlow flow : flows) {
                // 如果连线为动态创建，直接过滤
                if (flow.isDynamic()) {
                    continue;
                }

                boolean isRejectFlow = false;
                // 检查连线条件是否包含"proc."和"AuditNumber"
                if (null != flow.getConditionalRule() && flow.getConditionalRule().getEntryentity() != null) {
                    for (ConditionalEntity i : flow.getConditionalRule().getEntryentity()) {
                        String expression = i.getParamnumber();
                        // A condition such as proc.audit1AuditNumber with a value marks a decision
                        // on node audit1: splitting on AuditNumber gives proc.audit1, and
                        // splitting that on the dot gives audit1.
                        if (WfUtils.isNotEmpty(expression) && expression.startsWith("proc.") && expression.endsWith("AuditNumber")
                            && WfUtils.isNotEmpty(i.getValue())) {
                            // 获取节点id
                            String nodeId = expression.split("AuditNumber")[0];
                            nodeId = nodeId.split("\\.")[1];
                            // The parsed id must name an AuditTask in this process, or the cast
                            // fails.
                            AuditTask auditTask = (AuditTask)process.getFlowElement(nodeId);
                            List<DecisionOption> decisionOptions = auditTask.getDecisionOptions();

                            for (DecisionOption d : decisionOptions) {
                                // The flow counts as a reject flow only when its condition value
                                // equals the number of a decision option whose audit type is
                                // reject; flows for other decisions are still followed.
                                if (d.getNumber().equals(i.getValue()) && d.getAuditType().equals("reject")) {
                                    isRejectFlow = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (isRejectFlow) {
                    // 包含"proc."和"AuditNumber"的表达式的节点为审批节点
                    // 需检查下值是否为reject，如果是reject则直接过滤
                    continue;
                }
                node = (FlowNode)flow.getSourceFlowElement();
                getPreNodes(node, preNodeIds, process);
            }
        }
    }

}
