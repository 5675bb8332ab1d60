/*
 * Drives a dialog where the user picks a value for one filter dimension in one of three modes: a
 * business field chosen from a combo of entity fields, a constant chosen from a modal base data
 * list, or an expression built in a separate value expression form. afterCreateNewData reads the
 * custom params, keeps them and the derived combo items in the page cache, and sets captions,
 * visible controls and any previous choice. Later handlers read those cached entries back:
 * propertyChanged fills the business caption, click opens the list or expression forms, and
 * closedCallBack writes their results into the model. Confirm checks the selected mode, packs it
 * into a FilterDimemsionParam.SelectInfo and returns its string form to the parent. The static org
 * helpers build combo items from organization fields, and from user fields mapped to their
 * department.
 */
package kd.bos.workflow.management.plugin.basedatafiltertools;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.cmd.task.BasedataFormListType;
import kd.bos.workflow.engine.impl.cmd.task.CRRDimenTypeConstant;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.management.plugin.WfCustomReportRelationUtil;

/**
 * Keeps its working state in the page cache rather than in fields, so each event handler reads
 * back what afterCreateNewData or an earlier callback stored.
 */
public class FilterDimemsionsPlugin extends AbstractWorkflowPlugin {

    /**
     * 取消
     */
    public static final String CANCEL = "cancel";

    /**
     * 确定
     */
    public static final String CONFIRM = "confirm";

    /**
     * Page cache key for the dimension base data number; written in afterCreateNewData and read by
     * showDimenSelects to choose the list form and default filters.
     */
    private static final String DIMENSIONNUMBER = "dimensionNumber";

    /**
     * Action id of the expression form's close callback; closedCallBack matches it to route the
     * returned map to setCloseDataForExpression.
     */
    private static final String CLOSECALLBACK_EXPR = "closecallbackexpr";

    /**
     * Key in the expression form's returned map whose value is a JSON string holding expression,
     * parseType and fullName or name.
     */
    private static final String PROP = "prop";

    /**
     * Page cache key for the JSON of the custom params. It starts as the full map,
     * setCloseDataForExpression replaces it with just three entries, and setDefaultValue reads it.
     */
    private static final String CUSTOMPARAMS = "customParams";

    /**
     * Base data numbers for which addFilters adds an enable = true filter when the caller passed
     * no qfilters.
     */
    private static final Set<String> F7_FILTERS = new HashSet<>();

    /**
     * Property names that both org extractors skip when they meet a user field, so these fields
     * never yield a combo item.
     */
    private static final Set<String> USERS_NEED_IGNORE = new HashSet<>();

    static {
        // 用户字段都是基础资料，需要忽略这些
        USERS_NEED_IGNORE.add("modifier");
        USERS_NEED_IGNORE.add("auditor");

        // F7过滤只有部门和人员
        F7_FILTERS.add("bos_org");
        F7_FILTERS.add("bos_user");
    }

