/*
 * Backs a settings form that creates or edits one workflow configuration per bill entity. Each
 * configuration holds PC and mobile subject templates with samples, default PC and mobile pages,
 * main fields, a reference organization field and a business-field mapping. The form opens in
 * insert or update mode from its custom parameters, and the page cache carries state between
 * events: the chosen entity id and number, the mode flag, a snapshot of the original mapping, and
 * cached field maps and tree roots. Child dialogs for the entity picker, subject editor and
 * mapping editor report back through closedCallBack, keyed by the control that opened them.
 * Choosing an entity that already has a configuration goes through a confirm box. Saving checks a
 * permission and writes the configuration through the repository service; it then compares old and
 * new mappings to update a global config-center entry and reset changed task columns in a new
 * transaction.
 */
package kd.bos.workflow.management.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.BillSubjectUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Form plugin whose event handlers share state only through the page model and the page cache;
 * confirmCallBack answers the prompt raised in setPageDataByEntraBill.
 */
public class BillFlowAttrSettingsPlugin extends AbstractListPlugin implements IConfirmCallBack {
    /**
     * Used to record failures: a failed sample rebuild is logged at error level, and a failed
     * mapping update is logged at info level before being rethrown.
     */
    protected Log logger = LogFactory.getLog(getClass());
    protected static final String ENTRA_BILL_NAME = "entrabillname";// 选择的单据名称
    private static final String CUSTOMSUBJECT = "customsubject";// PC端主题存储的数据
    private static final String SV_CUSTOMSUBJECT = "sv_customsubject";// PC端主题显示的数据
    private static final String BTN_OK = "btnok";// btn_ok
    private static final String BTN_CANCEL = "btncancel";// btn_cancel
    private static final String SAMPLE = "sample";// sample
    private static final String PC_PAGE_COMBO = "pcpagecombo";// PC端单据列表
    private static final String MOB_PAGE_COMBO = "mobpagecombo";// 移动端单据列表
    private static final String CUSTOMSUBJECT_MOB = "customsubject_mob";// 移动端主题存储的数据
    private static final String SV_CUSTOMSUBJECT_MOB = "sv_customsubject_mob";// 移动端主题显示的数据
    private static final String SAMPLE_MOB = "sample_mob";// 移动端主题示例
    private static final String MAINFIELD_COMBO = "mainfield";
    private static final String BUSINESSFIELDMAPPINGINFO = "businessfieldmapping";//业务字段映射关系
    /**
     * Value of the "type" custom parameter that opens the form on an existing configuration, which
     * is then located by the "pkId" parameter.
     */
    private static final String TYPE_UPDATE = "update";
    /**
     * Page-cache keys for the selected entity id and number; other methods use the literals
     * "entrabillid" and "entrabillnumber" directly, so both spellings must stay in step.
     */
    protected static final String ENTRA_BILL_ID = "entrabillid";
    protected static final String ENTRA_BILL_NUMBER = "entrabillnumber";
    /**
     * Page-cache key for the mode flag, stored as the string "true" or "false"; a missing entry
     * parses as false, which the code treats as update mode.
     */
    private static final String ISINSERT = "isInsert";
    /**
     * Joins a page id and its name into one combo value, e.g. id "f1" and name "Form" become
     * "f1_split_Form".
     */
    private static final String SPLITCHAR = "_split_";
    /**
     * Permission item passed to hasSpecificPerm for wf_billsubjectmodel before any save is
     * allowed.
     */
    private static final String SAVEPERMISSION = "0=KX5+QVF5+R";// 保存权限
    private static final String REFERORGANIZATION="referorganization";
    /**
     * Values and keys of the map built by checkIsNeedUpdateBusinessMappingInfoOfConfCenter:
     * updateType is "add", "remove" or null, and clearField is a comma-joined list of task fields
     * to reset.
     */
    private static final String MAPPINGFIELD_UPDATETYPE_REMOVE = "remove";
    private static final String MAPPINGFIELD_UPDATETYPE_ADD = "add";
    private static final String MAPPINGFIELD_UPDATETYPE_UPDATETYPE = "updateType";
    private static final String MAPPINGFIELD_CLEARFIELD = "clearField";

    @Override
    public void initialize() {
        // Registers every control that click dispatches on; the literals "btnok" and "btncancel"
        // match BTN_OK and BTN_CANCEL.
        this.addClickListeners(ENTRA_BILL_NAME, SV_CUSTOMSUBJECT, PC_PAGE_COMBO, "btnok", "btncancel",
                SV_CUSTOMSUBJECT_MOB, MAINFIELD_COMBO, MOB_PAGE_COMBO, BUSINESSFIELDMAPPINGINFO);

    }

