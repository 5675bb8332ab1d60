/*
 * Runs the form that configures a workflow bill summary template: which template it uses, which
 * bill it covers and the summary field rows. Choosing a template number looks up its form
 * metadata, sets the scene and shows or hides controls for that scene. The modal forms opened from
 * click and itemClick report back through closedCallBack, keyed by action id. Those results either
 * fill the show-content value or replace every field row. Save runs validateRules and fills the
 * name for each supported language; a successful save in the mobile scene then rebuilds runtime
 * metadata through the workflow service.
 */
package kd.bos.workflow.management.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.design.util.BillSummaryUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BillSummaryType;

/**
 * 流程单据摘要手机端配置页面插件
 * 
 *
 */
public class WfBillSummaryMobCfg extends AbstractBasePlugIn {
    
    /**
     * Holds the chosen template's display name, and is also the key of the clickable control that
     * opens the template list.
     */
    private static final  String SUMMARYTPL = "summarytpl";
    
    /**
     * Template number, matched against the number column of form metadata in afterBindData and
     * propertyChanged.
     */
    private static final String SUMMARYTPLNUM = "summarytplnum";
    
    private static final String NUMBER = "number";
    
    private static final String BILLTYPE = "billtype";
  
    /**
     * Entry grid of summary field rows; bill type or template changes clear it.
     */
    private static final String ENTRYENTITY = "entryentity";
    
    /**
     * Keys of the entry columns; the same strings are map keys in getConfigFields and in the list
     * the field configuration form returns, so both sides must agree on them.
     */
    private static final String FIELDNAME = "fieldname";
    
    private static final String FIELDID = "fieldid";
    
    private static final String FIELDKEY = "fieldkey";
    
    private static final String FIELDTYPE = "fieldtype";
    
    private static final String ISHEADFIELD = "isheadfield";
    
    /**
     * Key of the entry a non-header field belongs to; validateRules counts configured fields per
     * value of this column.
     */
    private static final String ENTRYLOCATION = "entrylocation";
    
    private static final String ENTRYLOCATIONID = "entrylocationid";
    
    /**
     * Copied from returned maps into rows in closedCallBack, but getConfigFields does not put it
     * into the outgoing maps.
     */
    private static final String ENTRYLOCATIONNAME = "entrylocationname";
    
    private static final String ISDEFAULTSHOW = "isdefaultshow";
    
    /**
     * Width of a field; validateRules accepts one to three digits plus px, or one to two digits
     * plus %.
     */
    private static final String FIELDPERCENT = "fieldpercent";
    
    private static final String FONTCOLOR = "fontcolor";
    
    private static final String FONTSIZE = "fontsize";
    
    private static final String EDITABLE = "editable";
    
    private static final String AGGREGATEFUNCTION = "aggregatefunction";
    
    //模版插件继承类
    private static final String MOBILEBILLSUMMARYTPLID = "/Y1MTDFYI0H0";
    /**
     * Like the constant above, this is matched as a substring of a form's inherit path; in
     * propertyChanged a match selects the flowchartSummary scene.
     */
    private static final String FLOATCHARTBILLSUMMARYTPLID = "0DAJMH01ONG/";
    /**
     * A match on this inherit path selects the floatlayerSummary scene.
     */
    private static final String FlOATLAYERSUMMARYTPLID = "0CI/=D/PV8F0";
    
    /**
     * Inherit path column of form metadata, used both in the template list filter and in scene
     * detection.
     */
    private static final String INHERITPATH = "inheritpath";
    
    /**
     * Holds a BillSummaryType name, which decides control visibility, the validation rules and
     * whether runtime metadata is rebuilt.
     */
    private static final String SCENE = "scene";
    
    /**
     * Used as a clickable control key, as the action id for the show-content dialog and as a value
     * key in the field maps.
     */
    private static final String SHOWCONTENT = "showcontent"; 
    
    /**
     * Default row count, meaningful only in the mobile scene.
     */
    private static final String FLEXDEFAULTROWS = "flex_defaultrows";
    
    /**
     * Form metadata entity, the source of both the template list and the template lookups.
     */
    private static final String BOSFORMMETA = "bos_formmeta";
    