    @Override
    public void registerListener(EventObject e) {
        // Keys are lower case because click lowercases the control key before its switch compares
        // it with these values.
        addClickListeners(new String[]{CANCEL, CONFIRM, "constant_field", "express_field"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = getView();
        // 获取传递参数
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // The whole map is cached so that setDefaultValue can later read radio_option and
        // info_option without the show parameter.
        getPageCache().put(CUSTOMPARAMS, SerializationUtils.toJsonString(customParams));
        // 过滤器类型
        String dimensionNumber = (String)customParams.get("filterdimension");
        // 实体
        String entraBill = (String)customParams.get("entityNumber");
        // 过滤条件
        List<QFilter> qfilters = (List<QFilter>)customParams.get("qfilters");
        getPageCache().put(DIMENSIONNUMBER, dimensionNumber);
        // Filters travel through the cache as JSON and are rebuilt into QFilter objects in
        // showDimenSelects.
        getPageCache().put("qfilters", SerializationUtils.toJsonString(qfilters));
        // 是否支持多选
        String isMultiSelect = customParams.get("isMultiSelect") == null ? String.valueOf(Boolean.FALSE)
            : String.valueOf(customParams.get("isMultiSelect"));
        getPageCache().put("isMultiSelect", isMultiSelect);

        List<ComboItem> dimensionItems = new ArrayList<>(3);
        // For bos_org the combo lists organization fields plus user fields mapped to a department.
        // Any other dimension lists only base data fields whose base entity equals the dimension
        // number. Both paths also cache the items under "filterdimension" when the entity number
        // is not empty.
        if ("bos_org".equals(dimensionNumber)) { // 部门
            dimensionItems = extractOrgItemsFromEntity(entraBill);
        } else {
            dimensionItems = extractItemsFromEntity(entraBill, dimensionNumber);
        }
        // 更新业务字段
        if (CollectionUtil.isNotEmpty(dimensionItems)) {
            ((ComboEdit)this.getControl("business_field")).setComboItems(dimensionItems);
        }
        // Runs after the combo items are set, so captions apply to the populated controls.
        updateControlName(customParams);

        // 根据配置显示控件
        String showOption = CRRDimenTypeConstant.BUSINESSFIELD.getValue();// 默认分配业务字段
        // Business field mode is shown first. updateControl runs next so a previously saved choice
        // in the params overrides this default.
        showControl(showOption);
        updateControl(customParams);
    }

    private void updateControlName(Map<String, Object> customParams) {
        // 修改控件名称
        String businessControlName = (String)customParams.get("businessControlName");
        String constantControlName = (String)customParams.get("constantControlName");
        String expressControlName = (String)customParams.get("expressControlName");
        // Each caption override applies only when its param is not empty, and it renames both the
        // radio option and the matching input field.
        if (WfUtils.isNotEmpty(businessControlName)) {
            FieldEdit radioBusinsess = (FieldEdit)this.getControl("radio_businsess");// 业务字段
            radioBusinsess.setCaption(new LocaleString(businessControlName));
            ComboEdit businessField = (ComboEdit)this.getControl("business_field");// 下拉框
            businessField.setCaption(new LocaleString(businessControlName));
        }
        if (WfUtils.isNotEmpty(constantControlName)) {
            FieldEdit radioConstant = (FieldEdit)this.getControl("radio_constant");// 指定
            radioConstant.setCaption(new LocaleString(constantControlName));
            TextEdit constantField = (TextEdit)this.getControl("constant_field");// 按钮
            constantField.setCaption(new LocaleString(constantControlName));
        }
        if (WfUtils.isNotEmpty(expressControlName)) {
            FieldEdit radioExpression = (FieldEdit)this.getControl("radio_expression");// 表达式
            radioExpression.setCaption(new LocaleString(expressControlName));
            TextEdit expressField = (TextEdit)this.getControl("express_field"); // 表达式按钮
            expressField.setCaption(new LocaleString(expressControlName));
        }
    }

    /**
     * 更新控件
     * 
     * @param customParams 传递参数
     */
    private void updateControl(Map<String, Object> customParams) {
        // 设置选定
        String rationOption = (String)customParams.get("radio_option");
        String nameOption = (String)customParams.get("name_option");
        String infoOption = (String)customParams.get("info_option");
        // All three values must be present to restore a previous choice; otherwise the business
        // field default set just before stays in place.
        if (rationOption != null && nameOption != null && infoOption != null) {
            getModel().setValue("radio_option", rationOption);
            // Constant and expression modes put the name into the *_field control and the info
            // into *_info. Business mode does the opposite, name_option into business_info and
            // info_option into the business_field combo value, which matches how
            // checkBeforeConfirm reads business mode back.
            if (CRRDimenTypeConstant.CONSTANT.getValue().equals(rationOption)) {
                getModel().setValue("constant_field", nameOption);
                getModel().setValue("constant_info", infoOption);
            } else if (CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals(rationOption)) {
                getModel().setValue("business_info", nameOption);
                getModel().setValue("business_field", infoOption);
            } else if (CRRDimenTypeConstant.EXPRESSION.getValue().equals(rationOption)) {
                getModel().setValue("express_field", nameOption);
                getModel().setValue("express_info", infoOption);
            }
            // Shows the restored mode's field and hides the other two, so the dialog opens on the
            // saved mode.
            showControl(rationOption);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Lowercasing lets the switch match the registered keys regardless of the control key's
        // case; keys not listed are ignored.
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case CANCEL:
                this.getView().close();
                break;
            case CONFIRM:
                this.checkBeforeConfirm();
                break;
            case "constant_field":
                this.showDimenSelects();
                break;
            case "express_field":
                this.showExpressionForm();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // 属性key
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        // 属性value
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change row is read, so the new value is that of the first changed row.
        Object newValue = changeData[0].getNewValue();
        this.propertyChanged(propName, newValue);
    }

    /**
     * Other properties need no reaction, so only the mode radio and the business combo are
     * handled.
     */
    private void propertyChanged(String propName, Object newValue) {
        switch (propName) {
            case "radio_option":
                showControl(newValue);
                break;
            case "business_field":
                this.changedBusinessField(newValue);
                break;
        }
    }

    private void changedBusinessField(Object newValue) {
        // This page cache entry holds the serialized combo items written by the extract methods,
        // not the dimension number that the custom param of the same name carries.
        String dimensStr = getPageCache().get("filterdimension");
        // With no cached items, for example when the entity number was empty, business_info keeps
        // its old value and confirm may then reject an empty show name.
        if (WfUtils.isNotEmpty(dimensStr)) {
            List<ComboItem> dimensionItems = SerializationUtils.fromJsonStringToList(dimensStr, ComboItem.class);
            if (CollectionUtils.isNotEmpty(dimensionItems)) {
                for (ComboItem comboItem : dimensionItems) {
                    String value = comboItem.getValue();
                    // Copies the caption of the item whose value equals the chosen combo value,
                    // for example the item "ENTI_creator", into business_info so confirm has a
                    // display name to return.
                    if (newValue != null && StringUtils.equals(newValue.toString(), value)) {
                        getModel().setValue("business_info", comboItem.getCaption());
                    }
                }
            }
        }
    }

    /**
     * 根据选项显示控件
     * 
     * @param showOption 选项
     */
    private void showControl(Object showOption) {
        // Exactly one of the three input fields stays visible. An option matching none of the
        // modes changes neither visibility nor radio_option.
        if (CRRDimenTypeConstant.CONSTANT.getValue().equals(showOption)) {
            getView().setVisible(true, "constant_field");
            getView().setVisible(false, "business_field");
            getView().setVisible(false, "express_field");
            getModel().setValue("radio_option", showOption);
        } else if (CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals(showOption)) {
            getView().setVisible(false, "constant_field");
            getView().setVisible(true, "business_field");
            getView().setVisible(false, "express_field");
            getModel().setValue("radio_option", showOption);
        } else if (CRRDimenTypeConstant.EXPRESSION.getValue().equals(showOption)) {
            getView().setVisible(false, "constant_field");
            getView().setVisible(false, "business_field");
            getView().setVisible(true, "express_field");
            getModel().setValue("radio_option", showOption);
        }
    }

    /**
     * 显示所选类型数据
     */
    @SuppressWarnings("unchecked")
    private void showDimenSelects() {
        String number = getPageCache().get(DIMENSIONNUMBER);
        String qfiltersStr = getPageCache().get("qfilters");
        // The qfilters are rebuilt as QFilter objects from their cached JSON form.
        List<QFilter> qfilters = SerializationUtils.fromJsonStringToList(qfiltersStr, QFilter.class);
        String isMultiSelectStr = getPageCache().get("isMultiSelect");
        // An empty cached flag means single selection.
        Boolean isMultiSelect = WfUtils.isEmpty(isMultiSelectStr) ? Boolean.FALSE : Boolean.valueOf(isMultiSelectStr);
        ListShowParameter showParameter = null;
        // Users and organizations open dedicated tree or admin org list forms; every other base
        // data type uses the generic list F7 form.
        if ("bos_user".equals(number)) { // 人员
            showParameter = WfCustomReportRelationUtil.createShowListForm(number, isMultiSelect,BasedataFormListType.BOS_USERTREELISTF7.getNumber());
        } else if ("bos_org".equals(number)) {// 部门
            showParameter = WfCustomReportRelationUtil.createShowListForm(number, isMultiSelect,
                BasedataFormListType.BOS_ADMINORGLISTF7.getNumber());
        } else { // 其他类型
            showParameter = WfCustomReportRelationUtil.createShowListForm(number, isMultiSelect,BasedataFormListType.BOS_LISTF7.getNumber());
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置勾选
        CloseCallBack closeCallBack = new CloseCallBack(this, "dimenselected");
        showParameter.setCloseCallBack(closeCallBack);
        // 过滤
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Filters passed by the caller are used as given. The default enable filter is added only
        // when none were passed, and only for the two numbers in F7_FILTERS, so other types then
        // open with an empty filter list.
        if (CollectionUtil.isEmpty(qfilters)) {
            qfilters = new ArrayList<>();
            this.addFilters(qfilters, number);
        }
        listFilterParameter.setQFilters(qfilters);
        showParameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Return data is null when the child form closes without a result, so the earlier
        // selection is kept.
        if ("dimenselected".equals(actionId) && returnData != null) {
            this.setCloseDataForDimen(returnData);
        } else if (CLOSECALLBACK_EXPR.equals(actionId) && returnData != null) {
            this.setCloseDataForExpression(returnData);
        }
    }

    /**
     * 自定义表达式
     * 
     * @param returnData 表达式界面返回数据
     */
    @SuppressWarnings("unchecked")
    private void setCloseDataForExpression(Object returnData) {
        // The expression form returns a map; an empty or null map takes the else branch below.
        Map<String, Object> dataMap = (HashMap<String, Object>)returnData;
        if (dataMap != null && !dataMap.isEmpty()) {
            String prop = (String)dataMap.get(PROP);
            // Decides the display name from parseType: "model" uses fullName, "proc" uses name,
            // and any other type leaves it empty, which checkBeforeConfirm then rejects as an
            // empty show name.
            JSONObject propObj = SerializationUtils.fromJsonString(prop, JSONObject.class);
            String express = propObj.getString("expression");
            String parseType = propObj.getString("parseType");
            String name = "";
            if ("model".equals(parseType)) {
                name = propObj.getString("fullName");
            } else if ("proc".equals(parseType)) {
                name = propObj.getString("name");
            }
            // 设置展示名字
            getModel().setValue("express_field", name);
            getModel().setValue("express_info", express);
            getModel().setValue("radio_option", CRRDimenTypeConstant.EXPRESSION.getValue());
            // The expression and the new three-entry params are cached so that reopening the
            // expression form prefills this expression through setDefaultValue.
            getPageCache().put("express_field", SerializationUtils.toJsonString(express));
            HashMap<String, String> tempCustomParams = new HashMap<>();
            tempCustomParams.put("name_option", name);
            tempCustomParams.put("info_option", express);
            tempCustomParams.put("radio_option", CRRDimenTypeConstant.EXPRESSION.getValue());
            // This replaces the full custom params cached in afterCreateNewData; later reads of
            // CUSTOMPARAMS see only these three keys.
            getPageCache().put(CUSTOMPARAMS, SerializationUtils.toJsonString(tempCustomParams));
        } else {
            getModel().deleteEntryData("dimenselected");
        }
    }

    /**
     * 添加数据
     * 
     * @param returnData 列表选中行
     */
    private void setCloseDataForDimen(Object returnData) {
        ListSelectedRowCollection datas = (ListSelectedRowCollection)returnData;
        if (CollectionUtils.isNotEmpty(datas)) {
            // Only the first selected row is used, even when the list was opened with
            // multi-select.
            ListSelectedRow data = datas.get(0);
            // 选中的基础资料名字
            getModel().setValue("constant_field", data.getName());
            // 选中的基础资料ID
            getModel().setValue("constant_info", data.getPrimaryKeyValue());
            getModel().setValue("radio_option", CRRDimenTypeConstant.CONSTANT.getValue());
            // Keeps the whole selected row as JSON in the page cache under the control key.
            getPageCache().put("constant_field", SerializationUtils.toJsonString(data));
        } else {
            getModel().deleteEntryData("dimenselected");
        }
    }

    /**
     * 返回选中值
     */
    private void checkBeforeConfirm() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Reads the filterdimension custom param, i.e. the dimension number, and uses it below
        // only when the SelectInfo carries no entity number.
        String entityNumber = (String)parameter.getCustomParam("filterdimension");
        String radio = (String)getModel().getValue("radio_option");
        // Constant mode first checks the display name field separately and shows its own message;
        // every mode then gets the common check below.
        if (CRRDimenTypeConstant.CONSTANT.getValue().equals(radio)) {
            String constantField = (String)getModel().getValue("constant_field");
            if (WfUtils.isEmpty(constantField)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("所选择值为空。", "WfFilterDimemsionsPlugin_0",
                        "bos-wf-formplugin", new Object[0]));
                return;
            }
        }
        FilterDimemsionParam filter = new FilterDimemsionParam();
        // 选中类型
        String option = (String)getModel().getValue("radio_option");
        if (CRRDimenTypeConstant.CONSTANT.getValue().equals(option)) {
            // For each mode the show name and parse info come from the same pairs that
            // updateControl restores: constant_field/constant_info, business_info/business_field,
            // express_field/express_info.
            filter.setSelectInfo(String.valueOf(option), String.valueOf(getModel().getValue("constant_field")),
                String.valueOf(getModel().getValue("constant_info")));
        } else if (CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals(option)) {
            filter.setSelectInfo(String.valueOf(option), (String)getModel().getValue("business_info"),
                (String)getModel().getValue("business_field"));
        } else if (CRRDimenTypeConstant.EXPRESSION.getValue().equals(option)) {
            filter.setSelectInfo(String.valueOf(option), (String)getModel().getValue("express_field"),
                (String)getModel().getValue("express_info"));
        }
        FilterDimemsionParam.SelectInfo selectInfo = filter.getSelectInfo();
        String parseInfo = selectInfo.getParseInfo();
        String showName = selectInfo.getShowName();
        // Both the show name and the parse info must be non-empty; otherwise a tip is shown and
        // the dialog stays open.
        if (WfUtils.isEmpty(parseInfo) || WfUtils.isEmpty(showName)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("所选择值为空。", "WfFilterDimemsionsPlugin_1", "bos-wf-formplugin", new Object[0]));
            return;
        }
        // 实体
        if (WfUtils.isEmpty(selectInfo.getEntityNumber())) {
            selectInfo.setEntityNumber(entityNumber);
        }
        // The parent receives the SelectInfo's string form, not the object, and the dialog closes
        // only after the data is handed back.
        this.getView().returnDataToParent(filter.getSelectInfo().toString());
        this.getView().close();

    }

    /**
     * 显示表达式控件
     */
    private void showExpressionForm() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The BPMN model JSON is forwarded only when present, while entityNumber is always put in,
        // even if null.
        String modelJson = (String)showParameter.getCustomParam("bpmnModel");
        String entityNumber = (String)showParameter.getCustomParam("entityNumber");
        Map<String, Object> content = new HashMap<>();
        if (WfUtils.isNotEmpty(modelJson)) {
            content.put("bpmnModel", modelJson);
        }
        // 实体标识
        content.put("entityNumber", entityNumber);

        // The expression form is opened with the participant rule type and the extra marker
        // entries it reads from its params.
        content.put("ruleType", ConditionalRuleType.participant);
        content.put("fromSubjectModelAndApp", "fromSubjectModelAndApp");
        // Adds the previously chosen expression, if any, so the expression form opens with it.
        setDefaultValue(content);
        // The action id given here is what closedCallBack uses to route the returned map to
        // setCloseDataForExpression.
        FormShowParameter parameter = getShowParameter(CLOSECALLBACK_EXPR, "wf_valueexpression", content);
        parameter.setCustomParam("filter", "filterF7");
        this.showForm(parameter);
    }