    /**
     * In update mode, loads the configuration by pkId, fills every control, shows its bill name
     * and locks the name field so the entity cannot be switched; insert mode leaves the page
     * empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //根据参数显示内容
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String type = (String) customParams.get("type");
        Boolean isInsert = Boolean.TRUE;
        if (TYPE_UPDATE.equals(type)) {
            String pkId = (String) customParams.get("pkId");
            try {
                BillSubjectModelEntity entity = this.getWFService().getRepositoryService().findBillSubjectByPkid(pkId);
                setPageData(entity);
                setReferOrganizationCombo(entity);
                this.getModel().setValue(ENTRA_BILL_NAME, entity.getBillName());
                this.getView().setEnable(Boolean.FALSE, new String[]{ENTRA_BILL_NAME});
                isInsert = Boolean.FALSE;
            } catch (KDException ex) {
                // Only the engine-not-configured and metadata-missing errors are shown to the
                // user; any other KDException is rethrown. After a shown error isInsert is still
                // TRUE, so the page carries on in insert mode.
                if (WFErrorCode.workflowEngineNotConfiguration().equals(ex.getErrorCode())) {
                    this.getView().showMessage(ex.getMessage());
                } else if (WFErrorCode.metaNotFoundError().equals(ex.getErrorCode()) ||
                        WFErrorCode.entityMetaDataNotExistError().equals(ex.getErrorCode())) {
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("打开单据流程属性设置失败，原因：%s", "BillFlowAttrSettingsPlugin_9", "bos-wf-formplugin", new Object[0]),
                            ex.getMessage()));
                } else {
                    throw ex;
                }
            }
        }
        // Both description panels are expanded whatever the mode.
        AdvContainer subjectDesc = this.getView().getControl("subjectdesc");
        subjectDesc.setCollapse(false);
        AdvContainer otherDesc = this.getView().getControl("otherdesc");
        otherDesc.setCollapse(false);
        // Written last so the flag reflects whether loading succeeded; click and showSubmitFunc
        // read it back.
        this.getPageCache().put(ISINSERT, isInsert.toString());
    }

    /**
     * Caches the entity id and number for later dialogs, then fills the subject fields, the page
     * combos and the main-field list. It also stores the original mapping under
     * BUSINESSFIELDMAPPINGINFO+"old" as the baseline that the save-time comparison reads.
     */
    protected void setPageData(BillSubjectModelEntity entity) {
        // 显示已选实体相关页面数据
        String entityId = entity.getBillId();
        String entityNumber = entity.getEntityNumber();
        String formKey = entity.getFormKey();
        String mobileFormKey = entity.getMobileFormKey();
        Map<String, Object> evtData = new HashMap();
        evtData.put("id", entityId);
        evtData.put("number", entityNumber);
        this.setEntryInfoCache(evtData);
        this.setBillSubjectInfo(entity);
        this.showComboData(entityId, entityNumber, formKey, mobileFormKey);
        this.showComboMainFieldData(entity.getEntityNumber(), entity.getMainField());
        // The snapshot is taken before setBusinessFieldMappingInfoData writes the editable copy,
        // so both start equal and only a mapping-dialog result can make them differ.
        this.getPageCache().put(BUSINESSFIELDMAPPINGINFO+"old",entity.getBusinessFieldMappingInfo());
        this.setBusinessFieldMappingInfoData(entity.getBusinessFieldMappingInfo());
    }

