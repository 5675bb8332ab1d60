/*
 * Collects one or more users and a message for a task and submits them as a coordination request.
 * When the custom parameter is_taskcoordinate is "true", it instead works as a single-user
 * transfer: the public flag is hidden and the picker caption uses the configured transfer name.
 * registerListener, initialize and afterCreateNewData prepare the picker, the buttons and the
 * default message. On OK, showValidateSubmitResult checks the task and the selection, then
 * showSubmitBtn re-checks the task state, calls the task service, returns the result to the parent
 * form and closes. The task id and the mode are read from the form's custom parameters at each
 * step rather than kept in fields.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.monitor.plugin.WorkflowUserUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 任务协调申请插件
 *
 */
public class TaskCoordinatePlugin extends AbstractWorkflowPlugin {

    private static final String TASKCOORDINATE_MSG = "taskcoordinate_msg";
    private static final String COORDINATER = "coordinater";
    private static final String BTNOK = "btnok";
    private static final String BTNCANCEL = "btncancel";
    /**
     * Custom parameter holding the task id; it is cast straight to Long, so it must be passed as a
     * Long.
     */
    private static final String TASKID = "taskid";
    /**
     * Custom parameter carried as a String; any value other than "true", including absence,
     * selects coordination mode.
     */
    private static final String ISTASKCOORDINATE = "is_taskcoordinate";
    private static final String ISPBULIC = "ispublic";

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit bosUserF7 = this.getControl(COORDINATER);
        // Person filters are applied only when the helper returns a non-empty list, so otherwise
        // the picker keeps its default filtering.
        List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(this.getView(), null);
        if (null != qFilters && !qFilters.isEmpty()) {
            bosUserF7.setQFilters(qFilters);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(BTNOK, BTNCANCEL);
        WorkflowUserUtil.showUsersAddCustomParam(this.getView(), new String[]{COORDINATER});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The default tip is set before the mode check, so both modes start with the same message
        // text.
        this.getModel().setValue(TASKCOORDINATE_MSG, WFMultiLangConstants.getCoordinateMsgDefaultTip());
        //根据是否协调申请隐藏是否公开字段
        String isTaskCoodinate = (String) this.getView().getFormShowParameter().getCustomParams().get(ISTASKCOORDINATE);
        // parseBoolean(null) is false, so a missing parameter leaves the public flag visible and
        // the caption unchanged.
        if (Boolean.parseBoolean(isTaskCoodinate)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ISPBULIC});
            MulBasedataEdit coordinater = (MulBasedataEdit) this.getView().getControl(COORDINATER);
            // The caption is the localized "%s至" pattern filled with the configured transfer name.
            coordinater.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s至", "TaskCoordinatePlugin_15", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getTransferName())));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTNOK.equals(key)) {
            showSubmitBtn();
        } else if (BTNCANCEL.equals(key)) {
            showClosePage();
        }
    }

    private void showClosePage() {
        this.getView().close();
    }

    /**
     * Runs only after validation passes; it then re-checks the task state, because the task may
     * have been handled while the form was open.
     */
    private void showSubmitBtn() {
        Boolean isValidateSuccess = showValidateSubmitResult();
        if (isValidateSuccess) {
            List<Long> userIds = new ArrayList<>();
            DynamicObjectCollection userObjects = (DynamicObjectCollection) this.getModel().getValue(COORDINATER);
            for (DynamicObject userObject : userObjects) {
                // Reads the id column of each multi-basedata row, so userIds follows the picker's
                // row order.
                userIds.add(userObject.getLong("fbasedataid_id"));
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long taskId = (Long) customParams.get(TASKID);
            // Boolean.valueOf(null) gives false, so the unboxing on the next line does not fail
            // when the parameter is absent.
            Boolean isTaskCoodinate = Boolean.valueOf((String) customParams.get(ISTASKCOORDINATE));
            if (isTaskCoodinate) {
                // In transfer mode a coordinate record must still exist for this task; otherwise
                // the user is told it was already handled and nothing is sent.
                boolean exists = CoordinateRecordUtil.coordinateRecoredIsExist(taskId);
                if (!exists) {
                    this.getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理。", "TaskCoordinatePlugin_6", "bos-wf-formplugin", new Object[0]));
                    return;
                }
            } else {
                // In coordination mode the current user must still hold the "participant" role on
                // the task to send the request.
                boolean isParticipant = CoordinateRecordUtil.isParticipant(taskId, RequestContext.get().getUserId(), "participant");
                if (!isParticipant) {
                    this.getView().showTipNotification(ResManager.loadKDString("您已不是节点参与人，可能已经被处理。", "TaskCoordinatePlugin_12", "bos-wf-formplugin", new Object[0]));
                    return;
                }
            }
            try {
                ILocaleString coordinateMsg = (ILocaleString) this.getModel().getValue(TASKCOORDINATE_MSG);
                Boolean isPublic = (Boolean) this.getModel().getValue(ISPBULIC);
                String retMsg = this.getTaskService().taskCoordinateRequest(taskId, isTaskCoodinate, userIds, coordinateMsg, Long.valueOf(RequestContext.get().getUserId()), isPublic);
                JSONObject ret = new JSONObject();
                // The parent receives the service's return message and the mode flag, so it can
                // tell which kind of request finished.
                ret.put("retmsg", retMsg);
                ret.put(ISTASKCOORDINATE, isTaskCoodinate);
                this.getView().returnDataToParent(ret);
                this.getView().close();
            } catch (Exception e) {
                // Engine exceptions show only their message; any other exception shows its full
                // stack trace under a generic system-error title.
                if (e instanceof WFEngineException) {
                    this.getView().showErrorNotification(e.getMessage());
                } else {
                    this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("系统异常。", "TaskCoordinatePlugin_3", "bos-wf-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Returns TRUE only if the task exists, at least one user is picked, no more than one is
     * picked in transfer mode, no picked user is already a participant or a pending coordinator,
     * and the message is not empty. Each failure shows its own notification before returning
     * FALSE.
     */
    public Boolean showValidateSubmitResult() {
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam(TASKID);
        boolean exists = QueryServiceHelper.exists("wf_task", taskId);
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理。", "TaskCoordinatePlugin_6", "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        DynamicObjectCollection userObjects = (DynamicObjectCollection) this.getModel().getValue(COORDINATER);
        if (userObjects != null && !userObjects.isEmpty()) {
            Boolean isTaskCoodinate = Boolean.valueOf((String) this.getView().getFormShowParameter().getCustomParams().get(ISTASKCOORDINATE));
            // Example: picking two users in transfer mode stops here, before any role lookup.
            if (isTaskCoodinate.booleanValue() && userObjects.size() > 1) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s%2$s只能选择一个人。", "TaskCoordinatePlugin_16", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName()));
                return Boolean.FALSE;
            }
            // Maps each user id on the task to a role string; picked users with no entry pass this
            // check.
            Map<Long, String> userInfos = CoordinateRecordUtil.getParticipantsByTaskId(taskId);
            List<String> existPartipanters = new ArrayList();
            List<String> existCoordinaters = new ArrayList();
            for (DynamicObject userObject : userObjects) {
                DynamicObject dynamicObject = userObject.getDynamicObject("fbasedataid");
                Long userId = (Long) dynamicObject.getPkValue();
                if (userInfos.get(userId) != null) {
                    ILocaleString userName = WfUtils.findUserName(userId);
                    // Only the roles "participant" and "coordinate" are collected; a user with any
                    // other role is treated as free to invite.
                    if ("participant".equals(userInfos.get(userId))) {
                        existPartipanters.add(userName.getLocaleValue());
                    } else {
                        if ("coordinate".equals(userInfos.get(userId))) {
                            existCoordinaters.add(userName.getLocaleValue());
                        }
                    }
                }
            }
            // The message is checked only when no role conflicts exist, so role conflicts are
            // reported first.
            if (existPartipanters.isEmpty() && existCoordinaters.isEmpty()) {
                ILocaleString circulationMsg = (ILocaleString) this.getModel().getValue(TASKCOORDINATE_MSG);
                if (WfUtils.isEmpty(circulationMsg)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请输入内容。", "TaskCoordinatePlugin_5", "bos-wf-formplugin", new Object[0]));
                    return Boolean.FALSE;
                } else {
                    return Boolean.TRUE;
                }
            } else {
                // Builds one combined error. Example: if A is a participant and B is a pending
                // coordinator, the text is "其中：" followed by [A] and the participant sentence,
                // then [B] and the coordinator sentence. The names appear in List.toString form.
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("其中：", "TaskCoordinatePlugin_7", "bos-wf-formplugin", new Object[0]));
                if (!existPartipanters.isEmpty()) {
                    sb.append(existPartipanters);
                    sb.append(String.format(ResManager.loadKDString(" 为任务的参与人,不能邀请%s。", "TaskCoordinatePlugin_13", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()));
                }
                if (!existCoordinaters.isEmpty()) {
                    sb.append(existCoordinaters);
                    sb.append(String.format(ResManager.loadKDString(" 为节点的%1$s人,且还未处理%2$s,不能再次邀请%3$s。", "TaskCoordinatePlugin_14", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
                }
                this.getView().showErrorNotification(sb.toString());
                return Boolean.FALSE;
            }
        } else {
            // Reached when the picker value is null or empty.
            this.getView().showErrorNotification(ResManager.loadKDString("请选择人员。", "TaskCoordinatePlugin_4", "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
    }
}
