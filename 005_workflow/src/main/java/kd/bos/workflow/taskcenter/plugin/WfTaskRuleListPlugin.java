/*
 * Shows the current user's automatic task rules that are not tied to a folder in an entry grid,
 * and lets the user add, edit, delete and enable or disable them. refresh() rebuilds every row
 * from the task service, turning each rule's operations into a readable summary through
 * getOperationStr and getUsersName. Add and update open the rule configuration form modally, and
 * its close callback reloads the grid. Deleting removes each selected rule and writes two logs
 * before reloading. Ticking the active column saves the new state at once; the page-cache flag
 * "iscallback", set before each programmatic reload, skips the change log for the next such
 * change.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.BaseChangeLogsUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterOperationMetaEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.task.center.operation.OperationsRegister;

/**
 * 自动规则列表界面
 *
 */
public class WfTaskRuleListPlugin extends AbstractWorkflowPlugin {

    /**
     * 是否回调，关闭分页表单回调方便刷新
     */
    private static final String ISCALLBACK = "iscallback";

    /**
     * 退出按钮标识
     */
    private static final String BTNEXIT = "btnexit";

    /**
     * 增加按钮关键字
     */
    private static final String RULE_LIST_ADD = "add";
    /**
     * 修改按钮关键字
     */
    private static final String RULE_LIST_UPDATE = "update";
    /**
     * 删除按钮关键字
     */
    private static final String RULE_LIST_DELETE = "delete";

    /**
     * 工具栏标识
     */
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";

    /**
     * 规则列表分录标识
     */
    private static final String ENTITYNAME = "entryentity";

    /**
     * 规则id列属性标识
     */
    private static final String RULEID = "ruleid";
    /**
     * 定义启用禁用列属性标识
     */
    private static final String ISACTIVE = "isactive";
    /**
     * 操作描述列属性标识
     */
    private static final String RULENUMBER = "rulenumber";
    /**
     * 规则名称列属性标识
     */
    private static final String RULENAME = "rulename";


    /**
     * 自动规则配置界面
     */
    private static final String saveOrUpdateRulePage = "wf_taskattributerule_cfg";

    /**
     * Toolbar item clicks are dispatched in itemClick; the three button keys and the exit key are
     * all matched there by item key.
     */
    @Override
    public void initialize() {
        // 退出
        addClickListeners(BTNEXIT);
        // 按钮点击监听
        addClickListeners(RULE_LIST_ADD, RULE_LIST_UPDATE, RULE_LIST_DELETE);
        this.addItemClickListeners(ADVCONTOOLBARAP);

    }

    /**
     * 加载表单插件数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid is filled as soon as the form's data is created, so the list is populated on
        // first display.
        refresh();
    }

    /**
     * 关闭配置界面回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Runs after the configuration form closes, whether it was opened as "addRule" or
        // "updateRule", since the callback id is not checked; the reload sits between beginInit
        // and endInit and updateView then pushes the rebuilt rows to the client.
        this.getModel().beginInit();
        // Marks this reload so that propertyChanged skips the change log for the next isactive
        // change it receives.
        this.getPageCache().put(ISCALLBACK, "true");
        refresh();

        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 刷新数据
     */
    public void refresh() {
        // 清空规则列表分录
        IDataModel model = this.getModel();
        // All existing rows are cleared first, so refresh can be called repeatedly without
        // duplicating rules.
        model.deleteEntryData(ENTITYNAME);
        // 加载当前用户的规则
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The context holds the user id as a string; the rule query takes it as a Long.
        final List<TaskCenterRuleEntity> ruleEntitys = this.getTaskService().getNoFolderTaskCenterRulesByUserId(userId);
        // Each loop pass appends exactly one row, so i always equals the index of the row just
        // created.
        int i = 0;
        for (TaskCenterRuleEntity ruleEntity : ruleEntitys) {
            model.batchCreateNewEntryRow(ENTITYNAME, 1);
            String activitState = ruleEntity.getActivitstate();
            // Only the exact state "enable" counts as active; any other state, including null,
            // shows the row as unticked.
            boolean isActivit = "enable".equals(activitState);
            // 规则名称
            model.setValue(RULENAME, String.valueOf(ruleEntity.getName()), i);
            // id
            model.setValue(RULEID, ruleEntity.getId(), i);

            final List<TaskCenterOperationMetaEntity> operationMetas = ruleEntity.getOperationMetas();
            StringBuilder namesb = new StringBuilder();
            // Each operation's description is followed by a comma, giving for example "A,B," for
            // two operations.
            for (TaskCenterOperationMetaEntity operationMeta : operationMetas) {
                namesb.append(this.getOperationStr(operationMeta)).append(',');
            }
            // The trailing comma is cut off, so "A,B," becomes "A,B"; a rule with no operations
            // leaves the builder empty and gets the placeholder text instead, as does a single
            // operation whose description is empty (builder ",").
            if (namesb.length() > 1) {
                model.setValue(RULENUMBER, namesb.substring(0, namesb.length() - 1), i);
            } else {
                model.setValue(RULENUMBER,
                    ResManager.loadKDString("没有执行任何操作哦", "WfTaskRuleListPlugin_1", "bos-wf-formplugin"), i);
            }
            // 激活状态
            model.setValue(ISACTIVE, isActivit, i);
            i++;
        }
        final EntryGrid grid = this.getControl(ENTITYNAME);
        // -1 is the same value updateRule and deleteRule treat as "no row selected" when it is the
        // first selected index.
        grid.selectRows(-1);
    }

