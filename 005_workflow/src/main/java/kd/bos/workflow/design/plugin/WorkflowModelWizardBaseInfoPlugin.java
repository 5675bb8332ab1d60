/*
 * Drives the wizard form where a user picks an entry bill and has a workflow model's name, key and
 * category filled in from it. The user then confirms, and the form validates and saves a BizFlow
 * model with a starter diagram before opening its designer. Clicking the bill name field opens an
 * entity selector. closedCallBack caches the chosen bill's id and number in the page cache and
 * sets the bill name, and propertyChanged on that field runs fillingValue to derive the other
 * fields. The org F7 and the save path both read those page-cache entries, so a bill must be
 * picked before choosing an org or saving.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityImpl;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程模型向导基础信息面板
 * @DocumentTitle 流程模型向导基础信息面板
 */
public class WorkflowModelWizardBaseInfoPlugin extends AbstractWorkflowPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Action id shared by the selector opened in click and the matching branch in closedCallBack;
     * the two must stay equal or the selection is ignored.
     */
    private static final String ENTRABILL_FLAG = "entrabillFlag";
    protected static final String ORGUNITID = "orgunitid";

    protected static final String MODELKEY = "key";

    protected static final String MODELBUSINESSID = "businessid";

    protected static final String MODELNAME = "name";

    protected static final String CATEGORY = "category";

    protected static final String MODELDESCRIPTION = "description";
    // 单据编码
    protected static final String ENTRABILL = "entrabill";
    // 单据名称
    protected static final String ENTRABILLNAME = "entrabillname";
    /**
     * Page-cache key for the selected bill's primary key, written by closedCallBack and read by
     * fillingValue, createAutoKey and the save path.
     */
    protected static final String ENTRABILLID = "entrabillid";
    protected static final String APPLICATIONID = "applicationid";

    protected static final String ID = "id";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("entrabillname", "btnok");

        BasedataEdit fieldEdit =this.getView().getControl(ORGUNITID);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (getAppIdFromFocusTreeNode() != null) {
            // 打开流程新建页面，默认选中插件所在的分类应用id
            this.getView().getModel().setValue(CATEGORY, getAppIdFromFocusTreeNode());
        }
    }

    @Override
    public void click(EventObject evt) {
        // The control key is lowercased so the cases below match regardless of how the key is
        // cased.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case "entrabillname":
                DesignerModelUtil.openSelectEntitiesPage(this.getView(), this, ENTRABILL_FLAG);
                break;
            case "btnok":
                // 仅在业务流程向导页面中创建模型
                if (!"wf_modelwizardbaseinfo".equals(this.getView().getFormShowParameter().getFormId())) {
                    return;
                }
                // checkBaseData shows its own notification, so failing here just aborts silently.
                if (!checkBaseData()) {
                    return;
                }

                IDataModel dataModel = this.getView().getModel();
                ModelEntityImpl model = new ModelEntityImpl();
                model.setName((ILocaleString) dataModel.getValue(MODELNAME));
                model.setKey((String) dataModel.getValue(MODELKEY));
                model.setDescription((ILocaleString) dataModel.getValue(MODELDESCRIPTION));
                // checkBaseData has rejected a blank category, so the cast and getPkValue run on a
                // selected value; the key is converted through its string form to a Long.
                model.setCategory(Long.valueOf(((DynamicObject) dataModel.getValue(CATEGORY)).getPkValue().toString()));
                model.setType(ModelType.BizFlow.name());
                Long userIdL = Long.valueOf(RequestContext.get().getUserId());
                model.setCreatorId(userIdL);
                model.setModifierId(userIdL);
                String orgUnitId = ((DynamicObject) dataModel.getValue(ORGUNITID)).get("id").toString();
                model.setOrgUnitId(Long.valueOf(orgUnitId));
                // 单据id
                String entrabillId = getPageCache().get(ENTRABILLID);
                model.setEntraBillId(entrabillId);
                // 单据编码
                String entrabillNumber = getPageCache().get(ENTRABILL);
                model.setEntraBill(entrabillNumber);
                // 流程的应用id
                String applicationId = WfUtils.getApplicationIdByBillId(entrabillId);
                model.setApplicationId(applicationId);
                // 业务标识
                String businessId = (String) dataModel.getValue(MODELBUSINESSID);
                model.setBusinessId(businessId);
                // 流程的创建时间
                model.setCreateDate(WfUtils.now());

                try {
                    // featuresConfig holds four entries: process-level settings, then a start
                    // signal event, a sequence flow and an end event, giving the new model a
                    // minimal start-to-end diagram.
                    Map<String, Object> resources = new HashMap<>();
                    // 内置参数设置
                    List<Map<String, Object>> configs = new ArrayList<>();
                    Map<String, Object> config = new HashMap<>();
                    String entrabillName = (String) this.getModel().getValue(ENTRABILLNAME);
                    config.put("bosVersion", WFEngineVersion.getVersion());
                    config.put("type", "Process");
                    config.put("number", this.getModel().getValue(MODELKEY).toString());
                    config.put("name", this.getModel().getValue(MODELNAME));
                    config.put("documentation", this.getModel().getValue(MODELDESCRIPTION));
                    config.put("orgUnitId", Long.valueOf(orgUnitId));
                    config.put("entraBill", entrabillNumber);
                    config.put("entraBillId", entrabillId);
                    config.put("entraBillName", entrabillName);
                    config.put("applicationId", applicationId);
                    config.put("businessid", businessId);
                    config.put("processType", ModelType.BizFlow.name());
                    configs.add(config);

                    // 添加开始事件、连线、结束事件
                    config = new HashMap<>();
                    config.put("type", "StartSignalEvent");
                    configs.add(config);

                    config = new HashMap<>();
                    config.put("type", "SequenceFlow");
                    configs.add(config);

                    config = new HashMap<>();
                    config.put("type", "EndNoneEvent");
                    configs.add(config);

                    resources.put("featuresConfig", configs);

                    this.getRepositoryService().saveModel(model, resources);
                    // Reads model.getId() after saveModel, so the designer can only be opened once
                    // the save has run.
                    DesignerModelUtil.openBizFlowDesigner(model.getId(), this.getView());
                    // 保存成功则关闭当前页面
                    this.getView().close();
                } catch (Exception e) {
                    // Any failure in saving or opening the designer is logged and shown, and the
                    // wizard stays open so the user can correct and retry.
                    logger.error(WfUtils.getExceptionStacktrace(e));
                    this.getView().showErrMessage(ResManager.loadKDString("新增失败。", "WorkflowModelWizardPlugin_30", "bos-wf-formplugin"), e.getMessage());
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Return data is null when the selector closes without a choice, in which case nothing
        // changes.
        if (ENTRABILL_FLAG.equals(evt.getActionId()) && evt.getReturnData() != null) {
            // 选中某一个单据实体，获得实体的主键
            Map<String, Object> ret = (Map<String, Object>) evt.getReturnData();
            // Id and number are cached only when present, so a missing value leaves any earlier
            // cached value in place.
            if (ret.get("id") != null) {
                getPageCache().put(ENTRABILLID, ret.get("id").toString());
            }
            // 单据编码
            if (ret.get("number") != null) {
                getPageCache().put(ENTRABILL, ret.get("number").toString());
            }
            // Setting the bill name field is what lets propertyChanged run fillingValue with the
            // new name.
            getModel().setValue(ENTRABILLNAME, ret.get("name"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 属性名
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        // 属性值
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read; its new value is the bill name passed to
        // fillingValue.
        Object newValue = changeData[0].getNewValue();

        IFormView view = this.getView();
        // 单据名称改变时，系统自动生成流程模型的名称、关键字、所属应用
        if (ENTRABILLNAME.equalsIgnoreCase(propName)) {
            fillingValue(newValue);
        }
    }

    /**
     * 根据单据信息，初始化制定流程名称、代码及所属的流程应用
     *
     * @param billName 单据名称
     */
    protected void fillingValue(Object billName) {
        // 单据编码
        String billNumber = getPageCache().get(ENTRABILL);
        // Both values come from the page cache; blank ones flow through to createAutoKey and
        // addProcessCategoryIfNeed, which handle them there.
        String billId = getPageCache().get(ENTRABILLID);
        String businessId = getPageCache().get(MODELBUSINESSID);

        // 流程名称    单据名称+"业务流程"或"审批流程"
        String defaultName = null;
        // The name suffix depends on which form hosts the plugin, e.g. a bill named Expense gets
        // Expense followed by the business-flow suffix on the wizard form.
        if ("wf_modelwizardbaseinfo".equals(this.getView().getFormShowParameter().getFormId())) {
            defaultName = ResManager.loadKDString("业务流程", "WorkflowModelWizardBaseInfoPlugin_20", "bos-wf-formplugin");
        } else {
            defaultName = ResManager.loadKDString("审批流程", "WorkflowModelWizardBaseInfoPlugin_1", "bos-wf-formplugin");
        }

        // Copies whatever the page cache holds under businessid into the field, overwriting any
        // typed value.
        this.getView().getModel().setValue(MODELBUSINESSID, businessId);
        this.getView().getModel().setValue(MODELNAME, billName + defaultName);

        // 流程编码  Proc_单据编码_类型_序列号(保证唯一性)
        this.getView().getModel().setValue(MODELKEY, createAutoKey("00", billNumber));
        // 流程所属应用(如果新增流程已经选中应用分类，取这个值否则取单据所属应用)
        if (getAppIdFromFocusTreeNode() != null) {
            // A focused category node wins over the bill's application; otherwise the category may
            // be null when the bill has no resolvable application.
            this.getView().getModel().setValue(CATEGORY, getAppIdFromFocusTreeNode());
        } else {
            this.getView().getModel().setValue(CATEGORY, addProcessCategoryIfNeed(billId));
        }
    }

    /**
     * Resolves the bill's business application and returns the first process category bound to it,
     * creating a leaf category named after the application when none exists. Returns null for a
     * blank bill id, a failed lookup (logged) or a bill with no application.
     */
    private Long addProcessCategoryIfNeed(String billId) {
        if(StringUtils.isBlank(billId)) {
            return null;
        }

        Long processCategoryId = null;
        DynamicObject dynamicObject = null;
        try {
            dynamicObject = BizAppServiceHelp.getBizAppByFormID(billId);
        }catch(Exception e) {
            logger.error(String.format("getBizAppByFormID failed! billId: %s, error: %s", billId, WfUtils.getExceptionStacktrace(e)));
        }
        if(dynamicObject == null) {
            return null;
        }
        String appId = (String) dynamicObject.get("id");
        List<ProcessCategoryEntity> processCategoryEntities = getRepositoryService().getProcateByApplicationId(appId);
        if(processCategoryEntities!=null && processCategoryEntities.size()>0) {
            // With several categories for one application, the first in the returned order is
            // used.
            processCategoryId = processCategoryEntities.get(0).getId();
        }else {
            ProcessCategoryEntity procateEntity = new ProcessCategoryEntityImpl();
            procateEntity.setName(dynamicObject.get("name").toString());
            procateEntity.setDescription(dynamicObject.get("description").toString());
            procateEntity.setNumber((String) dynamicObject.get("number"));
            procateEntity.setApplicationId((String) dynamicObject.get("id"));
            procateEntity.setLeaf(Boolean.TRUE);
            getRepositoryService().saveOrUpdateEntity(procateEntity);
            // The new category's id is read after saveOrUpdateEntity, so the returned value
            // reflects the saved row.
            processCategoryId = procateEntity.getId();
        }
        return processCategoryId;
    }

    /**
     * Reads the focused node of the parent view's treeview and returns the id of the process
     * category with that node id. Empty or "0" node ids, an unknown category, and any exception
     * such as a missing parent view or non-numeric id yield null, the last being logged.
     */
    private Long getAppIdFromFocusTreeNode() {
        try {
            // 获取父页面
            IFormView parentView = this.getView().getParentView();
            TreeView treeView = parentView.getControl("treeview");
            String nodeId = treeView.getTreeState().getFocusNodeId();
            if (WfUtils.isEmpty(nodeId) || "0".equals(nodeId)) {
                return null;
            }

            ProcessCategoryEntity processCategoryEntity = this.getRepositoryService().getProcateById(Long.valueOf(nodeId));
            if (processCategoryEntity == null) {
                return null;
            }
            return processCategoryEntity.getId();
        } catch (Exception e) {
            logger.error("获取流程类别节点失败", e);
        }

        return null;
    }

    /**
     * Validates in three stages, each ending with a notification and false if it found problems.
     * Stage one covers blank required fields; stage two covers key, business id and name formats;
     * stage three covers duplicate keys and org admin rights. Messages within a stage are
     * concatenated, so the user sees all problems of the first failing stage.
     */
    protected boolean checkBaseData() {
        String errorMsg = "";

        StringBuilder msg = new StringBuilder();

        // Pairs of field key and user-facing label; the label is prefixed to the not-empty message
        // for each blank field.
        String[][] arg = {
                {MODELKEY, ResManager.loadKDString("流程编码", "WorkflowModelWizardBaseInfoPlugin_2", "bos-wf-formplugin")},
                {ENTRABILLNAME, ResManager.loadKDString("处理单据", "WorkflowModelWizardBaseInfoPlugin_3", "bos-wf-formplugin")},
                {MODELNAME, ResManager.loadKDString("流程名称", "WorkflowModelWizardBaseInfoPlugin_4", "bos-wf-formplugin")},
                {MODELBUSINESSID, ResManager.loadKDString("流程标识", "WorkflowModelWizardBaseInfoPlugin_19", "bos-wf-formplugin")},
                {ORGUNITID, ResManager.loadKDString("所属组织", "WorkflowModelWizardBaseInfoPlugin_5", "bos-wf-formplugin")},
                {CATEGORY, ResManager.loadKDString("所属分类", "WorkflowModelWizardBaseInfoPlugin_6", "bos-wf-formplugin")}
        };

        // 判断必填项的值是否为空
        for (int i = 0; i < arg.length; i++) {
            if (StringUtils.isBlank(this.getModel().getValue(arg[i][0]))) {
                msg.append(arg[i][1]).append(ResManager.loadKDString("不能为空。", "WorkflowModelWizardBaseInfoPlugin_7", "bos-wf-formplugin"));
            }
        }

        errorMsg = msg.toString();
        if (WfUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        // 判断编码格式是否有误
        String regKey = this.getModel().getValue(MODELKEY).toString();
        // Key must start with a letter and contain only letters, digits and underscores, e.g.
        // Proc_er_bill_bizflow_3 passes while 3_proc fails.
        if (regKey == null || !PluginUtil.matchPattern("^[A-Za-z][A-Za-z0-9_]*$", regKey)) {
            errorMsg = String.format(ResManager.loadKDString("%s流程编码请使用字母、数字、下划线的组合方式，且必须以字母开头。",
                    "WorkflowModelWizardBaseInfoPlugin_9", "bos-wf-formplugin"), errorMsg);
        } else {
            if (regKey.length() > 80) {
                errorMsg = String.format(ResManager.loadKDString("%s流程编码长度不能超过80个字符。",
                        "WorkflowModelWizardBaseInfoPlugin_13", "bos-wf-formplugin"), errorMsg);
            } else if (regKey.matches("([A-Za-z0-9_])*[A-Za-z](Task|Activity|SubProcess|Node|Element|Gateway|Flow|Event)([A-Za-z0-9_])*")) {
                errorMsg = String.format(ResManager.loadKDString("%s流程编码不能包含XxxTask、XxxActivity、XxxSubProcess、XxxNode、XxxElement、XxxGateway、XxxFlow、XxxEvent等流程关键字。",
                        "WorkflowModelWizardBaseInfoPlugin_15", "bos-wf-formplugin"), errorMsg);
            }
        }

        // 判断业务标识输入是否正确
        String businessId = String.valueOf(this.getModel().getValue(MODELBUSINESSID));
        // validateBusinessId returns text to append; an empty result adds nothing.
        errorMsg += WfUtils.validateBusinessId(businessId);

        // 校验名称是否合法
        String regName = this.getModel().getValue(MODELNAME).toString();
        // The leading run may use word characters, CJK ideographs, hyphens and ASCII or full-width
        // parentheses; after it, whitespace is also allowed. A name starting with a space
        // therefore fails.
        if (regName == null || !PluginUtil.matchPattern("^([\\w\\u4e00-\\u9fa5\\-\\(\\)\\uFF08\\uFF09]+[\\w\\u4e00-\\u9fa5\\-\\(\\)\\s]*)$", regName)) {
            errorMsg += ResManager.loadKDString("流程名称请使用字母、中文、数字、下划线、括号或横线的组合方式。\r\n", "WorkflowModelWizardBaseInfoPlugin_14", "bos-wf-formplugin");
        }

        if (WfUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        // 流程编码重复校验
        if (checkNameOrNumber(MODELKEY)) {
            errorMsg = errorMsg + String.format(ResManager.loadKDString("已存在编码：%s",
                    "WorkflowModelWizardBaseInfoPlugin_11", "bos-wf-formplugin"), this.getModel().getValue(MODELKEY));
        }

        //判断当前用户是否对所属组织有分级管理员权限
        Object orgUnitId = this.getModel().getValue(ORGUNITID);
        // Admin rights are checked only when an org object with a primary key is selected; the key
        // is cast to Long for WfAdminUtil.
        if(orgUnitId instanceof  DynamicObject) {
            DynamicObject org = (DynamicObject) orgUnitId;
            if(null != org.getPkValue()) {
                long userId = Long.parseLong(RequestContext.get().getUserId());
                if (!WfAdminUtil.canDoOperation(userId, (Long) org.getPkValue())) {
                    errorMsg += WFMultiLangConstants.getNotAdminForOperation();
                }
            }
        }

        if (WfUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 判断流程名称或编码有没有重复
     *
     * @param prop 属性名（需判断name还是key）
     * @return 重复返回true
     */
    private boolean checkNameOrNumber(String prop) {
        // Filters on the key or the name according to prop; any other prop adds no filter, so the
        // count covers all models.
        EntityQueryBuilder<ModelEntity> eb = this.getRepositoryService().createModelQuery();
        if (MODELKEY.equals(prop)) {
            eb.addFilter(MODELKEY, this.getModel().getValue(prop).toString());
        } else if (MODELNAME.equals(prop)) {
            eb.addFilter(MODELNAME, this.getModel().getValue(prop).toString());
        }

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        Long count = wfService.getRepositoryService().getModelCountByQuery(eb);
        // True when at least one model matches, meaning the value is already taken.
        return count > 0;
    }

    /**
     * Seeds a counter from the repository using the bill number, bill id and current org, and
     * builds the prefix from the bill number. It then increments until no wf_model row has that
     * key. For example, with bill er_bill, seed 3 and Proc_er_bill_bizflow_3 taken, the result is
     * Proc_er_bill_bizflow_4.
     */
    private String createAutoKey(String orgUnitNumber, String billNumber) {
        // Proc_单据编码_类型_序列号
        Map<String, String> modelInfoMap = new HashMap<>();
        modelInfoMap.put("billNumber", billNumber);
        modelInfoMap.put("entraBillId", getPageCache().get(ENTRABILLID));
        modelInfoMap.put("orgUnitId", String.valueOf(RequestContext.get().getOrgId()));
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        int autoKeyNumber = wfService.getRepositoryService().getModelKeyAutoNumber(modelInfoMap);
        boolean isBizFlow = ModelType.BizFlow.name().equals(this.getView().getFormShowParameter().getCustomParam("processType"));
        // 当前向导为业务流程或审批流程，关键字设置不同
        String prefix = null;
        // The bizflow prefix applies on the wizard form or when the caller passed processType
        // BizFlow; every other case gets the audit prefix.
        if ("wf_modelwizardbaseinfo".equals(this.getView().getFormShowParameter().getFormId()) || isBizFlow) {
            prefix = "Proc_" + billNumber + "_bizflow_";
        } else {
            prefix = "Proc_" + billNumber + "_audit_";
        }
        String newNumber = prefix + autoKeyNumber;

        while (exists(newNumber)) {
            newNumber = prefix + (++autoKeyNumber);
        }

        return newNumber;
    }

    // 判断关键字是否已存在
    private boolean exists(String number) {
        QFilter[] filters = {
                new QFilter("key", "=", number)
        };

        // Checks wf_model for an exact key match, so each loop iteration in createAutoKey costs
        // one query.
        return QueryServiceHelper.exists("wf_model", filters);
    }

    /**
     * 显示单据或表单
     *
     * @param pageNo   页面id
     * @param callback 绑定回调id
     */
    void showSelectorForm(String pageNo, String callback) {
        FormShowParameter parameter = new FormShowParameter();
        if ("wf_formoperation".equals(pageNo)) {
            Map<String, Object> formKeyMap = new HashMap<>();
            formKeyMap.put("formKey", getPageCache().get(ENTRABILL));

            Map<String, Object> customParams = new HashMap<>();
            customParams.put("nodeProperties", formKeyMap);
            parameter.setCustomParam("context", customParams);
        } else {
            parameter.setShowTitle(false);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(pageNo);
        parameter.setCloseCallBack(new CloseCallBack(this, callback));
        this.getView().showForm(parameter);
    }

    /**
     * Returns the primary key of the bill's business application, not its name, or null when the
     * bill has no application.
     */
    private Object getAppName(String billId) {
        DynamicObject dynamicObject = BizAppServiceHelp.getBizAppByFormID(billId);
        if (dynamicObject != null) {
            return dynamicObject.getPkValue();
        }
        return null;
    }

    /**
     * 打开流程设计器
     *
     * @param id 模型id
     */
    protected void openDesignWindow(Long id) {
        // The data-changed flag is cleared after opening the audit designer so the wizard's edits
        // no longer count as unsaved changes.
        DesignerModelUtil.openAuditFlowDesigner(id, this.getView());
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        String fieldKey = evt.getProperty().getName();
        if(ORGUNITID.equals(fieldKey)) {

            String billNumber = getPageCache().get(ENTRABILL);
            if(WfUtils.isEmpty(billNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择单据，再选择所属组织!", "WorkflowModelWizardBaseInfoPlugin_18", "bos-wf-formplugin"), 3000);
                evt.setCancel(true);

            }else {
                MainEntityType dt = EntityMetadataCache.getDataEntityType(billNumber);
                String mainOrgPropName = dt.getMainOrg();
                if(WfUtils.isNotEmpty(mainOrgPropName)) {
                    MainOrgProp orgProp = (MainOrgProp)dt.getProperty(mainOrgPropName);
                    evt.getFormShowParameter().setCustomParam("orgFuncId", orgProp.getOrgFunc());
                }
            }
        }
    }
}
