/*
 * Fills an AgentTaskHandleContext from a TashHandleParam for opening a task's work form. The
 * method first copies the caller's flags, then finds the task either by id and type or by activity
 * instance id. Next it works out the current user's relation to the task, optionally checks access
 * rights, and follows a Yunzhijia parent task to the user's real task. From that relation it
 * derives the read-only, from-history, coordinate, participant, delegate, bill-view and type
 * values. Each early return leaves a partly filled context: either taskExist false with a reason
 * key, or, in the getCaptain scene, just the task and its id.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 组装代办处理上下文
 *
 */
public class SetUpAgentTaskHandleContext {
    private static final String QUERYSCENE = "queryScene";
    private static final String GETCAPTION = "getCaptain";

    public void getAgentTaskHandleContextData(CommandContext commandContext,
                                              TashHandleParam param, AgentTaskHandleContext agentTaskHandleContext) {
        // (1)复制数据实体

        agentTaskHandleContext.setType(param.getType());
        // The caller's values are copied first so later steps can overwrite them; the task id is
        // replaced once the task is found.
        agentTaskHandleContext.setTaskId(param.getTaskId());
        agentTaskHandleContext.setOnlyView(param.getOnlyView());
        agentTaskHandleContext.setBillExist(param.getBillExist());
        agentTaskHandleContext.setPCShow(param.getPCShow());

        // (2)查询任务
        TaskInfo taskInfo = null;
        boolean isShowByURL = false;

        // The id path needs both task id and type. If neither this nor an activity id is given,
        // taskInfo stays null and the context reports notExist.
        if (WfUtils.isNotEmpty(param.getTaskId()) && WfUtils.isNotEmpty(param.getType())) {
            // 隐藏任务id,获取的任务实例可能为空，例指定审批人提交后以后，自动执行了任务
            taskInfo = new FindTaskByIdAndTypeCmd(param.getTaskId(), param.getType()).execute(commandContext);
        } else if (WfUtils.isNotEmpty(param.getActivityId())) {// 直接通过URL访问代办工作单

            isShowByURL = true;
            taskInfo = new FindTaskByActivityInstanceIdCmd(param.getActivityId()).execute(commandContext);
        }

        agentTaskHandleContext.setShowByURL(isShowByURL);
        if (taskInfo == null) {

            agentTaskHandleContext.setTaskExist(false);
            agentTaskHandleContext.setTaskNotExistReason("taskNotExistReason_notExist");
            return;
        } else {
            // Bill existence is looked up only when the caller left it null; a caller-supplied
            // value is kept as is.
            if (agentTaskHandleContext.getBillExist() == null) {
                boolean exist = WfUtils.exist(taskInfo.getEntityNumber(), taskInfo.getBusinessKey());
                if (!exist) {
                    agentTaskHandleContext.setBillExist(false);
                } else {
                    agentTaskHandleContext.setBillExist(true);
                }
            }
        }

        // //////////////////设置TaskId///////////////////////////////////////////////
        agentTaskHandleContext.setTaskId(taskInfo.getId());
        // After the task is set, the getCaptain scene returns here, skipping the participant
        // lookup and every read-only rule below.
        agentTaskHandleContext.setTask(taskInfo);
        if (isGetCaptionScene(param)) {
            return;
        }

        // 单据当前状态待办、已办、传阅、参与
        String origineType = agentTaskHandleContext.getType();

        // 来自我的申请时，重置只读状态，后续重新计算
        if ("dynApply".equals(origineType)) {
            // Resetting onlyView to null forces the null branch further down to recompute it from
            // the user's relation to the task.
            agentTaskHandleContext.setOnlyView(null);
        }

        // //////////////////当前用户与任务间的关系///////////////////////////////////////////////
        Map<String, Object> participantInfo = new GetParticipantInfoByTaskIdAndUserIdCmd(taskInfo.getId(),
                Long.valueOf(RequestContext.get().getUserId())).execute(commandContext);

        // 如果有权限检查参数，从参与人中获取用户没有审批权限，一律显示为无权限打开
        boolean checkRight = null == param.getCustomParam("checkRight") ? false
                : Boolean.parseBoolean(param.getCustomParam("checkRight").toString());

        // 校验是否具有标识权限

        boolean isCheckRight = (checkRight || WfConfigurationUtil.isAuthTaskRelatePersion())
                && WfUtils.isEmptyForMap(participantInfo);
        // 具有权限校验，并且当前参与人为空

        if (isCheckRight) {
            // This only runs when a check is requested (by the checkRight custom parameter or by
            // configuration) and the user has no participant info. A failed check also clears the
            // task, so the caller gets neither task nor access.
            boolean exists = getCheckRightResult(taskInfo, origineType, commandContext);
            if (!exists) {
                agentTaskHandleContext.setTaskExist(false);
                agentTaskHandleContext.setTaskNotExistReason("taskNotExistReason_checkRight");
                agentTaskHandleContext.setTask(null);
                return;
            }
        }
        // 处置云之家创建的任务
        if ("YunzhijiaTask".equals(taskInfo.getCategory()) && WfUtils.isEmpty(taskInfo.getParentTaskId())) {
            // participantInfo is replaced even when this lookup finds nothing; an empty map then
            // makes the user count as unrelated in every rule below.
            participantInfo = getParticipantInfoForYunzhijia(commandContext, taskInfo.getId());
            if (null != participantInfo && !participantInfo.isEmpty()) {
                Long taskId = (Long) participantInfo.get("realTaskId");
                // The real task is looked up among runtime tasks first, then in task history; if
                // neither has it, the context reports notExist.
                taskInfo = commandContext.getTaskEntityManager().findById(taskId);
                if (null == taskInfo) {
                    taskInfo = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
                }
                if (null == taskInfo) {
                    agentTaskHandleContext.setTaskExist(false);
                    agentTaskHandleContext.setTaskNotExistReason("taskNotExistReason_notExist");
                    return;
                }
                agentTaskHandleContext.setTaskId(taskInfo.getId());
                agentTaskHandleContext.setTask(taskInfo);
            }
        }

        // 判断单据是否为当前环节,为true：表示单据已处理或传阅或审批中
        boolean isCurrentTask = WfUtils.isNotEmptyForMap(participantInfo) && !taskInfo.isFromHistory();
        // A task counts as history when the user has no participant info or the task record came
        // from history.
        agentTaskHandleContext.setFromHistory(!isCurrentTask);
        // 判断单据是否是多人协作环节
        boolean isCoordinateTask = false;
        String participantType = (String) participantInfo.get("mapKeyForIdentityLinkType");

        isCoordinateTask = "coordinate".equals(participantType);
        agentTaskHandleContext.setTaskCoordinate(isCoordinateTask);

        // 设置当前用户是否为参与人

        agentTaskHandleContext.setTaskParticipant("participant".equals(participantType));
        // Delegation is read from the "isDelegte" key, the spelling both this class and the
        // participant lookup use.
        agentTaskHandleContext.setDelegate(
                WfUtils.isNotEmptyForMap(participantInfo) ? (Boolean) participantInfo.get("isDelegte") : Boolean.FALSE);
        // (3) 根据业务要求计算显示类型
        // ///////////////只读状态///////////////////////////////////////////////
        if (agentTaskHandleContext.getOnlyView() == null) {
            //如果为NULL，当前用户与任务无关系，为只读
            boolean isOnlyView = WfUtils.isEmptyForMap(participantInfo);
            // With no caller-supplied value, the form is read-only exactly when the user has no
            // relation to the task.
            agentTaskHandleContext.setOnlyView(isOnlyView);
            if (isOnlyView) {
                // 如果是只读状态，判断流程状态是否走完流程

                if ("dynApply".equals(origineType)) {// 是否为我的申请 标识，即从我的申请
                    // 界面过来的dynApply

                    HistoricProcessInstanceEntity entity = commandContext.getHistoricProcessInstanceEntityManager()
                            .findById(taskInfo.getProcessInstanceId());
                    // 流程结束时间是否为空，空的话，继续走审批

                    if (null != entity && null == entity.getEndTime()) {
                        // From the apply list, a process whose end time is still empty opens
                        // editable as toApply.
                        agentTaskHandleContext.setType("toApply");
                        agentTaskHandleContext.setOnlyView(false);
                    }
                }
            } else {
                // 该审批人是被指定人或多人协作人，便于处理成功后回到自己的我的待办列表
                Object taskId = participantInfo.get("realTaskId");
                if (WfUtils.isNotEmptyString(taskId)) {
                    agentTaskHandleContext.setTaskId(Long.valueOf(taskId.toString()));
                }
                // A coordinate user stays editable only if recorded as a coordinate participant of
                // this task or of its parent task; otherwise the form becomes read-only.
                if (isCoordinateTask) {
                    // 判断多人协作任务中的用户是否可以参与单据处理
                    boolean isExist = CoordinateRecordUtil.isParticipant(taskInfo.getId(),
                            RequestContext.get().getUserId(), "coordinate");
                    boolean isParentExist = false;
                    if (WfUtils.isNotEmpty(taskInfo.getParentTaskId())) {
                        isParentExist = CoordinateRecordUtil.isParticipant(taskInfo.getParentTaskId(),
                                RequestContext.get().getUserId(), "coordinate");

                    }
                    if (!isExist && !isParentExist) {
                        agentTaskHandleContext.setOnlyView(true);
                    }
                }
            }
        }

        // /////////////当前打开任务的工作单是否只读///////////////////////////////////////////////
        if (param.getPCShow() && agentTaskHandleContext.isFromHistory()) {
            // On PC, a task that counts as history is always shown read-only, overriding the
            // result above.
            agentTaskHandleContext.setOnlyView(true);
        }
        // /////////////工作单表单是否只读///////////////////////////////////////////////
        if (agentTaskHandleContext.getOnlyView()) {
            // 只读时，工作单表单也只读
            agentTaskHandleContext.setBillView(true);
        } else {
            // 参与人的工作单表单只读状态与只读状态一致
            boolean isPartipant = "participant".equalsIgnoreCase(participantType);
            // In this branch onlyView is false, so a participant gets an editable bill; other
            // related users keep whatever bill-view value was already set.
            if (isPartipant) {
                agentTaskHandleContext.setBillView(agentTaskHandleContext.getOnlyView());
            }
        }
        // This uses the type from before the steps above. A dynApply request, a toHandle request,
        // or one with no task id or type always ends here as handled or toHandle, replacing a
        // toApply set above.
        if ((WfUtils.isEmpty(param.getTaskId())) || (WfUtils.isEmpty(origineType)) || "dynApply".equals(origineType)
                || "toHandle".equals(origineType)) {
            if (agentTaskHandleContext.isFromHistory()) {
                agentTaskHandleContext.setType("handled");
            } else {
                agentTaskHandleContext.setType("toHandle");
            }
        }
        // The check uses the type as set so far; in that case read-only simply follows the PC
        // flag.
        if ("dynnApply".equals(agentTaskHandleContext.getType())) {
            agentTaskHandleContext.setType("toApply");
            agentTaskHandleContext.setOnlyView(param.getPCShow());
        }
    }