    private void setDefaultValue(Map<String, Object> content) {
        String customParamsStr = getPageCache().get(CUSTOMPARAMS);
        // Parses the cached params, which may be the original show params or the three-entry map
        // written after an earlier expression choice.
        JSONObject customParams = JSONObject.parseObject(customParamsStr);
        // 获取独立参数
        String radioOption = customParams.getString("radio_option");
        // A default expression is supplied only when the current saved mode is expression; in the
        // other modes the form opens empty.
        if (CRRDimenTypeConstant.EXPRESSION.getValue().equals(radioOption)) {// 表达式
            String infoOption = customParams.getString("info_option");
            content.put("expression", infoOption);
        }
    }

    /**
     * 从实体中获取与维度匹配的基础资料字段，名称为"单据-"或"分录名-"加字段名
     * 
     * @param entraBill 实体标识
     * @param dimensionNumber 维度基础资料标识
     * @return 字段下拉项
     */
    private List<ComboItem> extractItemsFromEntity(String entraBill, String dimensionNumber) {
        List<ComboItem> dimensionItems = new ArrayList<>();
        // Empty input yields an empty list without writing the cache, so changedBusinessField
        // later finds no items.
        if (WfUtils.isEmpty(entraBill) || WfUtils.isEmpty(dimensionNumber)) {
            return dimensionItems;
        }
        // 获取主实体对象
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entraBill);
        // 提取字段集合
        this.extractItems(entityType, dimensionItems, dimensionNumber);
        // Cached so changedBusinessField can map a chosen combo value back to its caption.
        getPageCache().put("filterdimension", SerializationUtils.toJsonString(dimensionItems));
        return dimensionItems;
    }

    /**
     * 从实体中获取字段数据,返回主实体下以及分录下的部门，人员，名称为"主实体"+"分录名"+"组织字段"
     * 
     * @param entraBill 实体标识
     * @return 字段下拉项
     */
    private List<ComboItem> extractOrgItemsFromEntity(String entraBill) {
        List<ComboItem> dimensionItems = new ArrayList<>(3);
        // Returns an empty list without caching when no entity is given.
        if (WfUtils.isEmpty(entraBill)) {
            return dimensionItems;
        }
        // 提取字段集合
        dimensionItems = getOrgItems(entraBill);
        getPageCache().put("filterdimension", SerializationUtils.toJsonString(dimensionItems));
        return dimensionItems;
    }

    /**
     * 提取字段集合
     *
     * @param entityType 实体类型
     * @param dimensionItems 收集结果的下拉项
     * @param dimensionNumber 维度基础资料标识
     */
    private void extractItems(DynamicObjectType entityType, List<ComboItem> dimensionItems, String dimensionNumber) {
        // Main entity fields get the localized document prefix and value prefix "ENTI_". An entry
        // type switches to "<entry display name>-" and "ENTRY_<entry name>.", so a field dept in
        // entry entryentity gets value "ENTRY_entryentity.dept".
        String namePrefix = ResManager.loadKDString("单据-", "PartRelationPlugin_1", "bos-wf-formplugin", new Object[0]);
        String valuePrefix = "ENTI_";
        if (entityType instanceof EntryType) {
            // 字段来自分录
            namePrefix = entityType.getDisplayName().getLocaleValue() + '-';
            valuePrefix = "ENTRY_" + entityType.getName() + '.';
        }

        // 提取字段名称与主行
        for (IDataEntityProperty item : entityType.getProperties()) {
            // Only single and multi base data fields can reference the dimension, so every other
            // property is skipped.
            if (!(item instanceof BasedataProp || item instanceof MulBasedataProp)) {
                continue;
            }
            String value = item.getName();
            String baseEntityId = null;
            if (item instanceof BasedataProp) {
                baseEntityId = ((BasedataProp)item).getBaseEntityId();
            }
            if (item instanceof MulBasedataProp) {
                baseEntityId = ((MulBasedataProp)item).getBaseEntityId();
            }
            // Keeps only fields whose base entity id equals the dimension number exactly; a field
            // with no base entity id is skipped.
            if (baseEntityId != null && baseEntityId.equals(dimensionNumber)) {
                LocaleString name = item.getDisplayName();
                String orignalName = name.getLocaleValue();
                // An empty display name leaves just the prefix as the caption.
                String newName = namePrefix + (WfUtils.isNotEmpty(orignalName) ? orignalName : "");
                String newValue = valuePrefix + value;
                dimensionItems.add(new ComboItem(new LocaleString(newName), newValue));
            }
        }

    }

    private void addFilters(List<QFilter> qFilters, String number) {
        // Only bos_org and bos_user lists get the enable = true condition.
        if (F7_FILTERS.contains(number)) {
            qFilters.add(new QFilter("enable", "=", true));
        }
    }

    /*-
     * 获得组织字段集合
     */
    public static List<ComboItem> getOrgItems(String entraBill) {
        // Builds header items with the document prefix, then adds each entry's items. For entries
        // a null prefix is passed because the extractor replaces it with the entry's display name.
        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entraBill);
        List<ComboItem> fieldItems = extractOrgItemsFromEntityCacheForPartRole(mainEntity,
            ResManager.loadKDString("单据-", "PartRolePlugin_1", "bos-wf-formplugin", new Object[0]));
        Map<String, LocaleString> fieldMap = extractOrgMapFromEntityCacheForPartRole(mainEntity, ResManager
            .loadKDString("单据-", "PartRolePlugin_1", "bos-wf-formplugin", new Object[0]));
        // Only entries declared directly on the main entity are scanned; properties inside an
        // entry's own type are not searched for further entries.
        for (IDataEntityProperty prop : mainEntity.getProperties()) {
            if (prop instanceof EntryProp) {
                fieldItems.addAll(
                    extractOrgItemsFromEntityCacheForPartRole(
                        ((EntryProp)prop).getDynamicCollectionItemPropertyType(), null));
                fieldMap
                    .putAll(extractOrgMapFromEntityCacheForPartRole(
                        ((EntryProp)prop).getDynamicCollectionItemPropertyType(), null));
            }
        }
        // Header items come first, followed by each entry's items in property order.
        return fieldItems;
    }

    /*-
     * 从实体中获取字段数据
     */
    @SuppressWarnings("deprecation")
    protected static List<ComboItem> extractOrgItemsFromEntityCacheForPartRole(DynamicObjectType entityType,
        String prefix) {
        // A null type or an empty property collection gives an empty list.
        List<ComboItem> items = new ArrayList<>();
        if (null == entityType) {
            return items;
        }

        DataEntityPropertyCollection properties = entityType.getProperties();
        if (null == properties || properties.size() <= 0) {
            return items;
        }

        // The prefix argument only applies to a main entity, because an entry type overrides both
        // prefixes below.
        String namePrefix = prefix;
        String valuePrefix = "ENTI_";
        if (entityType instanceof EntryType) {
            // 字段来自分录
            namePrefix = entityType.getDisplayName().getLocaleValue() + '-';
            valuePrefix = "ENTRY_" + entityType.getName() + '.';
        }

        // These working variables live outside the loop. isOrgPropExist is reset for each
        // property, so newName and newValue are read only when the current property set it.
        String newName = null;
        String newValue = null;
        boolean isOrgPropExist = false;
        boolean isBasedataPropForOrg = false;
        boolean isBasedataPropForUser = false;
        BasedataProp itemProp = null;
        String itemPropValue = null;
        LocaleString itemPropNameLocal = null;
        String itemPropName = null;
        String orgPropName = null;
        String orgPropValue = null;
        MainEntityType mainEntityForUser = null;
        DataEntityPropertyCollection propertiesForUser = null;
        EntryType typeForUser = null;
        DataEntityPropertyCollection propertiesForUserEntry = null;
        OrgProp orgPropForUser = null;
        for (IDataEntityProperty item : properties) {
            isOrgPropExist = false;
            itemPropValue = item.getName();
            // 基础资料也是部门
            isBasedataPropForOrg = (item instanceof BasedataProp)
                && "bos_org".equals(((BasedataProp)item).getBaseEntityId());
            // An OrgProp or a base data field pointing at bos_org becomes an item directly, e.g.
            // value "ENTI_org" for a header field named org.
            if (item instanceof OrgProp || isBasedataPropForOrg) {// 获取字段类型
                isOrgPropExist = true;
                orgPropName = item.getDisplayName().getLocaleValue();
                orgPropValue = item.getName();
                newName = namePrefix + (WfUtils.isNotEmpty(orgPropName) ? orgPropName : "");
                newValue = valuePrefix + orgPropValue;
            } else {
                // 基础资料是人员，需要取部门
                isBasedataPropForUser = (item instanceof BasedataProp)
                    && "bos_user".equals(((BasedataProp)item).getBaseEntityId());
                // A user field contributes an item only if the user base entity has a dpt
                // organization field in its entryentity entry.
                if (item instanceof UserProp || isBasedataPropForUser) {
                    // 需要忽略一些用户字段
                    if (USERS_NEED_IGNORE.contains(itemPropValue)) {
                        continue;
                    }
                    // The user field is read through BasedataProp to get the base entity id whose
                    // metadata is loaded next.
                    itemProp = (BasedataProp)item;
                    mainEntityForUser = EntityMetadataCache.getDataEntityType(itemProp.getBaseEntityId());
                    if (null != mainEntityForUser) {
                        propertiesForUser = mainEntityForUser.getProperties();
                        if (null != propertiesForUser && propertiesForUser.size() > 0) {
                            for (IDataEntityProperty prop : propertiesForUser) {
                                // 特殊处理，人员只从分录取部门字段
                                if ((prop instanceof EntryProp) && ("entryentity").equals(((EntryProp)prop).getName())) {
                                    typeForUser = (EntryType)((EntryProp)prop).getDynamicCollectionItemPropertyType();
                                    if (null != typeForUser) {
                                        propertiesForUserEntry = typeForUser.getProperties();
                                        if (propertiesForUserEntry != null && propertiesForUserEntry.size() > 0) {
                                            for (IDataEntityProperty propForEntry : propertiesForUserEntry) {
                                                // 人员只取部门字段
                                                if (propForEntry instanceof OrgProp) {
                                                    orgPropForUser = (OrgProp)propForEntry;
                                                    // Takes the organization field named dpt and records
                                                    // its path as "<entry name>.dpt".
                                                    if (null != orgPropForUser && "dpt".equals(orgPropForUser.getName())) {
                                                        isOrgPropExist = true;
                                                        orgPropName = orgPropForUser.getDisplayName().getLocaleValue();
                                                        orgPropValue =
                                                            typeForUser.getName() + "." + orgPropForUser.getName();
                                                        // Leaves only the innermost loop; the scan of the
                                                        // user entity's other properties goes on, but the
                                                        // flag is already set.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Example: header user field creator with captions Creator and Department
                    // gives name "<prefix>Creator.Department" and value
                    // "ENTI_creator.entryentity.dpt".
                    if (isOrgPropExist) {
                        // 构建名称和属性值，用户字段的属性值除了用户字段的属性值，还要组装人员分录的字段值用．分隔
                        itemPropNameLocal = item.getDisplayName();
                        itemPropName = itemPropNameLocal.getLocaleValue();
                        newName = namePrefix + (WfUtils.isNotEmpty(itemPropName) ? itemPropName : "") + '.'
                            + (WfUtils.isNotEmpty(orgPropName) ? orgPropName : "");
                        newValue = valuePrefix + itemPropValue + '.' + orgPropValue;
                    }
                }
            }

            // Properties that are neither organization nor mapped user fields add nothing.
            if (isOrgPropExist) {
                items.add(new ComboItem(new LocaleString(newName), newValue));
            }
        }
        return items;
    }

    /*-
     * 从实体中获取字段数据
     */
    @SuppressWarnings("deprecation")
    protected static Map<String, LocaleString> extractOrgMapFromEntityCacheForPartRole(DynamicObjectType entityType,
        String prefix) {
        // Follows the same walk as the list extractor but returns value-to-caption pairs; a
        // repeated value replaces the earlier caption.
        Map<String, LocaleString> items = new HashMap<>();
        if (null == entityType) {
            return items;
        }

        DataEntityPropertyCollection properties = entityType.getProperties();
        if (null == properties || properties.size() <= 0) {
            return items;
        }

        String namePrefix = prefix;
        String valuePrefix = "ENTI_";
        // As in the list extractor, an entry type replaces the given prefix with the entry's
        // display name and "ENTRY_<entry name>.".
        if (entityType instanceof EntryType) {
            // 字段来自分录
            namePrefix = entityType.getDisplayName().getLocaleValue() + '-';
            valuePrefix = "ENTRY_" + entityType.getName() + '.';
        }

        String newName = null;
        String newValue = null;
        boolean isOrgPropExist = false;
        boolean isBasedataPropForOrg = false;
        boolean isBasedataPropForUser = false;
        BasedataProp itemProp = null;
        String itemPropValue = null;
        LocaleString itemPropNameLocal = null;
        String itemPropName = null;
        String orgPropName = null;
        String orgPropValue = null;
        MainEntityType mainEntityForUser = null;
        DataEntityPropertyCollection propertiesForUser = null;
        EntryType typeForUser = null;
        DataEntityPropertyCollection propertiesForUserEntry = null;
        OrgProp orgPropForUser = null;
        for (IDataEntityProperty item : properties) {
            isOrgPropExist = false;
            itemPropValue = item.getName();
            // 基础资料也是部门
            isBasedataPropForOrg = (item instanceof BasedataProp)
                && "bos_org".equals(((BasedataProp)item).getBaseEntityId());
            // Organization fields are mapped exactly as the list extractor builds their items.
            if (item instanceof OrgProp || isBasedataPropForOrg) {// 获取字段类型
                isOrgPropExist = true;
                orgPropName = item.getDisplayName().getLocaleValue();
                orgPropValue = item.getName();
                newName = namePrefix + (WfUtils.isNotEmpty(orgPropName) ? orgPropName : "");
                newValue = valuePrefix + orgPropValue;
            } else {
                // 基础资料是人员，需要取部门
                isBasedataPropForUser = (item instanceof BasedataProp)
                    && "bos_user".equals(((BasedataProp)item).getBaseEntityId());
                if (item instanceof UserProp || isBasedataPropForUser) {
                    // 需要忽略一些用户字段
                    if (USERS_NEED_IGNORE.contains(itemPropValue)) {
                        continue;
                    }
                    itemProp = (BasedataProp)item;
                    mainEntityForUser = EntityMetadataCache.getDataEntityType(itemProp.getBaseEntityId());
                    if (null != mainEntityForUser) {
                        propertiesForUser = mainEntityForUser.getProperties();
                        if (null != propertiesForUser && propertiesForUser.size() > 0) {
                            for (IDataEntityProperty prop : propertiesForUser) {
                                // 从人员的分录取组织字段
                                if (prop instanceof EntryProp) {
                                    typeForUser = (EntryType)((EntryProp)prop).getDynamicCollectionItemPropertyType();
                                    if (null != typeForUser) {
                                        propertiesForUserEntry = typeForUser.getProperties();
                                        if (null != propertiesForUserEntry && propertiesForUserEntry.size() > 0) {
                                            for (IDataEntityProperty propForEntry : propertiesForUserEntry) {
                                                // 人员只取组织字段
                                                if (propForEntry instanceof OrgProp) {
                                                    orgPropForUser = (OrgProp)propForEntry;
                                                    // Any OrgProp qualifies, with no name check and no
                                                    // break, so the last organization field found across
                                                    // the user entity's entries decides the mapped path.
                                                    if (null != orgPropForUser) {
                                                        isOrgPropExist = true;
                                                        orgPropName = orgPropForUser.getDisplayName().getLocaleValue();
                                                        orgPropValue =
                                                            typeForUser.getName() + "." + orgPropForUser.getName();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (isOrgPropExist) {
                        // 构建名称和属性值，用户字段的属性值除了用户字段的属性值，还要组装人员分录的字段值用．分隔
                        itemPropNameLocal = item.getDisplayName();
                        itemPropName = itemPropNameLocal.getLocaleValue();
                        newName = namePrefix + (WfUtils.isNotEmpty(itemPropName) ? itemPropName : "") + '.'
                            + (WfUtils.isNotEmpty(orgPropName) ? orgPropName : "");
                        // The value joins the user field path and the found organization field
                        // path with dots, e.g. "ENTI_creator.<entry>.<org field>".
                        newValue = valuePrefix + itemPropValue + '.' + orgPropValue;
                    }
                }
            }
            if (isOrgPropExist) {
                // Keyed by the combo value, so a caption can be looked up from a stored value.
                items.put(newValue, new LocaleString(newName));
            }
        }
        return items;
    }

}
