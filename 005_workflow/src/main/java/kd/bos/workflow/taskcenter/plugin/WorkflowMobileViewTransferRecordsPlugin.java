/*
 * Fills a mobile list with transfer (转签) history records for either one task or several tasks.
 * initEntryEntity reads the form's custom parameters: a JSON "value" mapping task ids to user ids
 * selects batch mode, otherwise single "taskId" and "userId" are used; the "coordinate" flag is
 * passed through to the record lookup. In batch mode only tasks still present in wf_task are
 * processed, and each task's records are appended as a block with a heading. setShowData writes
 * one row per handle log with names, employee numbers, avatars, opinion and time, sharing nameMap
 * for all user-name lookups on this form.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * 转签记录查看界面
 *
 */
public class WorkflowMobileViewTransferRecordsPlugin extends AbstractWorkflowPlugin {

    /**
     * 员工工号
     */
    private static final String EMPLOYEE_NUMBER = "employeeNumber";

    /**
     * 用户名
     */
    private static final String USERNAME = "username";

    /**
     * 子表
     */
    private static final String ENTRY_ENTITY = "taskhandlelogentity";

    /**
     * 传送人
     */
    private static final String FIELD_TRANSFEROR = "transferor";

    /**
     * 传送人工号
     */
    private static final String FIELD_TRANSFERORNUMBER = "transferornumber";

    /**
     * 接收人
     */
    private static final String FIELD_TRANSFEREE = "transferee";

    /**
     * 接收人工号
     */
    private static final String FIELD_TRANSFEREENUMBER = "transfereenumber";

    /**
     * 转签内容
     */
    private static final String FIELD_MESSAGE = "message";

    /**
     * 时间字段
     */
    private static final String FIELD_TIMEFIELD = "timefield";

    /**
     * 转签传送人头像
     */
    private static final String FIELD_PASSIMG = "passimg";

    /**
     * 转签接收人头像
     */
    private static final String FIELD_RERECEIVEIMG = "rereceiveimg";

    /**
     * 图片字段
     */
    private static final String PICTUREFIELD = "picturefield";

    /**
     * 用户名称缓存
     */
    private final Map<Long, String> nameMap = new HashMap<>();