    /**
     * Builds a map with the same keys as the regular participant info (link type, realTaskId,
     * isDelegte). It uses the first historic identity link whose parent task is the given task and
     * whose user is the current user. It returns an empty map when there is no id or no match.
     */
    private Map<String, Object> getParticipantInfoForYunzhijia(CommandContext commandContext, Long parentTaskId) {
        Map<String, Object> participantInfo = new HashMap<String, Object>(1);
        if (WfUtils.isEmpty(parentTaskId)) {
            return participantInfo;
        }
        QFilter qParentTaskId = new QFilter("parentTaskId", "=", parentTaskId);
        QFilter qUserId = new QFilter("userId", "=", Long.valueOf(RequestContext.get().getUserId()));
        HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
        List<HistoricIdentityLinkEntity> infos = manager.findByQueryFilters(new QFilter[]{qParentTaskId, qUserId});
        if (null == infos || infos.isEmpty()) {
            return participantInfo;
        }
        HistoricIdentityLinkEntity info = infos.get(0);
        if (null == info) {
            return participantInfo;
        }
        participantInfo.put("mapKeyForIdentityLinkType", info.getType());
        participantInfo.put("realTaskId", info.getTaskId());
        // A link counts as delegated whenever it carries a delegate id.
        participantInfo.put("isDelegte", WfUtils.isNotEmpty(info.getDelegateId()) ? true : false);
        return participantInfo;
    }

