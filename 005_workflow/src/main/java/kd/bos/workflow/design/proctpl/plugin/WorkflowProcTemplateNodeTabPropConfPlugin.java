/*
 * Adds two node settings to the process template node configuration page: "optional operations"
 * and "optional decision items". Clicking either field opens a popup, and the popup's return comes
 * back through closedCallBack under the same key. The callback shows the chosen names in the field
 * and stores the full list in the cell properties. It then prunes, in place in the graph cell's
 * property map, any decision options, bill-setting operations, extension buttons or operation
 * listeners that fall outside the new selection. Cached tab pages whose data was pruned are
 * closed. Clearing a field's text drops the stored list.
 */
package kd.bos.workflow.design.proctpl.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * description: 基于标签页容器设计的流程模板节点配置页面控制类
 *
 */
public class WorkflowProcTemplateNodeTabPropConfPlugin extends WorkflowProcTemplateNodePropConfPlugin {

    /** 可选操作 */
    private static final String OPTIONALOPERS = "optionalopers";
    /**  可选决策项*/
    private static final String OPTIONALDECISIONS = "optionaldecisions";

    /**
     * 节点监听器模板个性化页面监听注册
     *
     * @param e 参数
     */
    @Override
    public void registerListener(EventObject e) {
        // The inherited listeners are registered first, then click listeners for both fields, so
        // that click() receives their events.
        super.registerListener(e);
        addClickListeners(OPTIONALOPERS, OPTIONALDECISIONS);
    }

    /**
     * 查看（只读）设置
     */
    @Override
    protected void initProcTemplateProp() {
        // The base setup runs first; then both field keys are passed together to
        // ProcTemplatePluginUtil.enableFields for this view.
        super.initProcTemplateProp();
        Set<String> fields = new HashSet<>();
        fields.add(OPTIONALOPERS);
        fields.add(OPTIONALDECISIONS);
        ProcTemplatePluginUtil.enableFields(getView(), fields);
    }

    /**
     * 按钮单击事件处理
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        // The control key picks the popup to open; any other key falls through to the parent
        // handler, so inherited buttons keep working.
        switch (key) {
            case OPTIONALOPERS:
                showOptionalOperationsPage();
                break;
            case OPTIONALDECISIONS:
                showOptionalDecisionItemsPage();
                break;
            default:
                super.click(evt);
        }
    }

    /**
     * 弹出可选的操作设置页面
     */
    private void showOptionalOperationsPage() {
        JSONObject props = getCellProperties();

        // The dotted path is resolved by DesignerModelUtil.getProperty as the nested value
        // optionalOperations inside optionalActions.
        String key = String.format("%s.%s", "optionalActions", "optionalOperations");
        List<Map<String, Object>> operations = (List<Map<String, Object>>) DesignerModelUtil.getProperty(props, key);
        String numbers = "";
        // A missing or empty saved list leaves numbers as an empty string. Otherwise the "number"
        // values of the saved operations are collected into one string for the popup.
        if (operations != null && !operations.isEmpty()) {
            numbers = BillPagePluginUtil.getOperationInfosFromReturnValues(operations, "number");
        }

        FormShowParameter parameter = getView().getFormShowParameter();
        // OPTIONALOPERS is the key that closedCallBack later switches on to route the popup's
        // return to optionalOperationsCallBack.
        super.showOperationPage(props, parameter, Boolean.TRUE, numbers, OPTIONALOPERS);
    }

    /**
     * 弹出可选的决策项设置页面
     */
    private void showOptionalDecisionItemsPage() {
        JSONObject props = getCellProperties();
        // The key OPTIONALDECISIONS matches the case in closedCallBack that hands this popup's
        // return to optionalDecisionItemsCallBack.
        FormShowParameter parameter = getShowParameter(OPTIONALDECISIONS, "wf_optionaldecisionitems");

        // 将可供选择的决策项传递给可选决策项页面
        JSONArray decisionOptions = props.getJSONArray("decisionOptions");
        // The node's full decisionOptions array is the pool the popup offers; it may be null if
        // the node has none.
        parameter.setCustomParam("decisionOptions", decisionOptions);

        String key = String.format("%s.%s", "optionalActions", "optionalDecisionItems");
        // The currently saved optional decision items, which may be null, go in as "datas" so the
        // popup can show the existing selection.
        parameter.setCustomParam("datas", DesignerModelUtil.getProperty(props, key));
        getView().showForm(parameter);
    }