    /**
     * The parent's setup runs first, then the entry rows are built.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        this.initEntryEntity();
    }

    private void initEntryEntity() {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        // json字符串：任务id -> 用户id
        final String childrenValueStr = (String) parameter.getCustomParam("value");
        Map<String, String> childrenValue = null;
        // Only a real Boolean TRUE enables coordinate mode; a missing or non-Boolean parameter
        // means false.
        final boolean coordinate = Boolean.TRUE.equals(parameter.getCustomParam("coordinate"));
        if (WfUtils.isNotEmpty(childrenValueStr)) {
            // Keys of the JSON map are task ids as text and are parsed to Long for the query.
            childrenValue = SerializationUtils.fromJsonString(childrenValueStr, Map.class);
            final List<Long> idList = new LinkedList<>();
            for (final String key : childrenValue.keySet()) {
                idList.add(Long.valueOf(key));
            }

            // Querying wf_task keeps only tasks that still exist; ids of tasks already handled are
            // dropped without notice.
            final QFilter filter1 = new QFilter("id", "in", idList);
            final QFilter[] filters = {filter1};
            final DynamicObjectCollection tasks =
                QueryServiceHelper.query("wf_task", "id", filters);
            // If none of the tasks remain, a tip is shown and no rows are added.
            if (tasks == null || tasks.isEmpty()) {
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("%s任务已被处理，请在列表页面刷新后重试",
                        "WorkflowViewTransferRecordsPlugin_1", "bos-wf-formplugin"),
                    WfConfigurationUtil.getTransferName()));
                return;
            }
            for (final DynamicObject task : tasks) {
                final String taskId = task.getString("id");
                // The user id is looked up by the id text returned from the query, so it must
                // match the JSON key text exactly.
                final String userId = childrenValue.get(task.getString("id"));
                final List<TaskHandleLogEntity> taskHandleLogs =
                    DesignerPluginUtil.getTransferRecordsData(taskId, userId, coordinate,
                        this.getTaskService());
                // Batch mode passes true so the first row of each task's block gets a heading;
                // each call appends rows, so blocks follow one another in query order.
                this.setShowData(taskHandleLogs, true);
            }
        } else {
            // 工作流任务id
            final String taskId = (String) parameter.getCustomParam("taskId");
            // 用户id
            final String userId = (String) parameter.getCustomParam("userId");
            final List<TaskHandleLogEntity> taskHandleLogs =
                DesignerPluginUtil.getTransferRecordsData(taskId, userId, coordinate,
                    this.getTaskService());
            // A single task needs no heading, so false is passed.
            this.setShowData(taskHandleLogs, false);
        }

    }

    private void setShowData(final List<TaskHandleLogEntity> taskHandleLogs, final boolean isYZJ) {
        // An empty or null record list shows a tip and adds no rows for that task.
        if (taskHandleLogs == null || taskHandleLogs.isEmpty()) {
            this.getView()
                .showTipNotification(String.format(ResManager.loadKDString(
                    "该%s任务可能已经被撤回，请在列表页面刷新后重试", "WorkflowViewTransferRecordsPlugin_0", "bos-wf-formplugin"),
                    WfConfigurationUtil.getTransferName()));
            return;
        }
        final IDataModel model = this.getModel();
        final int size = taskHandleLogs.size();
        TaskHandleLogEntity handleLog = null;
        for (int i = 0; i < size; i++) {
            final int rowIndex = model.createNewEntryRow(ENTRY_ENTITY);
            // The heading names the owner of the last record, so with three records it uses
            // taskHandleLogs.get(2).
            if (i == 0 && isYZJ) {
                final String name = DesignerPluginUtil
                    .getUserName(taskHandleLogs.get(taskHandleLogs.size() - 1).getOwnerId(), this.nameMap);
                model.setValue("textfield",
                    String.format(ResManager.loadKDString("以下为%1$s任务的%2$s历史",
                        "WorkflowMobileViewTransferRecordsPlugin_1", "bos-wf-formplugin"),
                        name, WfConfigurationUtil.getTransferName()),
                    rowIndex);
            }
            handleLog = taskHandleLogs.get(i);
            // The owner's display name is split only to obtain the employee number; the transferor
            // column itself shows the log's localized owner text.
            final Map<String, String> transferorMap =
                this.nameResult(DesignerPluginUtil.getUserName(handleLog.getOwnerId(), this.nameMap));
            final ILocaleString ownerFormat = handleLog.getOwnerFormat();
            model.setValue(FIELD_TRANSFEROR, ownerFormat.getLocaleValue(), rowIndex);
            model.setValue(FIELD_TRANSFERORNUMBER, transferorMap.get(EMPLOYEE_NUMBER), rowIndex);
            final Map<String, String> transfeReeMap =
                this.nameResult(DesignerPluginUtil.getUserName(handleLog.getAssigneeid(), this.nameMap));
            final ILocaleString transfeFormat = handleLog.getAssigneeFormat();
            model.setValue(FIELD_TRANSFEREE, transfeFormat.getLocaleValue(), rowIndex);
            model.setValue(FIELD_TRANSFEREENUMBER, transfeReeMap.get(EMPLOYEE_NUMBER), rowIndex);

            // 转签传送人头像 和 接收人头像
            final QFilter[] filters = {new QFilter("id", "=", handleLog.getOwnerId())};
            final DynamicObject passer = QueryServiceHelper.queryOne("bos_user", PICTUREFIELD, filters);
            final String passImgUrl = WfUtils.getAbsAvatarPath(passer.getString(PICTUREFIELD));
            model.setValue(FIELD_PASSIMG, passImgUrl, rowIndex);

            final QFilter[] filters2 = {new QFilter("id", "=", handleLog.getAssigneeid())};
            final DynamicObject rereceiver = QueryServiceHelper.queryOne("bos_user", PICTUREFIELD, filters2);
            final String rereceiveImgUrl = WfUtils.getAbsAvatarPath(rereceiver.getString(PICTUREFIELD));
            model.setValue(FIELD_RERECEIVEIMG, rereceiveImgUrl, rowIndex);

            // The message is the localized "<transfer name>意见：" prefix followed by the record's
            // opinion.
            model.setValue(FIELD_MESSAGE,
                String.format(ResManager.loadKDString("%s意见：",
                    "WorkflowMobileViewTransferRecordsPlugin_3", "bos-wf-formplugin"),
                    WfConfigurationUtil.getTransferName()) + handleLog.getOpinion(),
                rowIndex);
            // The modify date is shown as a string in the user's time zone.
            model.setValue(FIELD_TIMEFIELD, WfUtils.parseToUserZoneDateString(handleLog.getModifyDate()), rowIndex);
        }
    }

    /**
     * 名称转换，转换成用户名和用户编码或者用户名
     *
     * @param assignee
     * @return
     */
    private Map<String, String> nameResult(final String assignee) {
        // Full-width parentheses are tried first and ASCII ones second: "Name（001）" gives username
        // "Name" and number "(001)", and "Name(007)" yields one piece on the first split and gives
        // "(007)" on the second.
        String[] splits = assignee.split("\\（|\\）");
        final Map<String, String> assigneeMap = new HashMap<>(2);
        if (splits.length == 1) {
            splits = assignee.split("\\(|\\)");
        }
        // Without a number, only the username is stored, so a lookup of the employee number
        // returns null and that column is set to null.
        if (splits.length >= 2) {
            assigneeMap.put(USERNAME, splits[0]);
            assigneeMap.put(EMPLOYEE_NUMBER, "(" + splits[1] + ")");
        } else {
            assigneeMap.put(USERNAME, assignee);
        }
        return assigneeMap;
    }
}