    /**
     * Button for the field configuration form; it is hidden for relation card templates, whose
     * rows are added manually instead.
     */
    private static final String BTN_CONFIGFIELD = "configfield";
    
    private static final String BTN_ADDNEWENTRY = "addnewentry";
    
    private static final String PANEL_TIPS = "tipspanel";
    
    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Item clicks from both toolbars reach itemClick, which acts only on the configfield key;
        // clicks on the template and show-content controls reach click.
        addItemClickListeners("advcontoolbarap");
        this.addClickListeners(SUMMARYTPL,SHOWCONTENT);
        this.addItemClickListeners("tbmain");
    }

    /**
     * For a new form with a preset template number, resolves the template's display name from
     * cached form metadata; then applies scene-based visibility and, if workflow configuration
     * disallows editing, changes the editable column.
     */
    @Override
    public void afterBindData(EventObject e) {
        if(OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            String summaryTplNum = (String)getModel().getValue(SUMMARYTPLNUM);
            // With no preset number, the return also skips the visibility setup below, so a new
            // blank form keeps its default control states.
            if(StringUtils.isBlank(summaryTplNum)) {
                return;
            }
            QFilter qFilter = new QFilter(NUMBER,"=",summaryTplNum);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(BOSFORMMETA, new QFilter[] {qFilter});
            // Name is taken in the current locale only.
            String summaryTpl = dynamicObject.getLocaleString("name").getLocaleValue();
            getModel().setValue(SUMMARYTPL, summaryTpl);//summarytpl
        }
        
        String scene = (String)getModel().getValue(SCENE);
        // Any scene other than mobileSummary, including an empty one, hides the default row count.
        if(!BillSummaryType.mobileSummary.name().equals(scene)) {
            getView().setVisible(false, FLEXDEFAULTROWS);//隐藏默认行数
        }
        // Relation card templates show the add-row button and tips and hide field configuration,
        // so rows are entered directly in the grid.
        if(BillSummaryUtil.isBillRelationCardSummary(scene)) {
            getView().setVisible(true, BTN_ADDNEWENTRY, PANEL_TIPS);
            getView().setVisible(false, BTN_CONFIGFIELD);
        }
        if(BillSummaryUtil.isBillRelationStackedCardSummary(scene)) {
            getView().setVisible(true, PANEL_TIPS);
        }
        // When editing is not allowed, the editable column's vi property is set to false.
        if(!WfConfigurationUtil.getMBillSummaryIsEdit()) {
            EntryGrid entryGrid = getControl("entryentity");
            entryGrid.setColumnProperty("editable","vi",false);
        }
    }
    
    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key; other keys are ignored.
        String key = ((Control)evt.getSource()).getKey();
        if(SUMMARYTPL.equals(key)) {
            selectBillSummaryTpl();
        }else if(SHOWCONTENT.equals(key)) {
            editShowContent(key);
        }
    }

    /**
     * Opens the wf_billsubject_light dialog so the user can build the show-content text for the
     * chosen bill. The dialog closes with the action id "showcontent", and closedCallBack stores
     * its customSubject. Stacked card templates and a missing bill type stop the dialog from
     * opening, each with its own message.
     */
    private void editShowContent(String key) {
        Object tpl = this.getModel().getValue(SUMMARYTPLNUM);
        if (BillSummaryUtil.isBillRelationStackedCardSummaryForm(tpl)) {//层叠卡片模板不支持表达式
            getView().showTipNotification(
                ResManager.loadKDString("当前模板仅支持输入，不支持选择表达式。 ", "WfBillSummaryMobCfg_16", "bos-wf-formplugin",
                    new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        DynamicObject dynamicObject = (DynamicObject)getModel().getValue(BILLTYPE);
        if(dynamicObject == null) {
            getView().showMessage(ResManager.loadKDString("请先选择单据。","WfBillSummaryMobCfg_3", "bos-wf-formplugin", new Object[0]));//请先选择单据。
            return;
        }
        // The entity number tells the dialog which bill's fields to offer.
        params.put("entityNumber", dynamicObject.get(NUMBER));
        params.put("FROM", "MSG");
        String value = (String)this.getModel().getValue(SHOWCONTENT);
        // The current value is passed only when non-empty; otherwise the "value" parameter is
        // absent.
        if(WfUtils.isNotEmpty(value)) {
            params.put("value", value);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        parameter.setFormId("wf_billsubject_light");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(params);
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        parameter.setCaption(ResManager.loadKDString("显示内容","WfBillSummaryMobCfg_11", "bos-wf-formplugin", new Object[0]));
        parameter.setHasRight(true);
        // Set after setCustomParams, so it goes into the same map passed above.
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        getView().showForm(parameter);
    }
    /**
     * 选择单据摘要模版
     * */
    private void selectBillSummaryTpl() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(BOSFORMMETA, false);
        listShowParameter.setCaption(ResManager.loadKDString("单据摘要模板列表","WfBillSummaryMobCfg_2", "bos-wf-formplugin", new Object[0]));
        listShowParameter.setFormId("wf_choosebillsummary");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "choosebillsummary"));
        ListFilterParameter filterParameter = new ListFilterParameter();
        // Each "match" filter tests the inherit path against one constant; the two id filters
        // admit two fixed forms by primary key.
        QFilter q1 = new QFilter(INHERITPATH, "match", MOBILEBILLSUMMARYTPLID);
        QFilter q2 = new QFilter(INHERITPATH, "match", FLOATCHARTBILLSUMMARYTPLID);
        QFilter q3 = new QFilter(INHERITPATH, "match", FlOATLAYERSUMMARYTPLID);
        QFilter q4 = new QFilter("id", "=", "1M=9GUOBIYOA");
        QFilter q5 = new QFilter("id", "=", "1WU107IES6MG");
        // Process type is read from the parent view's show parameter, so this form must be opened
        // from a parent view.
        String processType = (String)this.getView().getParentView().getFormShowParameter().getCustomParam("processType");
        //如果是审核流,只显示手机端模板
        if(ProcessType.AuditFlow.name().equals(processType)) {
            filterParameter.setFilter(q1);
        }else {
           //非审核流,显示手机端模板,浮动图层模板,流程图模板
            filterParameter.setFilter(q1.or(q2.or(q3)).or(q4).or(q5));
        }
        // The current template number is passed both as a selected field and as the "value"
        // parameter, so the list receives the existing choice.
        List<String> selectFields = new ArrayList<>();
        selectFields.add((String)getModel().getValue(SUMMARYTPLNUM));
        filterParameter.setSelectFields(selectFields);
        listShowParameter.setListFilterParameter(filterParameter);
        listShowParameter.setCustomParam("value", getModel().getValue(SUMMARYTPLNUM));
        getView().showForm(listShowParameter);
    }

    /**
     * 工具栏按钮事件
     * 
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (BTN_CONFIGFIELD.equals(key)) {
            showConfigFieldPage();
        }
    }

    /**
     * Opens the field configuration form with the bill type, the scene and the current rows turned
     * into maps. Its result comes back under "configfieldcallback" and replaces every row.
     */
    private void showConfigFieldPage() {
        DynamicObject billType = (DynamicObject)getModel().getValue(BILLTYPE);
        if(billType == null) {
            getView().showMessage(ResManager.loadKDString("请先选择单据。","WfBillSummaryMobCfg_3", "bos-wf-formplugin", new Object[0]));//请先选择单据。
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("wf_configfield");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(BILLTYPE, billType);
        formShowParameter.setCustomParam(SCENE, getModel().getValue(SCENE));
        //获取已配摘要字段信息
        List<Map<String,Object>> configFields = getConfigFields();
        formShowParameter.setCustomParam("configfields", configFields);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "configfieldcallback"));
        this.getView().showForm(formShowParameter);
    }

    //获取已配置的摘要字段信息
    private List<Map<String, Object>> getConfigFields() {
        List<Map<String,Object>> configFields = new ArrayList<>();
        DynamicObjectCollection fields = getModel().getEntryEntity(ENTRYENTITY);
        for(DynamicObject field : fields) {
            Map<String,Object> map = new HashMap<>();
            map.put(FIELDNAME, field.getLocaleString(FIELDNAME).getLocaleValue());
            map.put(FIELDID, field.get(FIELDID));
            map.put(FIELDKEY, field.get(FIELDKEY));
            map.put(FIELDTYPE, field.get(FIELDTYPE));
            map.put(ISHEADFIELD, field.get(ISHEADFIELD));
            map.put(ENTRYLOCATION, field.get(ENTRYLOCATION));
            map.put(ENTRYLOCATIONID, field.get(ENTRYLOCATIONID));
            map.put(ISDEFAULTSHOW, field.get(ISDEFAULTSHOW));
            map.put(FIELDPERCENT, field.get(FIELDPERCENT));
            map.put(FONTCOLOR, field.get(FONTCOLOR));
            map.put(FONTSIZE, field.get(FONTSIZE));
            map.put(EDITABLE, field.get(EDITABLE));
            map.put(SHOWCONTENT, field.get(SHOWCONTENT));
            map.put(AGGREGATEFUNCTION, field.get(AGGREGATEFUNCTION));
            configFields.add(map);
        }
        return configFields;
    }
    
    /**
     * Handles three action ids; a null return, as when a dialog closes without data, leaves the
     * model unchanged for all three.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if(e.getReturnData() != null && "configfieldcallback".equals(e.getActionId())) {
            List<Map<String,Object>> configFields = (List<Map<String,Object>>)e.getReturnData();
            // Replacement, not merge: all rows are deleted, exactly size rows are created, and map
            // i fills row i. For example, three maps give rows 0 to 2 whatever was there before;
            // an empty list just clears the grid.
            if(configFields != null && !configFields.isEmpty()) {
                getModel().deleteEntryData(ENTRYENTITY);
                // Rows must exist before the indexed setValue calls below can write to them.
                getModel().batchCreateNewEntryRow(ENTRYENTITY, configFields.size());
                for(int i = 0;i < configFields.size();i++) {
                    Map<String,Object> field = configFields.get(i);
                    getModel().setValue(FIELDKEY, field.get(FIELDKEY), i);
                    getModel().setValue(FIELDID, field.get(FIELDID), i);
                    getModel().setValue(FIELDNAME, field.get(FIELDNAME), i);
                    getModel().setValue(ISHEADFIELD, field.get(ISHEADFIELD), i);
                    getModel().setValue(FIELDTYPE, field.get(FIELDTYPE), i);
                    getModel().setValue(ENTRYLOCATION, field.get(ENTRYLOCATION), i);
                    getModel().setValue(ENTRYLOCATIONID, field.get(ENTRYLOCATIONID), i);
                    getModel().setValue(ENTRYLOCATIONNAME, field.get(ENTRYLOCATIONNAME), i);
                    getModel().setValue(ISDEFAULTSHOW, field.get(ISDEFAULTSHOW), i);
                    getModel().setValue(FIELDPERCENT, field.get(FIELDPERCENT), i);
                    getModel().setValue(FONTCOLOR, field.get(FONTCOLOR), i);
                    getModel().setValue(FONTSIZE, field.get(FONTSIZE), i);
                    getModel().setValue(EDITABLE, field.get(EDITABLE), i);
                    getModel().setValue(SHOWCONTENT, field.get(SHOWCONTENT), i);
                    getModel().setValue(AGGREGATEFUNCTION, field.get(AGGREGATEFUNCTION), i);
                }
            }else {
                getModel().deleteEntryData(ENTRYENTITY);
            }
        }else if(e.getReturnData() != null && "choosebillsummary".equals(e.getActionId())) {
            // The returned formnumber becomes the template number and formname becomes its display
            // name.
            JSONObject ret = (JSONObject)e.getReturnData();
            Object formId = ret.get("formnumber");
            getModel().setValue(SUMMARYTPL, ret.get("formname"));//单据摘要模板
            getModel().setValue(SUMMARYTPLNUM, formId);//单据摘要模板标识
            // Card and stacked card templates start with an empty field grid.
            if (BillSummaryUtil.isBillRelationCardSummaryForm(formId) || BillSummaryUtil.isBillRelationStackedCardSummaryForm(formId)) {
                getModel().deleteEntryData(ENTRYENTITY);
            }
        }else if(e.getReturnData() != null && "showcontent".equals(e.getActionId())) {
            Map<String,Object> ret = (Map<String,Object>)e.getReturnData();
            // Written without a row index, so it sets the form-level value rather than a grid row.
            getModel().setValue(SHOWCONTENT, ret.get("customSubject"));
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Bill type change clears rows, since they refer to the previous bill's fields.
        String fieldId = e.getProperty().getName();
        if("billtype".equals(fieldId)) {
           resetConfigFields();
        }else if(SUMMARYTPLNUM.equals(fieldId)) {
            // Loads only the inherit path of the form metadata with the new number. The first
            // matching branch picks the scene and visibility: the three inherit path constants are
            // tried in order, then the two relation card checks. If none match, the scene keeps
            // its old value, but rows are still cleared.
            String summaryTplNum = (String)getModel().getValue(SUMMARYTPLNUM);
            QFilter qFilter = new QFilter(NUMBER,"=",summaryTplNum);
            DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(BOSFORMMETA, INHERITPATH, new QFilter[] {qFilter});
            String inheritPath = billInfo.getString(INHERITPATH);
            // For example, an inherit path containing the mobile constant gives mobileSummary and
            // shows the default row count and the field configuration button.
            if(inheritPath != null && inheritPath.contains(MOBILEBILLSUMMARYTPLID)) {
                getModel().setValue(SCENE,BillSummaryType.mobileSummary.name());
                getView().setVisible(false, BTN_ADDNEWENTRY,PANEL_TIPS );
                getView().setVisible(true, FLEXDEFAULTROWS,BTN_CONFIGFIELD);
            }else if(inheritPath != null && inheritPath.contains(FLOATCHARTBILLSUMMARYTPLID)) {
                getModel().setValue(SCENE,BillSummaryType.flowchartSummary.name());
                getView().setVisible(false, FLEXDEFAULTROWS,BTN_ADDNEWENTRY,PANEL_TIPS );
                getView().setVisible(true, BTN_CONFIGFIELD);
            }else if(inheritPath != null && inheritPath.contains(FlOATLAYERSUMMARYTPLID)) {
                getModel().setValue(SCENE,BillSummaryType.floatlayerSummary.name());
                getView().setVisible(false, FLEXDEFAULTROWS,BTN_ADDNEWENTRY,PANEL_TIPS );
                getView().setVisible(true, BTN_CONFIGFIELD);
            }else if (BillSummaryUtil.isBillRelationCardSummary(billInfo)){
                getModel().setValue(SCENE, BillSummaryType.billRelationCardSummary.name());
                getView().setVisible(false, FLEXDEFAULTROWS,BTN_CONFIGFIELD);
                getView().setVisible(true, BTN_ADDNEWENTRY,PANEL_TIPS );
            }else if (BillSummaryUtil.isBillRelationStackedCardSummary(billInfo)){
                getModel().setValue(SCENE, BillSummaryType.billRelationStackedCardSummary.name());
                getView().setVisible(false, FLEXDEFAULTROWS,BTN_ADDNEWENTRY);
                getView().setVisible(true, BTN_CONFIGFIELD,PANEL_TIPS );
            }
           resetConfigFields();
        }
    }
    
    /**
     * 清空单据，重置摘要字段信息。
     */
    private void resetConfigFields() {
        getModel().deleteEntryData(ENTRYENTITY);
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Save validates first, and the first error message cancels the save. On success, any
        // supported language whose name entry is empty gets the current locale's value. For
        // example, with two languages where only the current one holds "Expense", both end up with
        // "Expense".
        if(args.getSource() instanceof Save) {
            String result = validateRules();
            if(result != null) {
                args.setCancel(true);
                getView().showErrorNotification(result);
            }else {
                OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
                ILocaleString content = new LocaleString();
                for(Lang lang : WfUtils.getSupportLangs()) {
                    if(WfUtils.isEmpty(name.get(lang.name()))) {
                        content.put(lang.name(), name.getLocaleValue());
                    }else {
                        content.put(lang.name(), name.get(lang.name()));
                    }
                }
                // Replaces the name with a fresh LocaleString, so every supported language is
                // present when saving.
                getModel().setValue("name", content);
            }
        }else if (args.getSource() instanceof NewEntry) {
            Object billType = getModel().getValue(BILLTYPE);
            if(billType == null) {
                args.setCancel(true);
                getView().showMessage(ResManager.loadKDString("请先选择单据。","WfBillSummaryMobCfg_3",  "bos-wf-formplugin", new Object[0]));//请先选择单据。
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The source is cast before the scene check, so every operation source reaching here must
        // be an AbstractOperate.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String scene = (String)this.getModel().getValue(SCENE);
        // Rebuilds happen only in the mobile scene, for the "save" operation type and a successful
        // result, passing the whole data entity.
        if (!BillSummaryType.mobileSummary.name().equals(scene)) {//只有手机版需要重建运行时元数据
            return;
        }
        //保存操作
        if ("save".equals(operate.getType())) {
            if (args.getOperationResult().isSuccess()) {
                DynamicObject billSummaryConfigObjects = this.getModel().getDataEntity();
                IWorkflowService wfService = (IWorkflowService) ServiceFactory.getService(IWorkflowService.class);
                wfService.rebuildBillSummaryConfigRuntimeMeta(billSummaryConfigObjects);
            }
        }
        
    }

    /**
     * 校验规则
     */
    private String validateRules() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String number = (String)getModel().getValue(NUMBER);
        // The duplicate check runs only when adding, so an existing template is not compared with
        // its own number.
        if(OperationStatus.ADDNEW.equals(status) && MetadataDao.checkNumber(number)) {
            return ResManager.loadKDString("编码重复。","WfBillSummaryMobCfg_4", "bos-wf-formplugin", new Object[0]);
        }
      //number不能以_mob结尾
        if (WfUtils.isNotEmpty(number) && number.endsWith("_mob")) {
            return ResManager.loadKDString("编码不能以_mob结尾。", "WfBillSummaryMobCfg_17", "bos-wf-formplugin", new Object[0]);
        }
        String scene = (String)getModel().getValue(SCENE);
        List<String> fieldKeys = new ArrayList<>();
        //获取配置的信息
        DynamicObjectCollection  configFields= getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        if(configFields != null && !configFields.isEmpty()) {
            //已配摘要字段的单据头字段个数
            int headField = 0;
            //已配摘要字段的每个分录字段个数
            Map<String,Integer> entryColumn = new HashMap<>();
            for(DynamicObject dynamicObject : configFields) {
                fieldKeys.add(dynamicObject.getString("fieldkey"));
                // Header fields are counted and skipped; in the float-layer scene, the first
                // non-header field ends validation with an error.
                if(dynamicObject.getBoolean(ISHEADFIELD)) {
                    headField++;
                    continue;
                }
              //浮动图层不能添加分录
                if(BillSummaryType.floatlayerSummary.name().equals(scene)) {
                    return ResManager.loadKDString("浮动层单据摘要不能选分录字段。", "WfBillSummaryMobCfg_15", "bos-wf-formplugin", new Object[0]);
                }
                // Counts fields per entry key; for example, two rows in entry A and one in entry B
                // give {A:2, B:1}.
                String entryKey = dynamicObject.getString(ENTRYLOCATION);
                Integer count = entryColumn.get(entryKey);
                if(count != null) {
                    ++count;
                    entryColumn.put(entryKey, count);
                }else {
                    entryColumn.put(entryKey, 1);
                }
            }
            // The billtype_Id value is used as an entity number to find the metadata id, and the
            // runtime entity metadata is read from that id.
            String entityNum = (String)getModel().getValue(BILLTYPE + "_" + "Id");
            MetadataReader reader = new MetadataReader();
            String entityId = reader.loadIdByNumber(entityNum, MetaCategory.Entity);
            EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            List<EntityItem<?>> items = entityMetadata.getItems();
            // Items are indexed by key so that property fields can be looked up by their field
            // key.
            Map<String,EntityItem<?>> mapItems = new HashMap<>(items.size());
            for(EntityItem<?> item : items) {
                mapItems.put(item.getKey(), item);
            }
            for(DynamicObject dynamicObject : configFields) {
                String fieldName = dynamicObject.getString(FIELDNAME);
                String fieldPercent = dynamicObject.getString(FIELDPERCENT);
                if(StringUtils.isNotBlank(fieldPercent)) {//字段占比
                    boolean percentIsMatch = false;
                    // For example, "120px" and "30%" pass, while "1000px" and "100%" fail: three
                    // digits are allowed only before px.
                    percentIsMatch = Pattern.matches("^[0-9]{1,3}px$", fieldPercent);
                    if(!percentIsMatch) {
                        percentIsMatch = Pattern.matches("^[0-9]{1,2}%$", fieldPercent);
                        if(!percentIsMatch) {
                            return String.format(ResManager.loadKDString("字段 %s 的字段占比只能是百分比或固定宽度,如30%%或30px。", "WfBillSummaryMobCfg_7", "bos-wf-formplugin", new Object[0]), fieldName);
                        }
                    }
                }
                String fontColor = dynamicObject.getString(FONTCOLOR);//字体颜色
                // Only the leading # is checked; "#ffffff" passes, "ffffff" fails.
                if(StringUtils.isNotBlank(fontColor) && !fontColor.startsWith("#")) {
                    return String.format(ResManager.loadKDString("字段 %s 的颜色必须以#号开头，比如#ffffff。", "WfBillSummaryMobCfg_8", "bos-wf-formplugin", new Object[0]), fieldName);
                }
                String fontSize = dynamicObject.getString(FONTSIZE);//字体大小
                if(StringUtils.isNotBlank(fontSize)) {
                    // Accepted range is 0 to 30 inclusive; for example, "31" is rejected and "0"
                    // is accepted.
                    int parseInt = Integer.parseInt(fontSize);
                    if(parseInt < 0) {
                        return String.format(ResManager.loadKDString("字段 %s 字体大小必须正数，比如12。", "WfBillSummaryMobCfg_9", "bos-wf-formplugin", new Object[0]), fieldName);
                    }
                    if(parseInt > 30) {
                        return String.format(ResManager.loadKDString("字段 %s 字体大小太大，不能超过30。", "WfBillSummaryMobCfg_10", "bos-wf-formplugin", new Object[0]), fieldName);
                    }
                }
                if(BillSummaryType.mobileSummary.name().equals(scene)) {
                    String fieldType = dynamicObject.getString(FIELDTYPE);
                    String fieldKey = dynamicObject.getString(FIELDKEY);
                    // In the mobile scene, a base-data property field with a referenced base-data
                    // field requires that field's key among the configured keys.
                    if("BasedataPropField".equals(fieldType)) {
                        EntityItem<?> entityItem = mapItems.get(fieldKey);
                        String refBaseFieldId = ((BasedataPropField)entityItem).getRefBaseFieldId();
                        if(WfUtils.isNotEmpty(refBaseFieldId)) {
                            Field<?> fieldById = entityMetadata.getFieldById(refBaseFieldId);
                            if(!fieldKeys.contains(fieldById.getKey())) {
                                return String.format(ResManager.loadKDString("%1$s关联的基础资料字段“%2$s”需要一起使用。", "WfBillSummaryMobCfg_12", "bos-wf-formplugin", new Object[0]), fieldName, fieldById.getName());
                            }
                        }
                    }
                }else if(BillSummaryType.flowchartSummary.name().equals(scene)) {//流程图摘要场景
                    // In the flowchart scene, 40 or more header fields, or more than 30 fields in
                    // any one entry, fail. The counts come from the first pass, so each row
                    // repeats the same test.
                    if(headField >= 40) {
                        return ResManager.loadKDString("单据头字段不能超过40个。", "WfBillSummaryMobCfg_13", "bos-wf-formplugin", new Object[0]);
                    }
                    for(Map.Entry<String, Integer> entry : entryColumn.entrySet()) {
                        if(entry.getValue() > 30) {
                            return String.format(ResManager.loadKDString("分录(%s)字段不能超过30个。", "WfBillSummaryMobCfg_14", "bos-wf-formplugin", new Object[0]), entry.getKey());
                        }
                    }
                }
            }
        }else {
            // A template with no field rows cannot be saved.
            return ResManager.loadKDString("字段信息不能为空。", "WfBillSummaryMobCfg_5", "bos-wf-formplugin", new Object[0]);
        }
        return null;
    }

}