    /**
     * Starts with the operation's registered display name and appends, with no separator, a detail
     * taken from the JSON parameters: the task mark name for setTaskLevel, the user names for
     * circulated and Transfer; any other key yields the name alone.
     */
    private String getOperationStr(final TaskCenterOperationMetaEntity operationMeta) {
        final String operationKey = operationMeta.getOperationkey();
        StringBuilder resultStr = new StringBuilder();
        resultStr
            .append(OperationsRegister.getInstance().getOperationNameByOperationKey(operationKey));
        final String paramStr = operationMeta.getOperateparams();
        // The stored parameters are a JSON object; the switch below reads its keys by operation
        // type.
        Map<String, Object> value = SerializationUtils.fromJsonString(paramStr, Map.class);
        // 追加操作参数描述
        switch (operationKey) {
            case "setTaskLevel":
                // Going through toString lets levelId be stored either as a number or as a numeric
                // string.
                final Long levelId = Long.valueOf(value.get("levelId").toString());
                final TaskMarkEntity taskMark = this.getRepositoryService().findEntityById(levelId,
                    "wf_taskmark");
                // If the mark no longer exists, only the operation name is shown.
                if (taskMark != null) {
                    resultStr = resultStr.append(taskMark.getName());
                }
                break;
            case "circulated":
                final Object obj = value.get("personIds");
                // A missing key or a non-list value appends nothing.
                if (obj instanceof List) {
                    final List<Map<String, Object>> persons = (List<Map<String, Object>>) obj;
                    resultStr.append(this.getUsersName(persons));
                }
                break;
            case "Transfer":
                final Object objs = value.get("Transfer");
                if (objs instanceof List) {
                    final List<Map<String, Object>> transfers = (List<Map<String, Object>>) objs;
                    resultStr.append(this.getUsersName(transfers));
                }
                break;
            default:
                break;
        }
        return resultStr.toString();
    }

    /**
     * Adding passes a null id so the configuration form opens without a ruleId; its close callback
     * id is "addRule".
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        final String key = evt.getItemKey();
        switch (key) {
            case RULE_LIST_ADD:
                this.addRule(null, "addRule");
                break;
            case RULE_LIST_UPDATE:
                updateRule();
                break;
            case RULE_LIST_DELETE:
                deleteRule();
                break;
            case BTNEXIT:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the configuration form modally and registers this plugin as the close-callback target,
     * which is how closedCallBack refreshes the grid afterwards.
     */
    private void addRule(Long ruleId, String closebackId) {
        final FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(saveOrUpdateRulePage);
        parameter.setCloseCallBack(new CloseCallBack(this, closebackId));

        // The ruleId custom parameter is sent only when editing an existing rule.
        if (WfUtils.isNotEmpty(ruleId)) {
            parameter.getCustomParams().put("ruleId", ruleId);
        }
        this.getView().showForm(parameter);
    }

