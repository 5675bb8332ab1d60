/*
 * Drives a dialog that reassigns the participants of one or more workflow tasks to chosen users.
 * On creation it reads custom parameters from the opener: the user ids prefill the multi-user
 * field, and a current node of "YunzhijiaTask" switches to a single-user field, a choice kept in
 * the page cache so confirm() can read it later. Confirm checks a permission when opened from task
 * monitoring, gathers the chosen ids and names, calls the task service's admin transfer with the
 * opener's task ids, logs the change, and hands the result map back to the parent before closing.
 * beforeClosed clears the cached keys.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 任务监控页面-重新设置参与人插件
 */
public class WorkflowTransferTaskPlugin extends AbstractWorkflowPlugin {

    /**
     * 审批意见
     */
    private static final String SUGGESTION = "suggestion";
    /**
     * 订阅流程实例
     */
    private static final String SUBSCRIBE = "subscribe";
    /**
     * 确定按钮
     */
    private static final String BTN_CONFIRM = "confirmbtn";
    /**
     * 取消按钮
     */
    private static final String BTN_CANCEL = "cancelbtn";
    /**
     * 页面ID
     */
    private static final String PAGEID = "pageId";

    /**
     * 用户ID
     */
    private static final String USERID = "userId";
    /**
     * 被转办人
     */
    private static final String TOUSER = "touser";

    /**
     * 云之家被转办人
     */
    private static final String YUNZHIJIATOUSER = "yunzhijiatouser";
    /**
     * 任务ID
     */
    private static final String TASKID = "taskId";
    /**
     * 当前节点
     */
    private static final String CURRENTNODE = "currentNode";

    /**
     * Permission item id checked in confirm() together with the wf_taskmonitoring form; the value
     * is passed as is to the permission service.
     */
    private final static String RESETPARTICIPANT = "018KHLXC/8=R";// 重新设置参与人

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only these two buttons get click listeners; click() dispatches on their keys.
        addClickListeners(BTN_CANCEL, BTN_CONFIRM);

