/*
 * Transfers a batch of tasks, whose ids the parent form passes as the "taskIds" custom parameter,
 * to one chosen user. registerListener wires the confirm button and configures the user picker. On
 * confirm, transferTask checks that a user was chosen, calls the task service with the opinion and
 * subscribe values, returns its result map to the parent, closes the view and writes a batch log.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 批量转签待办任务
 *
 */
public class WorkflowTransferTohandleTaskPlugin extends AbstractWorkflowPlugin {

    /**
     * 转给谁
     */
    private static final String TRANSFERTO = "transferto";

    /**
     * 订阅流程的流程进展
     */
    private static final String SUBSCRIBE = "subscribe";

    /**
     * Key of the opinion field, read as a localized string in transferTask.
     */
    private static final String SUGGESTION = "suggestion";

    /**
     * 确认按钮
     */
    private static final String CONFIRMBTN = "confirmbtn";


    @Override
    public void registerListener(final EventObject e) {
        // The parent registration runs first; the confirm click and the user picker are then set
        // up.
        super.registerListener(e);
        // 添加点击事件
        this.addClickListeners(CONFIRMBTN);
        // 过滤转签的人员设置
        this.showUsersAddCustomParam();
    }

    /**
     * 设置转签人员
     */
    private void showUsersAddCustomParam() {
        final BasedataEdit bosUserF7 = this.getControl(TRANSFERTO);
        // Runs each time the picker opens and asks it to include all external user types.
        bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            final FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            parameter.setCustomParam("externalUserType", "all");
        });
        final List<QFilter> qFilters =
            ApprovalPluginUtil.addPersonFiltersCustomEvent(this.getView(), null);
        // When no extra filters are produced, the picker keeps no filter set by this method.
        if (null == qFilters || qFilters.isEmpty()) {
            return;
        }
        bosUserF7.setQFilters(qFilters);

    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control ctl = (Control) evt.getSource();
        // Clicks on any other control are left to the parent.
        if (CONFIRMBTN.equals(ctl.getKey())) {
            this.transferTask();
        }
    }

    /**
     * 确认按钮转签
     */
    private void transferTask() {
        final DynamicObject transferTo = (DynamicObject) this.getModel().getValue(TRANSFERTO);
        // Without a chosen user a tip is shown and nothing is transferred.
        if (transferTo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择人员。",
                "WorkflowTransferTohandleTaskPlugin_1", "bos-wf-formplugin"));
            return;
        }
        final ILocaleString suggestion = (ILocaleString) this.getModel().getValue(SUGGESTION);
        final Boolean subscribe = (Boolean) this.getModel().getValue(SUBSCRIBE);
        // 转签操作用户
        final String ownerId = RequestContext.get().getUserId();
        // 转签给谁
        final Long transferId = (Long) transferTo.getPkValue();
        // 转签给谁的名字
        final String name = transferTo.getString("name");
        // 批量操作的所有操作任务Id，由上一层界面传入
        final List<Long> taskIds = (List) this.getView().getFormShowParameter().getCustomParam("taskIds");
        // 转签操作人转成long类型
        final Long ownerIdLong = Long.valueOf(ownerId);
        logger.info("WorkflowTransferTohandleTaskPlugin.transferTask_ownerIdStr:" + ownerId);
        logger.info("WorkflowTransferTohandleTaskPlugin.transferTask_ownerIdLong:" + ownerIdLong);
        logger.info("WorkflowTransferTohandleTaskPlugin.transferTask_transferId:" + transferId);
        // The service transfers every task in taskIds on behalf of the current user and returns a
        // result map.
        final Map<String, String> result =
            this.getTaskService().tasksTransfer(taskIds, transferId, suggestion, subscribe, ownerIdLong);
        // 将操作的结果的map返回给上层页面，用于显示提示用户
        this.getView().returnDataToParent(result);
        this.getView().close();
        // The log detail reads "批量X：由" + operator text + "X给" + recipient name, where X is the
        // configured transfer name.
        final StringBuilder addLogForDetailInfo =
            new StringBuilder(String.format(
                ResManager.loadKDString("批量%s：由", "WorkflowTransferTohandleTaskPlugin_2",
                    "bos-wf-formplugin"),
                WfConfigurationUtil.getTransferName()));
        addLogForDetailInfo.append(WfUtils.getUserText(ownerIdLong))
            .append(String.format(ResManager.loadKDString("%s给", "WorkflowTransferTohandleTaskPlugin_3",
                "bos-wf-formplugin"),
                WfConfigurationUtil.getTransferName()))
            .append(name);
        // The batch log records every task id under the "任务编码" label with the same detail text.
        WfUtils.addLogForBatch("wf_transfertohandletask", WfConfigurationUtil.getTransferName(),
            ResManager.loadKDString("任务编码", "WorkflowTransferTohandleTaskPlugin_5",
                "bos-wf-formplugin"),
            taskIds, addLogForDetailInfo.toString());
    }
}