    private void updateRule() {
        final int[] selectedRows = this.getFocusRows();
        // Editing needs exactly one selected row; a first index of -1 means nothing is selected.
        if (selectedRows.length == 1 && selectedRows[0] != -1) {
            final Long ruleId = (Long) this.getModel().getValue(RULEID, selectedRows[0]);
            // An empty id is only logged with its stack trace; execution then still reaches
            // addRule.
            if (WfUtils.isEmpty(ruleId)) {
                Exception exception =
                    new Exception(ResManager.loadKDString("id为空", "WfTaskRuleListPlugin_2", "bos-wf-formplugin"));
                try {
                    throw exception;
                } catch (Exception e) {
                    logger.error(WfUtils.getExceptionStacktrace(e));
                }
            }
            this.addRule(ruleId, "updateRule");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行数据。", "WfTaskRuleListPlugin_3", "bos-wf-formplugin"),
                1000);
        }
    }

    private void deleteRule() {
        final int[] selectedRows = this.getFocusRows();
        // Deletion accepts several selected rows; a null array, an empty array or a first index of
        // -1 shows the tip instead.
        if (selectedRows != null && selectedRows.length > 0 && selectedRows[0] != -1) {
            for (int i = 0; i < selectedRows.length; i++) {
                final Long ruleId = (Long) this.getModel().getValue(RULEID, selectedRows[i]);
                // The entity is loaded before it is deleted so its name and number are still
                // available for both logs.
                final TaskCenterRuleEntity entity = this.getRepositoryService().findEntityById(ruleId,
                    "wf_taskattributerule");
                this.getRepositoryService().deleteEntity(ruleId, "wf_taskattributerule");
                WfUtils.addLog("wf_taskattributerule", "delete",
                    String.format(ResManager.loadKDString("删除name为：%s", "WfTaskRuleListPlugin_4", "bos-wf-formplugin"),
                        entity.getName()));

                // The change-log title becomes the prompt text plus ":name(number)", for example
                // ":Rule A(R001)".
                ILocaleString title = WfUtils.getPromptWordLocaleString("删除自动规则", "WfTaskRuleListPlugin_5",
                    "bos-wf-formplugin");
                title = BaseChangeLogsUtil.mulitLangAppendString(title,
                    String.format(":%s(%s)", entity.getName(), entity.getNumber()));
                BaseChangeLogsUtil.addLog(ruleId, "taskrule", "delete", title,
                    new LocaleString(), RequestContext.get().getUserId());

            }
            // Same reload pattern as closedCallBack, so the reload is flagged in the page cache
            // before refresh runs.
            this.getModel().beginInit();
            this.getPageCache().put(ISCALLBACK, "true");
            refresh();

            this.getModel().endInit();
            this.getView().updateView();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行数据。", "WfTaskRuleListPlugin_3", "bos-wf-formplugin"),
                1000);
        }
    }

    private int[] getFocusRows() {
        final EntryGrid grid = this.getControl(ENTITYNAME);
        // Returns the grid's selected row indexes, which updateRule and deleteRule map to rule ids
        // through the ruleid column.
        return grid.getSelectRows();
    }

    /**
     * 监听属性变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the isactive column is handled; every other property change is ignored.
        final String propertyName = e.getProperty().getName();
        // 是否启用
        if (ISACTIVE.equalsIgnoreCase(propertyName)) {
            final EntryGrid grid = this.getControl(ENTITYNAME);
            // The focus row is the row whose checkbox was just changed, and it supplies both the
            // rule id and the new value.
            final int focusRow = grid.getEntryState().getFocusRow();
            final Long ruleId = (Long) this.getModel().getValue(RULEID, focusRow);
            // A row without a rule id saves nothing and leaves the callback flag in place.
            if (WfUtils.isEmpty(ruleId)) {
                return;
            }
            final TaskCenterRuleEntity centerEntity = this.getRepositoryService().findEntityById(ruleId,
                "wf_taskattributerule");
            final boolean active = (boolean) this.getModel().getValue(ISACTIVE, focusRow);
            // The mapping matches refresh, where only "enable" shows as ticked.
            final String activitstate = active ? "enable" : "disable";

            centerEntity.setActivitstate(activitstate);
            this.getRepositoryService().saveOrUpdateTaskCenterRule(centerEntity);
            // 是否启用日志
            if (WfUtils.isEmpty(this.getPageCache().get(ISCALLBACK))) {
                ILocaleString title = active ? WfUtils.getPromptWordLocaleString("启用自动规则", "WfTaskRuleListPlugin_6", "bos-wf-formplugin")
                    : WfUtils.getPromptWordLocaleString("禁用自动规则", "WfTaskRuleListPlugin_7", "bos-wf-formplugin");
                title = BaseChangeLogsUtil.mulitLangAppendString(title,
                    String.format(":%s(%s)", centerEntity.getName(), centerEntity.getNumber()));
                BaseChangeLogsUtil.addLog(ruleId, "taskrule", "modify", title, new LocaleString(),
                    RequestContext.get().getUserId());
            }
            // The flag is removed after each handled change, so it suppresses logging for one
            // change only.
            this.getPageCache().remove(ISCALLBACK);
        }
    }

    /**
     * 通过参与人获取名称字符串
     * 
     * @param persons
     * @return
     */
    private String getUsersName(final List<Map<String, Object>> persons) {
        // Each person map carries the user id as a string under "value"; a non-string value throws
        // ClassCastException and non-numeric text throws NumberFormatException.
        final List<Long> userIds = new ArrayList<>(persons.size());
        for (int j = 0; j < persons.size(); j++) {
            final Map<String, Object> person = persons.get(j);
            userIds.add(Long.valueOf((String) person.get("value")));
        }
        return WfUtils.getUsersName(userIds);
    }
}