        // The lookup listeners are registered here rather than at data creation, so they apply to
        // every lookup opened from either user field.
        showUsersAddCustomParam();
    }

    private void showUsersAddCustomParam() {
        // 转办人添加过滤条件
        MulBasedataEdit bosUserF7 = getControl(TOUSER);
        // Before the user lookup opens, externalUserType is set to "all" on its show parameter;
        // the single-user field below gets the same setting, so both pickers list the same kinds
        // of users.
        bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            // 外部用户类型传 all
            parameter.setCustomParam("externalUserType", "all");
        });
        BasedataEdit yunzhijiaBosUserF7 = getControl(YUNZHIJIATOUSER);
        yunzhijiaBosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            // 外部用户类型传 all
            parameter.setCustomParam("externalUserType", "all");
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化是显示被转办人
        this.getView().setVisible(Boolean.TRUE, new String[] {TOUSER});
        this.getView().setVisible(Boolean.FALSE, new String[] {YUNZHIJIATOUSER});

        // The node is cached only when given; confirm() compares the cached value with
        // "YunzhijiaTask", so a missing node leads to the multi-user path.
        String currentNode = (String) getView().getFormShowParameter().getCustomParam(CURRENTNODE);
        if (!WfUtils.isEmpty(currentNode)) {
            getPageCache().put(CURRENTNODE, currentNode);
        }

        String userIds = (String) getView().getFormShowParameter().getCustomParam(USERID);
        if (!WfUtils.isEmpty(userIds)) {

            // userId is a comma-separated id list, for example "101,102" gives ["101","102"], each
            // parsed to a Long; a non-numeric entry makes Long.parseLong throw.
            String[] userIdsArray = userIds.split(",");
            if (userIdsArray.length > 0) {
                Object[] userIdz = new Object[userIdsArray.length];

                for (int i = 0; i < userIdsArray.length; i++) {
                    userIdz[i] = Long.parseLong(userIdsArray[i]);
                }
                // The multi-user field is filled even on the Yunzhijia path, where that field is
                // then hidden.
                getModel().setValue(TOUSER, userIdz);
            }

            // Yunzhijia tasks take one participant, so only the first id goes into the single-user
            // field and the visibility set above is reversed.
            if ("YunzhijiaTask".equals(currentNode)) {
                getView().setVisible(Boolean.FALSE, new String[] {TOUSER});
                getView().setVisible(Boolean.TRUE, new String[] {YUNZHIJIATOUSER});
                getModel().setValue(YUNZHIJIATOUSER, userIdsArray[0]);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctl = (Control)evt.getSource();
        // Keys other than the two buttons get no handling beyond the base class.
        if (BTN_CANCEL.equals(ctl.getKey())) {
            this.getView().close();
        } else if (BTN_CONFIRM.equals(ctl.getKey())) {
            confirm();
        }
    }

    /**
     * 确认转办
     */
    private void confirm() {
        String entrance = (String)getView().getFormShowParameter().getCustomParam("entrance");
        // The permission check applies only when the opener passed entrance wf_taskmonitoring; for
        // any other entrance, or none, the dialog goes on without it. The current user id from the
        // request context must parse as a long.
        if ("wf_taskmonitoring".equals(entrance) && !PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
            "a479ec06000000ac", "wf_taskmonitoring", RESETPARTICIPANT)) {
            getView().showTipNotification(
                ResManager.loadKDString("您没有重新设置参与人的权限。", "WorkflowTaskMonitoringPlugin_1", "bos-wf-formplugin"));
            return;
        }

        ILocaleString suggestion = (ILocaleString)getModel().getValue(SUGGESTION);
        Object subscribe = getModel().getValue(SUBSCRIBE);
        StringBuilder transferIds = new StringBuilder();
        StringBuilder names = new StringBuilder();

        // The path is chosen from the node cached in afterCreateNewData, not from which field is
        // visible.
        if ("YunzhijiaTask".equals( getPageCache().get(CURRENTNODE))) {
            DynamicObject yunZhiJiaToUser = (DynamicObject)getModel().getValue(YUNZHIJIATOUSER);
            if(yunZhiJiaToUser == null){
                getView().showTipNotification(ResManager.loadKDString("请选择人员！", "WorkflowTransferTaskPlugin_1", "bos-wf-formplugin"));
                return;
            }
            // Both paths build transferIds with a trailing comma, so a single user 101 gives
            // "101,"; on this path names holds the one name with no comma.
            Long transferId = (Long)yunZhiJiaToUser.getPkValue();
            transferIds = transferIds.append(transferId).append(',');
            names = names.append(yunZhiJiaToUser.get("name"));
        } else {
            DynamicObjectCollection toUsers = (DynamicObjectCollection)getModel().getValue(TOUSER);
            if(toUsers == null  || toUsers.isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("请选择人员！", "WorkflowTransferTaskPlugin_1", "bos-wf-formplugin"));
                return;
            }
            // Each multi-value row wraps the user in its fbasedataid property, and rows whose user
            // is null are skipped; two users 101 and 102 give "101,102," and "name1,name2,".
            for (DynamicObject toUser : toUsers) {
                DynamicObject toUserDynamicObject = toUser.getDynamicObject("fbasedataid");
                if (toUserDynamicObject != null) {
                    String transferId = String.valueOf(toUserDynamicObject.getPkValue());
                    String name = toUserDynamicObject.getString("name");
                    transferIds.append(transferId).append(',');
                    names.append(name).append(',');
                }
            }
        }

        // 转办任务
        Map<String, String> result = transferTasks(transferIds, suggestion, subscribe);
        // A null result comes from transferTasks when the exception is not the recognised business
        // error; the dialog then stays open and shows an error.
        if (result == null) {
            getView().showErrorNotification(
                ResManager.loadKDString("重新设置参与人失败。", "WorkflowTransferTaskPlugin_6", "bos-wf-formplugin"));
            return;
        }
        // 记录日志
        addLog(transferIds.toString(), names.toString());
        // 返回转办结果，交给父页面进行提示
        getView().returnDataToParent(result);
        // 关闭转办页面
        this.getView().close();
    }

    /**
     * 转办任务
     * 
     * @param transferIds
     *            被转办人ID
     * @param suggestion
     *            审批意见
     * @param subscribe
     *            订阅流程实例
     * @return 转办结果
     */
    private Map<String, String> transferTasks(StringBuilder transferIds, ILocaleString suggestion, Object subscribe) {

        // If the failure is not recognised below, null is returned and confirm() shows an error.
        Map<String, String> result = new HashMap<>();
        // Exceptions from the service are judged by their cause: only a WFBizException carrying
        // the unknown-operation error code is treated as a success with details.
        try {

            result = transferTasks(transferIds.toString(), suggestion, (Boolean)subscribe);
        } catch (Exception e) {
            // 取出错误代码，判断是否为未知业务操作异常
            if (e.getCause() instanceof WFBizException
                && WFErrorCode.businessUnknowOperationError().equals(((WFBizException)e.getCause()).getErrorCode())) {
                // The process instance id from the exception is used to load its tasks; the first
                // task's bill number and the exception message fill the details string. When the
                // id is empty or no tasks come back, result stays the empty map created above,
                // which confirm() also treats as success.
                WFBizException wfBizException = (WFBizException)e.getCause();
                Long processInstanceId = wfBizException.getProcessInstanceId();
                if (!WfUtils.isEmpty(processInstanceId)) {
                    List<TaskEntity> tasks = getTaskService().getTasksByProcessInstanceId(processInstanceId);
                    if (tasks != null && !tasks.isEmpty()) {
                        // 将详细信息组装后返回父页面，由父页面进行提示
                        result.put("title",
                            ResManager.loadKDString("重新设置参与人成功。", "WorkflowTransferTaskPlugin_4", "bos-wf-formplugin"));

                        String details = String.format(
                            ResManager.loadKDString("其中单据编号为：[%1$s]的任务在 %2$s", "WorkflowTransferTaskPlugin_5",
                                "bos-wf-formplugin"),
                            tasks.get(0).getBillNo(), wfBizException.getMessage());
                        result.put("details", details);
                    }
                }
            } else {
                result = null;
            }

            // Every exception is logged here. An unrecognised one yields null, so confirm() shows
            // an error and keeps the page open.
            logger.info(String.format("重新设置参与人出错，%s", WfUtils.getExceptionStacktrace(e)));
        }
        // Returns the service map on success, a title/details map for the recognised error, an
        // empty map when that error yields no tasks, or null otherwise.
        return result;
    }

    /**
     * Reads the task ids the opener passed under taskId and forwards them with the comma-separated
     * user ids to the task service's admin transfer; the returned map is what the parent shows.
     */
    private Map<String, String> transferTasks(String transferIds, ILocaleString suggestion, Boolean subscribe) {
        String taskIds = (String)this.getView().getFormShowParameter().getCustomParam(TASKID);
        return getTaskService().adminTransferTasks(taskIds, transferIds, suggestion, subscribe);
    }

    /**
     * 记录日志
     * 
     * @param transferIds
     *            转办ID
     * @param names
     *            姓名
     */
    private void addLog(String transferIds, String names) {
        // The log entry names the opener's task ids, then the names and the ids exactly as built
        // in confirm(), trailing commas included.
        String taskIds = (String)this.getView().getFormShowParameter().getCustomParam(TASKID);
        WfUtils.addLog("wf_taskmonitoring",
            ResManager.loadKDString("重新设置参与人", "WorkflowTransferTaskPlugin_2", "bos-wf-formplugin"), String.format(
                ResManager.loadKDString("将任务 [%1$s] 的参与人重新设置为：%2$s [%3$s]", "WorkflowTransferTaskPlugin_3",
                    "bos-wf-formplugin"),
                taskIds, names, transferIds));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Removes the node cached in afterCreateNewData and the page id entry before the dialog
        // closes, so neither stays in the page cache.
        super.beforeClosed(e);
        getPageCache().remove(PAGEID);
        getPageCache().remove(CURRENTNODE);
    }
}
