/*
 * Lists the transfer history of a task for one user in an entry grid. After the form's data is
 * created, it injects archive route info and reads taskId, userId and the coordinate flag from the
 * form parameters. It then loads the task handle logs through the task service and writes one row
 * per log with transferor, transferee, opinion and time. A null or empty result shows a tip naming
 * the configured transfer term instead.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.service.archive.ArchiveFormService;

public class WorkflowViewTransferRecordsPlugin extends AbstractWorkflowPlugin {
    private static final String ENTRY_ENTITY = "taskhandlelogentity";

    // 转交人字段
    private static final String FIELD_TRANSFEROR = "transferor";

    // 被转交人字段
    private static final String FIELD_TRANSFEREE = "transferee";

    // 转交意见字段
    private static final String FIELD_MESSAGE = "message";

    // 转交时间字段
    private static final String FIELD_TIMEFIELD = "timefield";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
        initEntryEntity();
    }

    private void initEntryEntity() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String taskId = (String)parameter.getCustomParam("taskId");
        String userId = (String)parameter.getCustomParam("userId");
        // Only a Boolean TRUE parameter counts; a missing value or a value of any other type gives
        // false.
        boolean coordinate = Boolean.TRUE.equals(parameter.getCustomParam("coordinate"));

        // 获取明细数据
        List<TaskHandleLogEntity> taskHandleLogs = DesignerPluginUtil.getTransferRecordsData(taskId,
                userId, coordinate, getTaskService());
        IDataModel model = this.getModel();
        if (null == taskHandleLogs || taskHandleLogs.isEmpty()) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("该%s任务可能已经被撤回，请在列表页面刷新后重试",
                            "WorkflowViewTransferRecordsPlugin_0", "bos-wf-formplugin", new Object[0]),
                    WfConfigurationUtil.getTransferName()));
            return;
        }

        // 批量创建条目
        model.batchCreateNewEntryRow(ENTRY_ENTITY, taskHandleLogs.size());

        // 填充数据
        int size = taskHandleLogs.size();
        TaskHandleLogEntity handleLog = null;
        for (int i = 0; i < size; i++) {
            handleLog = taskHandleLogs.get(i);
            // Owner and assignee names are taken from their locale strings in the current
            // language.
            String ownerName = handleLog.getOwnerFormat()
                    .getLocaleValue();
            String assigneeName = handleLog.getAssigneeFormat()
                    .getLocaleValue();
            model.setValue(FIELD_TRANSFEROR, ownerName, i);
            model.setValue(FIELD_TRANSFEREE, assigneeName, i);
            model.setValue(FIELD_MESSAGE, String.valueOf(handleLog.getOpinion()), i);
            // The modify date is converted to a string in the user's time zone.
            model.setValue(FIELD_TIMEFIELD, WfUtils.parseToUserZoneDateString(handleLog.getModifyDate()), i);
        }
    }
}