    /**
     * Accepts either the stored JSON string or the List returned by the mapping dialog, and turns
     * both into a JSON string; blank input leaves the model and cache untouched.
     */
    private void setBusinessFieldMappingInfoData(Object businessFieldMappingInfo) {
        //先判空
        if (StringUtils.isNotBlank(businessFieldMappingInfo)) {
            String businessFieldMappingInfoStr;
            if (businessFieldMappingInfo instanceof List){
                businessFieldMappingInfoStr = SerializationUtils.toJsonString((List) businessFieldMappingInfo);
            }else{
                businessFieldMappingInfoStr = (String)businessFieldMappingInfo;
            }
            //再设值
            this.getModel().setValue(BUSINESSFIELDMAPPINGINFO, businessFieldMappingInfoStr);
            //设置缓存
            this.getPageCache().put(BUSINESSFIELDMAPPINGINFO, businessFieldMappingInfoStr);
        }
    }
    /**
     * Opens the mapping editor modally once an entity is chosen; with no bill name it only shows a
     * 3-second tip. The result returns to closedCallBack under the BUSINESSFIELDMAPPINGINFO action
     * id.
     */
    private void showBusinessFieldMapping(){
        //显示内容
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_businessfieldmapping");
        String entityName = (String) this.getModel().getValue(ENTRA_BILL_NAME);
        if (WfUtils.isEmpty(entityName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择单据类型!", "BillFlowAttrSettingsPlugin_2", "bos-wf-formplugin", new Object[0]), 3000);
            return;
        }
        parameter.setCustomParam("entrabillid", this.getPageCache().get("entrabillid"));
        parameter.setCustomParam("entrabillnumber", this.getPageCache().get("entrabillnumber"));
        parameter.setCustomParam(BUSINESSFIELDMAPPINGINFO, this.getPageCache().get(BUSINESSFIELDMAPPINGINFO));
        parameter.setCloseCallBack(new CloseCallBack(this, BUSINESSFIELDMAPPINGINFO));
        this.getView().showForm(parameter);

    }

    /**
     * toString is called on each value, so a missing "id" or "number" entry throws.
     */
    private void setEntryInfoCache(Map<String, Object> evtData) {
        // 设置实体相关缓存
        this.getPageCache().put("entrabillid", evtData.get("id").toString());
        this.getPageCache().put("entrabillnumber", evtData.get("number").toString());
    }

    /**
     * PC and mobile subjects are loaded independently; either may be absent.
     */
    private void setBillSubjectInfo(BillSubjectModelEntity entity) {
        this.setBillSubjectInfoForPC(entity);
        this.setBillSubjectInfoForMOB(entity);
    }

    /**
     * Fills the PC subject only when a display name exists. The display text goes to
     * sv_customsubject and the stored JSON to customsubject. The sample is computed from the first
     * "expression" element with a non-empty customSubject.
     */
    private void setBillSubjectInfoForPC(BillSubjectModelEntity entity) {
        String entityId = entity.getBillId();
        ILocaleString billSubjectName = entity.getBillSubjectName();
        ILocaleString billSubject = entity.getBillSubject();
        if (billSubjectName != null && WfUtils.isNotEmpty(billSubjectName.getLocaleValue())) {
            this.getModel().setValue("sv_customsubject", billSubjectName.getLocaleValue());
            if (billSubject != null) {
                String billSubjectLocale = billSubject.getLocaleValue();
                this.getModel().setValue("customsubject", billSubjectLocale);

                try {
                    if (WfUtils.isNotEmpty(billSubjectLocale)) {
                        JSONArray billSubjectArray = (JSONArray) SerializationUtils.fromJsonString(billSubjectLocale, JSONArray.class);
                        for (Object object : billSubjectArray) {
                            if (object != null) {
                                String type = (String) ((HashMap) object).get("type");
                                String customSubject = (String) ((HashMap) object).get("customSubject");
                                if ("expression".equals(type) && WfUtils.isNotEmpty(customSubject)) {
                                    this.getModel().setValue(SAMPLE, BillSubjectUtil.getSample(entityId, customSubject, this.getFieldMap(entityId), this.getTreeRoot(entityId), null));
                                    // Only the first matching expression drives the sample; later
                                    // elements are ignored.
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // If parsing or reading the elements throws, the whole stored string is passed
                    // to getSample as the expression instead; a second failure is only logged and
                    // the sample stays empty.
                    try {
                        this.getModel().setValue("sample", BillSubjectUtil.getSample(entityId, billSubjectLocale, this.getFieldMap(entityId), this.getTreeRoot(entityId), null));
                    } catch (Exception e1) {
                        this.logger.error(WfUtils.getExceptionStacktrace(e1));
                    }
                }
            }

        }
    }

    /**
     * Mirrors the PC loader for the mobile subject fields; here the stored string is parsed
     * without a prior emptiness check.
     */
    private void setBillSubjectInfoForMOB(BillSubjectModelEntity entity) {
        String entityId = entity.getBillId();
        ILocaleString billSubjectMobName = entity.getBillSubjectMobName();
        ILocaleString billSubjectMob = entity.getBillSubjectMob();
        if (billSubjectMobName != null && WfUtils.isNotEmpty(billSubjectMobName.getLocaleValue())) {
            {
                this.getModel().setValue(SV_CUSTOMSUBJECT_MOB, billSubjectMobName.getLocaleValue());
                if (billSubjectMob != null) {
                    String billSubjectMobLocale = billSubjectMob.getLocaleValue();
                    this.getModel().setValue(CUSTOMSUBJECT_MOB, billSubjectMobLocale);
                    try {
                        JSONArray billSubjectMobArray = (JSONArray) SerializationUtils.fromJsonString(billSubjectMobLocale, JSONArray.class);

                        for (Object object : billSubjectMobArray) {
                            if (object != null) {
                                String type = (String) ((HashMap) object).get("type");
                                String customSubject = (String) ((HashMap) object).get("customSubject");
                                if ("expression".equals(type) && WfUtils.isNotEmpty(customSubject)) {
                                    this.getModel().setValue(SAMPLE_MOB, BillSubjectUtil.getSample(entityId, customSubject, this.getFieldMap(entityId), this.getTreeRoot(entityId), null));
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Same fallback as the PC loader: the whole stored mobile string becomes
                        // the expression, and a further failure is only logged.
                        try {
                            this.getModel().setValue(SAMPLE_MOB, BillSubjectUtil.getSample(entityId, billSubjectMobLocale, this.getFieldMap(entityId), this.getTreeRoot(entityId), null));
                        } catch (Exception e1) {
                            this.logger.error(WfUtils.getExceptionStacktrace(e1));
                        }
                    }
                }
            }
        }
    }

    /**
     * The PC list holds the entity's "BillFormModel" pages; the mobile list is derived from it by
     * BillPagePluginUtil.getBillPagesForMob. Null form keys make each combo select its first
     * entry.
     */
    private void showComboData(String entityId, String entityNumber, String formKey, String mobileFormKey) {
        // 显示单据列表
        List<Map<String, Object>> items = this.getComboData(entityId, "BillFormModel");
        this.showFinalComboData(formKey, items, "pcpagecombo");
        List<Map<String, Object>> itemsForMob = BillPagePluginUtil.getBillPagesForMob(items, entityId, Boolean.valueOf(true), entityNumber, mobileFormKey);
        this.showFinalComboData(mobileFormKey, itemsForMob, "mobpagecombo");
    }

    private List<Map<String, Object>> getComboData(String entityId, String formModel) {
        return this.getWFService().getManagementService().getBillPageByType(entityId, formModel);
    }

    /**
     * Builds combo items whose value is "id_split_name" and selects formKey, or the first item's
     * id when formKey is empty; an empty list leaves the combo untouched. If formKey matches no
     * item, the value becomes "formKey_split_" with no name, which setBillSubjectModelEntityData
     * later drops because it splits into one part.
     */
    private void showFinalComboData(String formKey, List<Map<String, Object>> items, String comboName) {
        if (!items.isEmpty()) {
            List<ComboItem> comboItems = new ArrayList(items.size());
            ComboItem comboItem = null;
            LocaleString localeString = null;
            String selectValue = "";
            String selectName = "";
            if (WfUtils.isEmpty(formKey)) {
                selectValue = (String) items.get(0).get("id");
            } else {
                selectValue = formKey;
            }

            for (Map<String, Object> map : items) {
                // Only the first item with a matching id supplies the selected name.
                if (WfUtils.isEmpty(selectName)) {
                    if (selectValue.equals(map.get("id"))) {
                        selectName = (String) map.get("name");
                    }
                }
                comboItem = new ComboItem();
                localeString = new LocaleString();
                localeString.setLocaleValue((String) map.get("name"));
                comboItem.setCaption(localeString);
                comboItem.setValue(map.get("id") + "_split_" + map.get("name"));
                comboItems.add(comboItem);
            }
            ComboEdit operation = (ComboEdit) this.getControl(comboName);
            operation.setComboItems(comboItems);
            this.getView().getModel().setValue(comboName, selectValue + "_split_" + selectName);
        }
    }

    /**
     * Called when a different entity is picked, because subjects, samples and main field refer to
     * the old entity's fields; page combos, reference organization and mapping are not cleared
     * here.
     */
    private void billChanged() {
        // 单据改变主题流水号同步改变
        IDataModel model = this.getModel();
        model.setValue(CUSTOMSUBJECT, null);
        model.setValue("sv_customsubject", null);
        model.setValue("customsubject_mob", null);
        model.setValue("sv_customsubject_mob", null);
        model.setValue("sample", null);
        model.setValue("sample_mob", null);
        model.setValue("mainfield",null);
    }

    /**
     * Dispatches on the control key; the mode flag is read again on every click because
     * confirmCallBack can switch it to update during the session.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String formId = null;
        boolean isinsert = Boolean.parseBoolean(this.getPageCache().get(ISINSERT));
        switch (key) {
            case ENTRA_BILL_NAME:
                // 选择了事件实体
                if (isinsert) {
                    DesignerModelUtil.openSelectEntitiesPage(this.getView(), this, key);
                }
                break;
            case BTN_OK:
                // 确认操作
                this.showSubmitFunc();
                break;
            case BTN_CANCEL:
                // 取消操作
                this.showCancelFunc();
                break;
            case SV_CUSTOMSUBJECT:
            // Both subject fields open the same subject editor; showPageByFormId tells them apart
            // by key.
            case SV_CUSTOMSUBJECT_MOB:
                formId = "wf_tasksubject";
                this.showPageByFormId(formId, key);
                break;
            case BUSINESSFIELDMAPPINGINFO:
                this.showBusinessFieldMapping();
                break;
        }

    }

    /**
     * Opens a modal child form whose close callback uses the control key as action id. This tells
     * closedCallBack whether the PC or mobile subject was edited. For the subject editor, the
     * current stored subject JSON is passed as "value" so editing starts from it.
     */
    private void showPageByFormId(String formId, String key) {
        // 显示页面的统一执行流程
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(formId);
        parameter.setShowTitle(false);
        if ("wf_tasksubject".equals(formId)) {
            String entityName = (String) this.getModel().getValue(ENTRA_BILL_NAME);
            // The subject editor needs an entity to list fields, so without a bill name only a
            // 3-second tip is shown.
            if (WfUtils.isEmpty(entityName)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择单据类型!", "BillFlowAttrSettingsPlugin_2", "bos-wf-formplugin", new Object[0]), 3000);
                return;
            }

            parameter.setCustomParam("openType", "billAttribute");
            parameter.setCustomParam("entityId", this.getPageCache().get("entrabillid"));
            parameter.setCustomParam("entityNumber", this.getPageCache().get("entrabillnumber"));
            if (SV_CUSTOMSUBJECT.equals(key)) {
                parameter.setCustomParam("value", this.getModel().getValue(CUSTOMSUBJECT));
                parameter.setCustomParam("subjecttype", CUSTOMSUBJECT);
            } else {
                parameter.setCustomParam("value", this.getModel().getValue(CUSTOMSUBJECT_MOB));
                parameter.setCustomParam("subjecttype", CUSTOMSUBJECT_MOB);
            }

            parameter.setShowTitle(true);
            parameter.setCaption(ResManager.loadKDString("单据主题", "BillFlowAttrSettingsPlugin_8", "bos-wf-formplugin", new Object[0]));
        }

        parameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(parameter);
    }

    /**
     * Checks the permission for the current user and this view's app id, then inserts or updates
     * through the repository service, then handles the mapping, then closes the form. A failed
     * validation makes setBillSubjectModelEntityData return null, which stops the save before
     * anything is written.
     */
    private void showSubmitFunc() {
        // 保存操作
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                getPermissionAppId(), "wf_billsubjectmodel", SAVEPERMISSION)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有保存的操作权限。",
                    "WorkflowDesignerIDEPlugin_21", "bos-wf-formplugin"));
            return;
        }
        boolean isinsert = Boolean.parseBoolean(this.getPageCache().get(ISINSERT));
        BillSubjectModelEntity entity;
        if (isinsert) {
            entity = this.setBillSubjectModelEntityData(null);
            if (null==entity){
                return;
            }
            this.getWFService().getRepositoryService().saveBillSubject(entity);
        } else {
            // Update mode reloads the stored configuration by the cached entity id and overwrites
            // its fields in place.
            String billId = this.getPageCache().get(ENTRA_BILL_ID);
            entity = this.getWFService().getRepositoryService().findBillSubject(billId);
            entity = this.setBillSubjectModelEntityData(entity);
            if (null==entity){
                return;
            }
            this.getWFService().getRepositoryService().updateBillSubject(entity);
        }
        // Runs only after the configuration itself was saved, and opens its own new transaction.
        this.dealBusinessFieldMapping();

        // Closing also clears the cached entity id and number.
        this.showCancelFunc();
    }

    /**
     * Compares the mapping snapshot with the edited copy; an empty result means nothing changed,
     * and the method returns before any transaction starts.
     */
    private void dealBusinessFieldMapping() {
        //业务字段映射后续处理
        String entityNumber = this.getPageCache().get(ENTRA_BILL_NUMBER);
        /*
         * 1.配置修改结果填充
         */
        Map<String, String> resultMap = checkIsNeedUpdateBusinessMappingInfoOfConfCenter();
        if (resultMap.isEmpty()) {
            //未修改不处理
            return;
        }
        String updateType = resultMap.get(MAPPINGFIELD_UPDATETYPE_UPDATETYPE);
        String clearField = resultMap.get(MAPPINGFIELD_CLEARFIELD);
        // TX.requiresNew starts a fresh transaction around the operation log, the config-center
        // update and the task reset. Any exception marks it for rollback, is logged and is
        // rethrown, and the handle is closed in every case.
        TXHandle tx = TX.requiresNew();
        try {
            WfUtils.addLog("wf_billsubjectmodel",
                    ResManager.loadKDString("单据流程属性修改", "BusinessFieldMappingSettingPlugin_7", "bos-wf-formplugin",
                            new Object[0]),
                    ResManager.loadKDString("单据流程属性-业务字段映射关系配置修改", "BusinessFieldMappingSettingPlugin_8",
                            "bos-wf-formplugin", new Object[0]));
            //修改配置
            updateBusinessConfCenter(entityNumber, updateType);
            //清空已修改字段的历史任务数据
            clearModifiedFieldData(entityNumber, clearField);
        } catch (Exception e2) {
            //如若异常回退事务
            tx.markRollback();
            logger.info("update businessfieldconf fail:"+WfUtils.getExceptionStacktrace(e2));
            throw e2;
        } finally {
            tx.close();
        }
    }

    /**
     * Maintains a global wf_confcenter entry under key
     * workflow.task.needUpdateExtFieldEntitynumbers, whose value is a JSON map from entity number
     * to the time of its last mapping change. "add" stamps the entity with the current time,
     * "remove" drops it, and a blank type returns at once.
     */
    private void updateBusinessConfCenter(String entityNumber, String updateType) {
        // 未或仅修改映射字段不做处理
        if (StringUtils.isBlank(updateType)) {
            return;
        }
        //全局配置项目
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter", "value",
                new QFilter[]{new QFilter("key", "=",
                        "workflow.task.needUpdateExtFieldEntitynumbers")});
        if (dynamicObject != null) {
            String value = dynamicObject.getString("value");
            Map<String, Date> map = (Map<String, Date>) SerializationUtils.fromJsonString(value, Map.class);
            // A stored value that deserialises to null starts a fresh map.
            if (map == null) {
                map = new HashMap<>(1);
            }
            if (MAPPINGFIELD_UPDATETYPE_REMOVE.equals(updateType)) {
                map.remove(entityNumber);
            } else {
                map.put(entityNumber, new Date());
            }
            dynamicObject.set("value", SerializationUtils.toJsonString(map));
            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        } else {
            // With no entry yet, "remove" has nothing to drop; any other type creates a global
            // entry holding only this entity stamped with now.
            if (!MAPPINGFIELD_UPDATETYPE_REMOVE.equals(updateType)) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("wf_confcenter");
                dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("type", "global");
                dynamicObject.set("key", "workflow.task.needUpdateExtFieldEntitynumbers");
                Map<String, Date> map = new HashMap<>(1);
                map.put(entityNumber, new Date());
                dynamicObject.set("value", SerializationUtils.toJsonString(map));
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }
    }

    /**
     * 清空修改的字段数据
     * 范围为该单据近3个月内创建的任务
     */
    private void clearModifiedFieldData(String entityNumber, String clearField) {
        // clearField comes from the mapping comparison; an empty string, as produced when no old
        // field changed, skips the whole reset.
        if (StringUtils.isNotBlank(clearField)) {
            // Each element carries a column alias and its reset value. For aliases a and b the
            // prefix becomes "update t_wf_task set a=? ,b=?  where fid in (" with params [reset a,
            // reset b].
            JSONArray arr = getClearFieldData(clearField);
            StringBuilder basicsSql = new StringBuilder("update t_wf_task set ");
            //设值sql
            List<Object> params = new ArrayList<>(arr.size());
            for (int i = 0, len = arr.size(); i < len; i++) {
                JSONObject obj = arr.getJSONObject(i);
                basicsSql.append(obj.get("name")).append("=? ");
                if (i != len - 1) {
                    basicsSql.append(",");
                }
                params.add(obj.get("value"));
            }
            basicsSql.append(" where fid in (");
            // The window runs from three calendar months before now (exclusive) up to now
            // (inclusive), limited to tasks of this entity.
            Date now = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            calendar.add(Calendar.MONTH, -3);
            Date threeMonthAgo = calendar.getTime();
            List<QFilter> qFilters = new ArrayList(4);
            qFilters.add(new QFilter("createdate", "<=", now));
            qFilters.add(new QFilter("createdate", ">", threeMonthAgo));
            qFilters.add(new QFilter("entitynumber", "=", entityNumber));
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            TaskService taskService = wfService.getTaskService();
            // Tasks are fetched newest first by id. The counter i runs 1000, 2000, ... up to 49000
            // and is passed as the third argument of findTasksByFilter, so there are at most 49
            // rounds; a round with no tasks or fewer than 1000 ends the loop.
            int maxCount = 50000;
            for (int i = 1000; i < maxCount; i += 1000) {
                // Each round copies the shared SET prefix and appends one placeholder per task id.
                // The parameter row is the reset values followed by those ids, e.g. 2 fields and 3
                // tasks give 5 parameters.
                StringBuilder sql = new StringBuilder(basicsSql);
                List<TaskEntity> tasks = taskService
                        .findTasksByFilter(qFilters.toArray(new QFilter[4]), "id desc", i);
                if (tasks.isEmpty()) {
                    return;
                }
                List<Object[]> paramList = new ArrayList(tasks.size());
                List<Object> tmpList = new ArrayList<>();
                tmpList.addAll(params);
                tasks.forEach(task -> {
                    tmpList.add(task.getId());
                    sql.append("?,");
                });
                paramList.add(tmpList.toArray(new Object[tmpList.size()]));
                // Removes the trailing comma after the last placeholder. tasks is never empty
                // here, so the last comma always follows a placeholder.
                sql.deleteCharAt(sql.lastIndexOf(",")).append(")");
                // The single parameter row is run through executeBatch with a batch size of 1000.
                WfDBUtils.executeBatch(sql.toString(), paramList, 1000);
                // A short round means no older tasks remain in the window.
                if (tasks.size() < 1000) {
                    return;
                }
                // 以本批最后一条任务的id作为下一批查询的上界
                if (qFilters.size() == 4) {
                    qFilters.set(3, new QFilter("id", "<", tasks.get(tasks.size() - 1).getId()));
                }
                qFilters.add(new QFilter("id", "<", tasks.get(tasks.size() - 1).getId()));
            }
        }
    }


    /**
     * Removes the cached entity id and number, then closes; the mode flag is dropped in
     * beforeClosed.
     */
    private void showCancelFunc() {
        // 取消事件响应操作
        this.deletePageCache();
        this.getView().close();
    }

    /**
     * Reads every control value and validates the bill name and PC subject; if either is missing,
     * it shows the error and returns null. Otherwise it fills the given entity, or a new
     * BillSubjectModelEntityImpl when given null, and returns it. Bill id and number come from the
     * page cache, not from the model.
     */
    protected BillSubjectModelEntity setBillSubjectModelEntityData(BillSubjectModelEntity entity) {
        // 事件实体所需数据
        String entraBillName = (String) this.getModel().getValue(ENTRA_BILL_NAME);
        String svCustomSubject = (String) this.getModel().getValue(SV_CUSTOMSUBJECT);
        String customSubject = (String) this.getModel().getValue(CUSTOMSUBJECT);
        String svCustomSubjectMob = (String) this.getModel().getValue(SV_CUSTOMSUBJECT_MOB);
        String customSubjectMob = (String) this.getModel().getValue(CUSTOMSUBJECT_MOB);
        String mainField = (String) this.getModel().getValue(MAINFIELD_COMBO);
        String referOrganization = (String) this.getModel().getValue(REFERORGANIZATION);
        String msg = this.validate(entraBillName, svCustomSubject);
        String businessFieldMapping = (String) this.getModel().getValue(BUSINESSFIELDMAPPINGINFO);
        if (msg != null) {
            this.getView().showErrorNotification(msg);
            return null;
        }
        String formKeyValue = (String) this.getModel().getValue(PC_PAGE_COMBO);
        String formKey = null;
        String formKeyName = null;
        if (!WfUtils.isEmpty(formKeyValue)) {
            // Only a value with exactly two parts is used. "f1_split_Form" yields key f1 and name
            // Form, while "f1_split_" splits into one part because String.split drops trailing
            // empty strings, leaving both null.
            if (2 == formKeyValue.split(SPLITCHAR).length) {
                formKey = formKeyValue.split(SPLITCHAR)[0];
                formKeyName = formKeyValue.split(SPLITCHAR)[1];
            }
        }

        String mobileFormKeyValue = (String) this.getModel().getValue(MOB_PAGE_COMBO);
        String mobileFormKey = null;
        String mobileFormKeyName = null;
        if (!WfUtils.isEmpty(mobileFormKeyValue)) {
            if (2 == mobileFormKeyValue.split(SPLITCHAR).length) {
                mobileFormKey = mobileFormKeyValue.split(SPLITCHAR)[0];
                mobileFormKeyName = mobileFormKeyValue.split(SPLITCHAR)[1];
            }
        }

        BillSubjectModelEntity returnEntity = null;
        BillSubjectModelEntity billEntity;
        if (null == entity) {
            billEntity = new BillSubjectModelEntityImpl();
        } else {
            billEntity = entity;
        }
        String billId = this.getPageCache().get(ENTRA_BILL_ID);
        billEntity.setBillId(billId);
        String entityNumber=this.getPageCache().get(ENTRA_BILL_NUMBER);
        // The stored bill name is resolved again from number and id rather than taken from the
        // text field.
        billEntity.setBillName(WfUtils.getEntityName(entityNumber, billId));
        billEntity.setBillSubjectName(WfUtils.getMultiLangValue(svCustomSubject));
        billEntity.setBillSubject(WfUtils.getMultiLangValue(customSubject));
        billEntity.setEntityNumber(entityNumber);
        billEntity.setFormKey(formKey);
        // Page names are cut by subStringForMax to at most 255 before being wrapped as
        // multilingual values.
        billEntity.setFormKeyName(WfUtils.getMultiLangValue(WfUtils.subStringForMax(formKeyName, 255)));
        billEntity.setMobileFormKey(mobileFormKey);
        billEntity.setMobileFormKeyName(WfUtils.getMultiLangValue(WfUtils.subStringForMax(mobileFormKeyName, 255)));
        billEntity.setBillSubjectMobName(WfUtils.getMultiLangValue(svCustomSubjectMob));
        billEntity.setBillSubjectMob(WfUtils.getMultiLangValue(customSubjectMob));
        billEntity.setMainField(mainField);
        billEntity.setReferOrganization(referOrganization);
        // The mapping is saved from the model value, which setBusinessFieldMappingInfoData keeps
        // equal to the cache copy.
        billEntity.setBusinessFieldMappingInfo(businessFieldMapping);
        return billEntity;
    }

    /**
     * Returns the first failing message, checking the bill name before the PC subject, or null
     * when both are present; the mobile subject is optional.
     */
    protected String validate(String entraBillName, String svCustomSubject) {
        // 获取到界面的值
        if (WfUtils.isEmpty(entraBillName)) {
            return ResManager.loadKDString("实体名称不能为空。", "BillFlowAttrSettingsPlugin_7", "bos-wf-formplugin", new Object[0]);
        } else if (WfUtils.isEmpty(svCustomSubject)) {
            return ResManager.loadKDString("单据主题不能为空。", "BillFlowAttrSettingsPlugin_4", "bos-wf-formplugin", new Object[0]);
        } else {
            return null;
        }
    }

    /**
     * Handles results of the three child dialogs by the action id given when each was opened; a
     * dialog closed without return data changes nothing.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (evt.getReturnData() != null) {
            Map<String, Object> evtData = (Map) evt.getReturnData();
            String actionId = evt.getActionId();
            switch (actionId) {
                case ENTRA_BILL_NAME:
                    String entraBillId = this.getPageCache().get("entrabillid");
                    // Subject fields are cleared only when an entity was chosen before and differs
                    // from the new pick; a first pick or the same entity keeps them.
                    if (entraBillId != null && !entraBillId.equals(evtData.get("id"))) {
                        this.billChanged();
                    }
                    this.setPageDataByEntraBill(evtData);
                    break;
                case SV_CUSTOMSUBJECT:
                case SV_CUSTOMSUBJECT_MOB:
                    String entityId = this.getPageCache().get("entrabillid");
                    // The sample is recomputed from the editor's raw sample text using the cached
                    // field map and tree root for this entity.
                    String sampleEvtData = (String) evtData.get("sample");
                    Map<String, String> sampleMap = new HashMap();
                    sampleMap.put("sample", sampleEvtData);
                    String sample = BillSubjectUtil.getSample(entityId, sampleEvtData, this.getFieldMap(entityId), this.getTreeRoot(entityId), sampleMap);
                    String billSubjectName = (String) evtData.get("subjectShowname");
                    // Without a show name, the display text falls back to customSubject of the
                    // first subject element.
                    if (WfUtils.isEmpty(billSubjectName)) {
                        List<Map<String, Object>> billSubjectList = (List) evtData.get("billSubject");
                        if (billSubjectList != null && !billSubjectList.isEmpty()) {
                            Map<String, Object> billSubject = billSubjectList.get(0);
                            billSubjectName = String.valueOf(billSubject.get("customSubject"));
                        }
                    }

                    // actionId is itself the display field key, sv_customsubject or
                    // sv_customsubject_mob.
                    this.getModel().setValue(actionId, billSubjectName);
                    String keyWord = CUSTOMSUBJECT;
                    if (SV_CUSTOMSUBJECT.equals(actionId)) {
                        this.getModel().setValue(SAMPLE, sample);
                    } else {
                        keyWord = CUSTOMSUBJECT_MOB;
                        this.getModel().setValue(SAMPLE_MOB, sample);
                    }
                    // The subject list is stored back as JSON in the matching storage field; a
                    // null list clears that field.
                    Object billSubject = evtData.get("billSubject");
                    if (billSubject != null) {
                        this.getModel().setValue(keyWord, SerializationUtils.toJsonString(billSubject));
                    } else {
                        this.getModel().setValue(keyWord, null);
                    }
                    break;
                case BUSINESSFIELDMAPPINGINFO:
                    //里面填充的是引用字段
                    List<Map<String, Object>> mappingInfo = (List<Map<String, Object>>) evtData.get(BUSINESSFIELDMAPPINGINFO);
                    this.setBusinessFieldMappingInfoData(mappingInfo);
                    break;

            }
        }

    }

    /**
     * Takes the entity number from the given configuration, or from the "entityNumberForOrg" cache
     * entry when called with null for a new pick. Unknown metadata leaves the combo unchanged. The
     * selected value is the stored reference organization, or null for a new pick.
     */
    private void setReferOrganizationCombo(BillSubjectModelEntity entity) {
        String entityNumber = null;
        String entityNumberForOrg = this.getPageCache().get("entityNumberForOrg");
        if (entity != null) {
            entityNumber = entity.getEntityNumber();
        } else if (WfUtils.isNotEmpty(entityNumberForOrg)) {
            entityNumber = entityNumberForOrg;
        }

        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainEntity == null) {
            return;
        }

        String namePrefix = ResManager.loadKDString("单据-", "PartRelationPlugin_1", "bos-wf-formplugin");
        List<ComboItem> orgItems = new ArrayList();
        this.getBasedataPropOrg(mainEntity, namePrefix, orgItems);
        ComboEdit referOrganizationControl = (ComboEdit) this.getControl(REFERORGANIZATION);
        referOrganizationControl.setComboItems(orgItems);
        String defultValue = null;
        if (entity != null) {
            defultValue = entity.getReferOrganization();
        }
        this.getView().getModel().setValue(REFERORGANIZATION, defultValue);
    }

    /**
     * Scans only the entity's top-level properties for single or multiple base data on "bos_org";
     * properties named modifier or auditor are skipped.
     */
    private void getBasedataPropOrg(MainEntityType mainEntity, String namePrefix, List<ComboItem> orgItems) {
        Set<String> usersNeedIgnore = new HashSet();
        usersNeedIgnore.add("modifier");
        usersNeedIgnore.add("auditor");

        // 单选或多选的组织基础资料字段
        for (IDataEntityProperty prop : mainEntity.getProperties()) {
            // && binds tighter than ||, so this reads as single base data on bos_org, or multiple
            // base data on bos_org.
            boolean condition = prop instanceof BasedataProp
                    && "bos_org".equals(((BasedataProp) prop).getBaseEntityId())
                    || prop instanceof MulBasedataProp && "bos_org".equals(((MulBasedataProp) prop).getBaseEntityId());
            if (condition) {
                this.addOrgItems(prop, usersNeedIgnore, namePrefix, orgItems);
            }
        }
    }

    /**
     * The caption is the localized prefix plus the field's display name, and the value is "ENTI_"
     * plus the property name, e.g. property org gives value "ENTI_org".
     */
    private void addOrgItems(IDataEntityProperty prop, Set<String> usersNeedIgnore, String namePrefix, List<ComboItem> orgItems) {
        String valuePrefix = "ENTI_";
        String value = prop.getName();
        if (!usersNeedIgnore.contains(value)) {
            LocaleString name = prop.getDisplayName();
            String orignalName = name.getLocaleValue();
            String newName = namePrefix + (WfUtils.isNotEmpty(orignalName) ? orignalName : "");
            String newValue = valuePrefix + value;
            orgItems.add(new ComboItem(new LocaleString(newName), newValue));
        }
    }

    /**
     * For an entity without a saved configuration, caches its id and number, shows its name and
     * fills the combos with defaults. For one that already has a configuration, parks its id under
     * "pendingbillid" and asks the user, leaving confirmCallBack to finish.
     */
    private void setPageDataByEntraBill(Map<String, Object> evtData) {
        String billId = evtData.get("id").toString();
        BillSubjectModelEntity entity = this.getWFService().getRepositoryService().findBillSubject(billId);
        if (null == entity) {
            // 缓存实体信息
            this.setEntryInfoCache(evtData);
            // 没有对应设置的单据流程
            this.getModel().setValue(ENTRA_BILL_NAME, evtData.get("name"));
            this.showComboData(evtData.get("id").toString(), evtData.get("number").toString(), null, null);
            this.showComboMainFieldData(evtData.get("number").toString(), "");
            // setReferOrganizationCombo reads this entry because no configuration entity exists to
            // supply the number.
            this.getPageCache().put("entityNumberForOrg", evtData.get("number").toString());
            this.setReferOrganizationCombo(null);
        } else {
            this.getPageCache().put("pendingbillid", billId);
            // 显示进一步的窗口
            this.getView().showConfirm(ResManager.loadKDString("当前单据类型已设置流程属性，是否取出修改？", "BillFlowAttrSettingsPlugin_6", "bos-wf-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("setPageDataByEntraBill"));
        }

    }

    /**
     * On Yes, loads the parked configuration and switches the page into update mode the same way
     * afterCreateNewData does, locking the name field; any other answer leaves the page as it was.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            String billId = this.getPageCache().get("pendingbillid");
            BillSubjectModelEntity entity = this.getWFService().getRepositoryService().findBillSubject(billId);
            this.setPageData(entity);
            this.setReferOrganizationCombo(entity);
            this.getModel().setValue(ENTRA_BILL_NAME, entity.getBillName());
            this.getPageCache().put(ISINSERT, "false");
            this.getView().setEnable(Boolean.FALSE, new String[]{ENTRA_BILL_NAME});
        }

    }

    /**
     * Only the entity keys are removed here; cached field maps, tree roots and mapping copies stay
     * in the page cache.
     */
    private void deletePageCache() {
        this.getPageCache().remove("entrabillid");
        this.getPageCache().remove("entrabillnumber");
    }

    /**
     * Caches the subject tree root per entity as JSON under entityId+"treeRoot"; the first call
     * builds it with BillSubjectUtil and later calls deserialise the cached copy.
     */
    public TreeNode getTreeRoot(String entityId) {
        if (this.getPageCache().get(entityId + "treeRoot") != null) {
            return (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(entityId + "treeRoot"), TreeNode.class);
        } else {
            TreeNode root = BillSubjectUtil.getTreeRoot(entityId);
            this.getPageCache().put(entityId + "treeRoot", SerializationUtils.toJsonString(root));
            return root;
        }
    }

    /**
     * Same caching for the field map under entityId+"map", e.g. entity 123 uses key "123map"; the
     * JSON string itself is returned, not a map.
     */
    public String getFieldMap(String entityId) {
        if (this.getPageCache().get(entityId + "map") == null) {
            Map<String, Object> fieldMap = BillSubjectUtil.getFieldsMap(entityId);
            String jsonMap = SerializationUtils.toJsonString(fieldMap);
            this.getPageCache().put(entityId + "map", jsonMap);
            return jsonMap;
        } else {
            return this.getPageCache().get(entityId + "map");
        }
    }

    /**
     * Looked up through ServiceFactory on each call rather than held in a field.
     */
    protected WorkflowService getWFService() {
        return ServiceFactory.getService(WorkflowService.class);
    }

    /**
     * Drops the mode flag as the form closes; the entity id and number are removed by
     * showCancelFunc.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        // 取消相应缓存
        this.getPageCache().remove(ISINSERT);
    }

    /**
     * Offers header-level fields as main-field choices: fields with no parent name, or whose
     * parent is the entity itself, excluding multiple base data. Single base data and attachment
     * fields still add an item, but one left without value or caption. A saved value is reselected
     * only when it is not empty.
     */
    private void showComboMainFieldData(String entityNumber, String mainField) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        List<ComboItem> items = new ArrayList();

        for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
            ComboItem item = new ComboItem();
            IDataEntityProperty fieldProp = entry.getValue();
            if (fieldProp instanceof IFieldHandle
                    && (!WfUtils.isNotEmpty(fieldProp.getParent().getName()) || entityNumber.equals(fieldProp.getParent().getName()))
                    && !(fieldProp instanceof MulBasedataProp)) {
                if (!(fieldProp instanceof BasedataProp) && !(fieldProp instanceof AttachmentProp)) {
                    item.setValue(fieldProp.getName());
                    item.setCaption(((IFieldHandle) fieldProp).getDisplayName());
                }
                items.add(item);
            }
        }

        MulComboEdit combox = (MulComboEdit) this.getControl("mainfield");
        combox.setComboItems(items);
        if (WfUtils.isNotEmpty(mainField)) {
            this.getModel().setValue("mainfield", mainField);
        }

    }

    private String getPermissionAppId() {
        return ProcessInstancePluginUtil.getPermissionAppId(getView());
    }

    /**
     * checkIsNeedUpdateBusinessMappingInfoOfConfCenter:映射result:key:updateType:add,remove,null
     * key:clearField
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> checkIsNeedUpdateBusinessMappingInfoOfConfCenter() {
        Map<String, String> result = new HashMap<>(2);
        // A cached "[]" counts as no mapping; in insert mode no snapshot exists, so the old side
        // is null.
        String businessFieldMappingOld = "[]".equals(this.getView().getPageCache().get(BUSINESSFIELDMAPPINGINFO + "old"))
                ? null
                : this.getView().getPageCache().get(BUSINESSFIELDMAPPINGINFO + "old");
        String businessFieldMappingNew = "[]".equals(this.getView().getPageCache().get(BUSINESSFIELDMAPPINGINFO))
                ? null
                : this.getView().getPageCache().get(BUSINESSFIELDMAPPINGINFO);
        if (StringUtils.isBlank(businessFieldMappingOld) && StringUtils.isBlank(businessFieldMappingNew)) {
            //未修改
            return result;
        }
        // A mapping where none existed gives only "add"; there is nothing to clear because no task
        // field was mapped before.
        if (StringUtils.isBlank(businessFieldMappingOld) && StringUtils.isNotBlank(businessFieldMappingNew)) {
            // 新增映射配置
            result.put(MAPPINGFIELD_UPDATETYPE_UPDATETYPE, MAPPINGFIELD_UPDATETYPE_ADD);
            return result;
        }
        List<Map<String, Object>> listOld = SerializationUtils.fromJsonStringToList(businessFieldMappingOld, Map.class);
        StringJoiner sj = new StringJoiner(",");
        // All mappings removed gives "remove" plus every old field, e.g. old fields A and B give
        // clearField "A,B".
        if (StringUtils.isBlank(businessFieldMappingNew)) {
            // 删除全部映射配置
            result.put(MAPPINGFIELD_UPDATETYPE_UPDATETYPE, MAPPINGFIELD_UPDATETYPE_REMOVE);
            //原有字段均需清空
            listOld.forEach(old -> {
                sj.add((String) old.get("fieldlist"));
            });
            result.put(MAPPINGFIELD_CLEARFIELD, sj.toString());
            return result;
        }
        //如若原始数据后来修改过（删除映射字段或更改映射字段）
        List<Map<String, Object>> listNew = SerializationUtils.fromJsonStringToList(businessFieldMappingNew, Map.class);
        // Keyed by field, holding the new mapping target; entries whose mapping did not change are
        // removed below, so what remains is new or remapped.
        Map<String, String> fieldMapping = new HashMap<>(listOld.size());
        //新的映射关系
        listNew.forEach(ne -> {
            fieldMapping.put((String) ne.get("fieldlist"), (String) ne.get("mapping"));
        });
        //只存在于新的配置中即为新增
        listOld.forEach(old -> {
            Object fieldlistOld = old.get("fieldlist");
            Object mappingFieldOld = old.get("mapping");
            String mappingFieldNew = fieldMapping.get(fieldlistOld);
            //映射配置未变（key,value均相同）的字段无需处理，其余原有字段需清空
            if (StringUtils.isBlank(mappingFieldNew) || !mappingFieldNew.equals(mappingFieldOld)) {
                sj.add((String) fieldlistOld);
            } else {
                fieldMapping.remove(fieldlistOld);
            }
        });
        // Example: old [A→x, B→y] and new [A→x, C→z] leave fieldMapping {C:z}, so updateType is
        // "add" and clearField is "B". If every new pair matched an old one, updateType would be
        // null and the config center would be left alone.
        result.put(MAPPINGFIELD_UPDATETYPE_UPDATETYPE, fieldMapping.size() > 0 ? MAPPINGFIELD_UPDATETYPE_ADD : null);
        result.put(MAPPINGFIELD_CLEARFIELD, sj.toString());
        return result;
    }

    /**
     * 待清空数据字段
     */
    private JSONArray getClearFieldData(String clearField) {
        // Resolves each name in clearField against the wf_task properties and emits its column
        // alias with a reset value; names that match no property are skipped.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("wf_task");
        DataEntityPropertyCollection properties = entityType.getProperties();
        JSONArray arr = new JSONArray();
        String[] fieldArr = clearField.split(",");
        for (int i = 0, len = fieldArr.length; i < len; i++) {
            final String key = fieldArr[i];
            properties.forEach(p -> {
                if (p.getName().equals(key)) {
                    JSONObject obj = new JSONObject();
                    obj.put("name", p.getAlias());
                    // 数值型
                    if (p.getPropertyType().isAssignableFrom(BigDecimal.class)) {
                        obj.put("value", 0);
                    } else if (p.getPropertyType().isAssignableFrom(String.class)) {
                        // 字符型
                        obj.put("value", ' ');
                    } else {
                        // 其余
                        obj.put("value", null);
                    }
                    arr.add(obj);
                }
            });
        }
        return arr;
    }
}
