/*
 * Supplies the display pieces and the persistence for approval-record entries made by an RPA robot
 * node: localized name and status prompts, an icon path, a link to the robot task's run log
 * fetched from a remote service, and an operation-log row built from a comment. To write that row,
 * the code takes a CommentEntity and resolves the process definition id through the command
 * context when the caller has not supplied it. It then copies the comment's fields into a new
 * OperationLogEntity and inserts it.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.component.approvalrecord.CustomizeLink;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class RPAUtil {

    /**
     * Private constructor, because every member is static.
     */
    private RPAUtil() {
    }

    private static Log log = LogFactory.getLog(RPAUtil.class);
    /**
     * Icon path that getRPAApprovalRecordAvatar returns for the robot's avatar in approval
     * records.
     */
    private static final String ICON_RPA = "/icons/pc/application/RPA2_48_48.png";

    /**
     * Each prompt getter resolves its default text through WfUtils with its own resource key in
     * the bos-wf-engine project, so the text follows the current locale.
     */
    public static ILocaleString getRobotName() {
        return WfUtils.getPromptWordLocaleString("无人值守机器人", "RPAUtil_1",
            "bos-wf-engine");
    }


    public static ILocaleString getSendStartRPAProcMsgText() {
        return WfUtils.getPromptWordLocaleString("成功发送启动RPA流程的消息", "RPAUtil_2",
            "bos-wf-engine");
    }

    public static ILocaleString getStartRPAProcText() {
        return WfUtils.getPromptWordLocaleString("成功启动RPA流程", "RPAUtil_3",
            "bos-wf-engine");
    }

    //审批记录中添加跳转链接
    public static List<CustomizeLink> createViewLogLink(String taskId) {
        // 创建URL
        List<CustomizeLink> links = new ArrayList();
        // An empty or "0" task id means there is no robot task to link to, so the empty list is
        // returned without any remote call.
        if (WfUtils.isEmpty(taskId) || "0".equals(taskId)) {
            return links;
        }

        try {
            // Asks the rpac/rpacp RpaService for the log URL of this task; the result is cast to
            // String.
            String url = (String) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getTaskLogUrl", new Object[]{taskId});
            CustomizeLink link = new CustomizeLink();
            link.setUrl(url);
            link.setText(ResManager.loadKDString("查看运行日志", "RPAUtil_4",
                "bos-wf-engine", new Object[0]));
            links.add(link);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        return links;
    }

    /**
     * 无人值守机器人节点审批记录入库
     *
     * @param commentEntity
     */
    public static void recordOperationLog(CommandContext commandContext, CommentEntity commentEntity) {
        // Loads only the processDefinitionId field of the historic instance, then delegates to the
        // three-argument overload.
        HistoricProcessInstanceEntity procInstEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(
            commentEntity.getProcessInstanceId(), "processDefinitionId");
        recordOperationLog(commandContext, commentEntity, procInstEntity.getProcessDefinitionId());
    }

    public static void recordOperationLog(CommandContext commandContext, CommentEntity commentEntity, Long procDefId) {
        Long procInstId = commentEntity.getProcessInstanceId();
        OperationLogEntityManager operationLogManager = commandContext.getOperationLogEntityManager();
        OperationLogEntity operationLog = operationLogManager.create();
        operationLog.setProcInstId(procInstId);
        operationLog.setProcDefId(procDefId);
        operationLog.setCommentId(commentEntity.getId());
        operationLog.setBusinessKey(commentEntity.getBusinessKey());
        operationLog.setBillNo(commentEntity.getBillNo());
        operationLog.setActivityId(commentEntity.getActivityId());
        operationLog.setActivityName(commentEntity.getNodeName());
        // Owner and assignee both come from the task assignee, and the creation and modification
        // dates below both come from the comment time.
        operationLog.setOwner(commentEntity.getTaskAssignee());
        operationLog.setAssignee(commentEntity.getTaskAssignee());
        operationLog.setNOpinion(commentEntity.getCommentMessage());
        operationLog.setCreateDate(commentEntity.getTime());
        operationLog.setModifyDate(commentEntity.getTime());
        operationLog.setTerminalWay(commentEntity.getTerminalWay());
        // Marks the row with type auto.
        operationLog.setType("auto");
        // The step is calculated for the process instance before this row is inserted.
        operationLog.setStep(operationLogManager.calculateLogStep(procInstId));
        operationLogManager.insert(operationLog);
    }

    public static String getRPAApprovalRecordAvatar() {
        return ICON_RPA;
    }
}