    @Override
    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // Only the two optional fields get special handling; every other property change goes to
        // the parent class.
        switch (propName) {
            case OPTIONALOPERS:
                optionalOpersChanged(propName, newValue, oldValue, rowIndex);
                break;
            case OPTIONALDECISIONS:
                optionalDecisionsChanged(propName, newValue, oldValue, rowIndex);
                break;
            default:
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
        }
    }

    private void optionalOpersChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // Only an emptied field (null, or blank after trimming) matters here and drops the stored
        // list. A non-empty value is left alone, because the stored list is written only by the
        // popup callback.
        if (newValue == null || "".equals(newValue.toString().trim())) {
            setProperty("optionalOperations", null);
        }
    }

    private void optionalDecisionsChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        if (newValue == null || "".equals(newValue.toString().trim())) {
            // Same rule as for operations: clearing the field text removes the stored
            // optionalDecisionItems.
            setProperty("optionalDecisionItems", null);
        }
    }

    /**
     * 子窗口回调处理
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return, for example a popup closed without confirming, ends handling for every
        // action id, so super.closedCallBack is not reached either.
        if (returnData == null) {
            return;
        }

        switch (actionId) {
            case OPTIONALOPERS:
                optionalOperationsCallBack(returnData);
                break;
            case OPTIONALDECISIONS:
                optionalDecisionItemsCallBack(returnData);
                break;
            default:
                super.closedCallBack(evt);
        }
    }

    /**
     * 可选操作回调处理
     *
     * @param returnData 可选操作返回数据。
     */
    private void optionalOperationsCallBack(Object returnData) {
        // Data that is not a List is ignored, leaving both the field and the property unchanged.
        if (returnData instanceof List) {
            List<Map<String, Object>> operations = (List<Map<String, Object>>) returnData;
            // The field shows the names while the property keeps the full maps. Both are written
            // before the empty check, so an empty selection clears the display and stores an empty
            // list but prunes nothing.
            getModel().setValue(OPTIONALOPERS, BillPagePluginUtil.getOperationInfosFromReturnValues(operations, "name"));
            setProperty("optionalOperations", operations);

            if (operations.isEmpty()) {
                return;
            }

            // The set is keyed by "number". A map without "number" adds null, which then counts as
            // an allowed value in the pruning steps.
            Set<String> optionalOpers = new HashSet<>(operations.size());
            for (Map<String, Object> operation : operations) {
                optionalOpers.add((String) operation.get("number"));
            }

            // 清理不可选操作
            clearNotOptionalOperations(optionalOpers);
        }
    }

    /**
     * 清理不可选操作
     *
     * @param optionalOpers 可选操作。
     */
    private void clearNotOptionalOperations(Set<String> optionalOpers) {
        // The properties map is live, and every helper below mutates it or the lists inside it
        // directly.
        Map<String, Object> props = getGraphCell().getProperties();
        // Decision options are matched by their "number" here; clearNotOptionalDecisions reuses
        // the same helper but matches by "auditType".
        clearNotOptionalOperationsOrDecisions(props, optionalOpers, "number");
        checkBillSettingOperation(props, optionalOpers);
        clearNotOptionalExtendBtns(props, optionalOpers);
        clearPluginOperation(props, optionalOpers);

        // 将曾经设置过的不可选操作从存储中清理掉
        updateModelInCache();
    }

    /**
     * 检查单据设置中（提交、打回、保存）的操作是否可选
     *
     * @param props 环节属性数据
     * @param optionalOpers 可选操作
     */
    private void checkBillSettingOperation(Map<String, Object> props, Set<String> optionalOpers) {
        // A missing or empty billSetting means there is nothing to check.
        Map<String, Object> billSetting = (Map<String, Object>) props.get("billSetting");
        if (billSetting == null || billSetting.isEmpty()) {
            return;
        }

        String submitOperation = "operationWhenSubmit";
        Object operationWhenSubmit = billSetting.get(submitOperation);
        // Only String values are checked; null or non-string values are kept. Example:
        // operationWhenSubmit "submit" with allowed set {"audit"} is nulled both in billSetting
        // and in the form field operationwhensubmit.
        if (operationWhenSubmit instanceof String && !optionalOpers.contains(operationWhenSubmit)) {
            billSetting.put(submitOperation, null);
            getModel().setValue("operationwhensubmit", null);
        }

        String rejectOperation = "operationWhenReject";
        Object operationWhenReject = billSetting.get(rejectOperation);
        // The reject operation follows the same rule and mirrors into operationwhenreject.
        if (operationWhenReject instanceof String && !optionalOpers.contains(operationWhenReject)) {
            billSetting.put(rejectOperation, null);
            getModel().setValue("operationwhenreject", null);
        }

        String saveOperation = "operationWhenSave";
        Object operationWhenSave = billSetting.get(saveOperation);
        // The save operation follows the same rule and mirrors into operationwhensave.
        if (operationWhenSave instanceof String && !optionalOpers.contains(operationWhenSave)) {
            billSetting.put(saveOperation, null);
            getModel().setValue("operationwhensave", null);
        }
    }

    /**
     * 清理不在可选项范围内的自定义按钮
     *
     * @param props 环节属性数据
     * @param optionalOpers 可选的操作。
     */
    private void clearNotOptionalExtendBtns(Map<String, Object> props, Set<String> optionalOpers) {
        // Extension buttons sit at the nested path btnModel.extendBtns and are matched by their
        // operationNumber.
        List<Map<String, Object>> extendBtns = (List<Map<String, Object>>) DesignerModelUtil.getProperty(props, "btnModel.extendBtns");
        if (extendBtns == null || extendBtns.isEmpty()) {
            return;
        }

        boolean changed = removeNotOptionalItems(extendBtns, optionalOpers, "operationNumber");
        if (changed) {
            // Only when a button was actually removed is the cached node-control tab page closed
            // and its id dropped, so a page showing the old buttons does not stay open.
            removeTabPageIdCache("node_control_pageId");
        }
    }

    /**
     * 清理插件中不在可选项范围内的操作
     *
     * @param props 环节属性数据
     * @param optionalOpers 可选的操作。
     */
    private void clearPluginOperation(Map<String, Object> props, Set<String> optionalOpers) {
        List<Map<String, Object>> taskListeners = (List<Map<String, Object>>) props.get("taskListeners");
        // Both listener lists may be null; clearListenerOperation returns early for null or empty
        // input.
        clearListenerOperation(taskListeners, optionalOpers);

        List<Map<String, Object>> executionListeners = (List<Map<String, Object>>) props.get("executionListeners");
        clearListenerOperation(executionListeners, optionalOpers);
    }

    /**
     * 清理监听器中不在可选项范围内的操作
     *
     * @param listeners 环节监听器。
     * @param optionalOpers 可选操作。
     */
    private void clearListenerOperation(List<Map<String, Object>> listeners, Set<String> optionalOpers) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }

        boolean changed = false;
        Iterator<Map<String, Object>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> listener = iterator.next();
            String type = (String) listener.get("implementationtype");
            // Only listeners whose implementationtype is "operation" can reference operations; all
            // others are kept.
            if (!"operation".equals(type)) {
                continue;
            }

            String implementation = (String) listener.get("implementation");
            // 不是扩展值则跳过
            if (!ExternalInterfaceUtil.isValidValue(implementation)) {
                continue;
            }

            String value = ExternalInterfaceUtil.getExtItfValue(implementation);
            if (WfUtils.isEmpty(value)) {
                continue;
            }

            Map<String, Object> operation = ExternalInterfaceUtil.castJSONToMap(value);
            String forwardOperation = (String) operation.get("forward");
            String withdrawOperation = (String) operation.get("withdraw");
            // A listener is removed if either its forward or its withdraw operation is non-empty
            // and outside the allowed set. Example: forward "submit", withdraw empty, allowed
            // {"audit"} removes it; forward "audit" keeps it.
            if ((WfUtils.isNotEmpty(forwardOperation) && !optionalOpers.contains(forwardOperation))
                    || (WfUtils.isNotEmpty(withdrawOperation) && !optionalOpers.contains(withdrawOperation))) {
                iterator.remove();
                changed = true;
            }
        }

        // The plugins tab page is closed only if at least one listener was removed.
        if (changed) {
            removeTabPageIdCache("plugins_pageId");
        }
    }

    /**
     * 可选决策项回调处理
     *
     * @param returnData 可选决策项返回数据。
     */
    private void optionalDecisionItemsCallBack(Object returnData) {
        if (returnData instanceof List) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) returnData;
            // This mirrors the operations callback. The items' "number" values become the allowed
            // auditType values, and an empty list stops before any pruning.
            getModel().setValue(OPTIONALDECISIONS, BillPagePluginUtil.getOperationInfosFromReturnValues(items, "name"));
            setProperty("optionalDecisionItems", items);
            if (items.isEmpty()) {
                return;
            }

            Set<String> optionalTypes = new HashSet<>(items.size());
            for (Map<String, Object> item : items) {
                optionalTypes.add((String) item.get("number"));
            }
            clearNotOptionalDecisions(optionalTypes);
        }
    }

    /**
     * 清理不可选的决策项
     *
     * @param optionalTypes 可选的决策项。
     */
    private void clearNotOptionalDecisions(Set<String> optionalTypes) {
        Map<String, Object> props = getGraphCell().getProperties();
        // Decision options are matched on auditType against the selected decision numbers. This
        // path touches only decisionOptions, not buttons, listeners or bill settings.
        clearNotOptionalOperationsOrDecisions(props, optionalTypes, "auditType");

        // 将曾经设置过的不可选决策项从存储中清理掉
        updateModelInCache();
    }

    /**
     * 清理不可选操作或决策项
     *
     * @param props 环节属性数据
     * @param optionalItems 可选的操作或决策项
     * @param key 可选项依据属性
     */
    private void clearNotOptionalOperationsOrDecisions(Map<String, Object> props, Set<String> optionalItems, String key) {
        // Both callers prune the same decisionOptions list; only the key compared differs.
        List<Map<String, Object>> decisions = (List<Map<String, Object>>) DesignerModelUtil.getProperty(props, "decisionOptions");
        if (decisions == null || decisions.isEmpty()) {
            return;
        }

        // After a removal, the parent view's participant_operation field is rewritten with the
        // names that remain, and sendFormAction pushes that change to the parent. Without a parent
        // view, only the properties change.
        boolean changed = removeNotOptionalItems(decisions, optionalItems, key);
        if (changed) {
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                parentView.getModel().setValue(
                        "participant_operation",
                        BillPagePluginUtil.getOperationInfosFromReturnValues(decisions, "name")
                );
                getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 移除可选项之外的选项
     *
     * @param items 含有可选项的列表（可选操作或决策项）
     * @param optionalItems 可选的项（操作或决策项）集合
     * @param key 可选项依据属性
     * @return 当items有变化时返回true。
     */
    private boolean removeNotOptionalItems(List<Map<String, Object>> items, Set<String> optionalItems, String key) {
        // Removal goes through the iterator, so the caller's list shrinks in place. Example: items
        // with key values a, b, c and allowed {a, c} leave a, c and return true. A missing key
        // yields null, which is removed unless the set holds null.
        boolean changed = false;

        Iterator<Map<String, Object>> iterator = items.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> decision = iterator.next();
            String item = (String) decision.get(key);
            if (!optionalItems.contains(item)) {
                iterator.remove();
                changed = true;
            }
        }

        return changed;
    }

    @Override
    protected void afterSetMandatoryProperty(String name, Object value) {
        /*
         * 将为true时，跳过条件和重试条件应该一并删除。
         */
        if (Boolean.TRUE.equals(value)) {
            clearSkipCondition();
        }
        super.afterSetMandatoryProperty(name, value);
        // The node-control tab page is closed for every value, so it does not keep showing the
        // previous mandatory state.
        removeTabPageIdCache("node_control_pageId");
    }

    /**
     * 关闭缓存的标签页并移除其页面id缓存
     */
    private void removeTabPageIdCache(String pageIdKey) {
        IFormView parentView = getView().getParentView();
        // The page id is looked up in the parent view's page cache. An absent key does nothing;
        // otherwise the view is closed if it still exists, and the key is always removed.
        String pageId = parentView.getPageCache().get(pageIdKey);
        if (pageId != null) {
            IFormView view = parentView.getView(pageId);
            if (view != null) {
                view.close();
            }
            parentView.getPageCache().remove(pageIdKey);
        }
    }

    /**
     * 清理跳过条件，重试模式为跳过时关闭重试
     */
    private void clearSkipCondition() {
        Map<String, Object> props = getGraphCell().getProperties();

        String skipProperty = "skipCondition";
        Object skipCondition = DesignerModelUtil.getProperty(props, skipProperty);
        // Only a non-empty map skip condition is reset to null; other values are left as they are.
        if (skipCondition instanceof Map && !((Map<String, Object>) skipCondition).isEmpty()) {
            DesignerModelUtil.setProperty(props, skipProperty, null);
        }

        String property = "repeaterbtn";
        boolean enableRepeater = Boolean.TRUE.equals(DesignerModelUtil.getProperty(props, property));
        if (enableRepeater) {
            String repeaterModel = (String) DesignerModelUtil.getProperty(props, "repeaterModel");
            // The repeater is switched off only when it is enabled and its mode is "skip"; other
            // repeater modes stay on.
            if ("skip".equals(repeaterModel)) {
                DesignerModelUtil.setProperty(props, property, false);
            }
        }
    }

}