    /**
     * Only a queryScene custom parameter equal to getCaptain selects this scene; a missing
     * parameter gives false.
     */
    protected boolean isGetCaptionScene(TashHandleParam param) {
        return "getCaptain".equals(param.getCustomParam("queryScene"));
    }

    /**
     * Tries several checks in turn and returns true at the first match. For toApply and applyed,
     * the user must be the process creator. For any type, the operation log must hold a record for
     * the process with the user as assignee or owner, narrowed to this task except for the apply
     * types. For dynApply and toHandle only, a text message log entry or being the starter or
     * creator also counts. For example, a toHandle user with no log record but who started the
     * process passes at the last step.
     */
    private boolean getCheckRightResult(TaskInfo taskInfo, String origineType, CommandContext commandContext) {

        Long taskInfoUserId = Long.valueOf(RequestContext.get().getUserId());

        QFilter filterForProcInstId = null;
        QFilter filterForAssigneeId = null;
        QFilter[] filters = null;
        boolean exists = false;
        // 校验是否存在我的申请列表中,只判断申请人
        if ("toApply".equals(origineType) || "applyed".equals(origineType)) {
            filterForProcInstId = new QFilter("id", "=", taskInfo.getProcessInstanceId());
            filterForAssigneeId = new QFilter("creatorid", "=", taskInfoUserId);
            filters = new QFilter[]{filterForProcInstId, filterForAssigneeId};

            exists = QueryServiceHelper.exists("wf_hiprocinst", filters);
            if (exists) {
                return true;
            }
        }

        filterForProcInstId = new QFilter("procinstid", "=", taskInfo.getProcessInstanceId());
        filterForAssigneeId = new QFilter("assigneeid", "=", RequestContext.get().getUserId())
                .or("ownerid", "=", taskInfoUserId);

        // 查询到任务且非我的申请列表，校验操作记录里是否存在当前任务
        if (!"dynApply".equals(origineType) && !"dynnApply".equals(origineType)) {
            // Outside the apply lists, the log record must belong to this exact task, not just to
            // the same process.
            QFilter filterForTaskId = new QFilter("taskid", "=", taskInfo.getId());
            filters = new QFilter[]{filterForProcInstId, filterForTaskId, filterForAssigneeId};
        } else {
            filters = new QFilter[]{filterForProcInstId, filterForAssigneeId};
        }

        exists = QueryServiceHelper.exists("wf_operationlog", filters);
        if (exists) {
            return true;
        }

        //根据文本消息校验
        if ("dynApply".equals(origineType) || "toHandle".equals(origineType)) {
            QFilter filterForType = new QFilter("type", "=", "textMessage");
            // Text message records are matched with the "match" operator on the assignee field
            // instead of the equality used above.
            filterForAssigneeId = new QFilter("assigneeid", "match", RequestContext.get().getUserId());
            filters = new QFilter[]{filterForProcInstId, filterForType, filterForAssigneeId};

            exists = QueryServiceHelper.exists("wf_operationlog", filters);
            if (exists) {
                return true;
            }
            // 查询流程实例，校验发起人和创建者
            HistoricProcessInstanceEntity historicProcessInstanceEntity = commandContext
                    .getHistoricProcessInstanceEntityManager().findById(taskInfo.getProcessInstanceId());
            // 流程实例不存在
            if (null == historicProcessInstanceEntity) {
                // Without a process instance there is no starter or creator to compare against, so
                // access is denied.
                return false;
            }
            exists = taskInfoUserId.equals(historicProcessInstanceEntity.getStartUserId())
                    || taskInfoUserId.equals(historicProcessInstanceEntity.getCreatorId());
        }
        return exists;
    }
}
