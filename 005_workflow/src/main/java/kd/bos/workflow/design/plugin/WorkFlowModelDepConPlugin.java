/*
 * Backs the dialog that publishes one workflow model, with options filled from the "message"
 * custom parameter. On creation it takes a "publish" mutex lock on the process number and keeps
 * that number in the page cache, so beforeClosed can release the lock. The OK click copies the
 * field values into a property map keyed by the model id. It then validates the model's graph_json
 * resource and either publishes it or returns the validation results to the parent view. If
 * validation itself throws, a page-cache flag is set and publishing is skipped.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventStartItem;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.management.batchsetting.MutexResult;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * Must be registered on the OK and cancel buttons in initialize, or click never receives their
 * events.
 */
public class WorkFlowModelDepConPlugin extends AbstractWorkflowPlugin implements ClickListener {

    protected static Log logger = LogFactory.getLog(WorkFlowModelDepConPlugin.class);

    //form
    protected static final String BUTTON_CANCEL = "btncancel";
    protected static final String BUTTON_OK = "btnok";
    //parameter
    protected static final String ID = "id";
    protected static final String NAME = "name";
    protected static final String NUMBER = "number";
    protected static final String VERSION = "version";

    /**
     * Keys of the dialog's option fields; publishModel reads them from the data model, and several
     * are hidden or disabled during initialization.
     */
    protected static final String CHECKBOX_DISABLE = "checkboxdisable";
    protected static final String CHECKBOX_UPGRADESTARTCON = "upgradstartcon";
    protected static final String CHECKBOX_OTHERPROCESSDISABLED = "otherprocessdisabled";
    protected static final String VERSION_DESCRIPTION  = "versiondesc";

    protected static final String PUBLISH_SUB_PROCESS = "pubsubproc";
    protected static final String PUBLISH_SUB_PROCESS_RADIO = "pubsubprocradio";
    protected static final String IGNORE_VALIDATE_INFO = "ignorevalidateinfo";

    protected static final String SYNCHRONIZE_SCHEME = "syncscheme";
    protected static final String SYNCHRONIZE_RESOURCEWORDS = "syncreswords";

    /**
     * Keys of the per-model deployment property map that is handed to RepositoryService.publish.
     */
    public static final String DISABLE_PREVIOUS_KEY ="disablePrevious";
    public static final String VERSION_DESCRIPTION_KEY  = "versionDescription";
    public static final String PUBLISH_SUBPROCESS_KEY  = "publishSubProcess";
    public static final String UPGRADE_STARTCONDITION_KEY  = "upgradeStartCondition";
    public static final String DISABLE_OTHERPROCESS_KEY  = "disableOtherProcess";
    public static final String IGNORE_VALIDATE_INFO_KEY = "ignoreValidateInfo";

    public static final String PUBLISHTIPS = "publishtips";

    /**
     * The selected custom-scheme item is sent under this key, so the combo's item values are what
     * the publish service receives as a process definition reference.
     */
    public static final String SYNCHRONIZE_SCHEME_KEY = "processDefinitionId";
    public static final String SYNCHRONIZE_RESOURCEWORDS_KEY = "synchronizeResourceWords";

    public static final String  PROCESSNUMBER = "processNumber";
    public static final String  PROCESSVERSION = "processVersion";

    /**
     * Page-cache flag that validateModel sets when validation throws; publish skips publishing
     * while it is present.
     */
    public static final String KEY_HASEXCEPTION = "hasException";
    /**
     * Page-cache key for the locked process number; it has the same string as PROCESSNUMBER but
     * lives in a different map.
     */
    public static final String KEY_PROCESSNUMBER = "processNumber";


    /**
     * Runs before any click, so both buttons route to click on this plugin.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 获取控件
        Button btnok = this.getView().getControl(BUTTON_OK);
        // 添加事件
        btnok.addClickListener(this);
        // 获取控件
        Button btncancel = this.getView().getControl(BUTTON_CANCEL);
        // 添加事件
        btncancel.addClickListener(this);
    }

    public void click(EventObject evt) {

        // The key is lower-cased so that control keys in any letter case still match the lowercase
        // constants.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();

        switch (key) {
            case BUTTON_OK:
                this.publishModel();
                break;
            case BUTTON_CANCEL:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the model data passed by the opener, takes the publish lock and fills the page; with
     * no "message" parameter, no lock is taken.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取参数
        Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("message");
        if (null != map) {
            //记录number进行锁判断
            String number = (String) map.get(NUMBER);
            // If another user holds the lock, OK and the option fields are disabled and the method
            // returns early. The number is then never cached, so beforeClosed cannot release a
            // lock this dialog does not own, and initPage is skipped.
            MutexResult result = BpmnModelUtil.requirePublishOrImportProcessMutexLock("publish", number);
            if (!result.isSuccess()) {
                this.getView().setEnable(Boolean.FALSE, new String[]{BUTTON_OK, CHECKBOX_OTHERPROCESSDISABLED, CHECKBOX_UPGRADESTARTCON, IGNORE_VALIDATE_INFO, SYNCHRONIZE_SCHEME,SYNCHRONIZE_RESOURCEWORDS});
                // The holder's user name fills the placeholder; the tip shows for 3000 ms.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在发布或导入流程，请稍后再试，或联系系统管理员。", "WorkFlowModelDepConPlugin_5", "bos-wf-formplugin", new Object[0]), result.getUserName()), 3000);
                return;
            }
            // Cached only after the lock succeeds; beforeClosed uses this entry to release it.
            this.getPageCache().put(KEY_PROCESSNUMBER, number);
        }
        this.initPage(map);
    }


    /**
     * Does nothing for a null or empty map, which leaves every field at its default.
     */
    private void initPage(Map<String, Object> map) {

        IDataModel model = this.getModel();
        if (null != map && map.size() > 0) {

            model.setValue(ID, map.get(ID));
            //传入的name可能是多语
            Object showName = map.get(NAME);
            // A multilingual name arrives as a map keyed by language string, and the entry for the
            // current request's language is shown; a missing entry yields null.
            if(showName instanceof Map){
                String lang = RequestContext.get().getLang().toString();
                showName=((Map)showName).get(lang);
            }
            model.setValue(NAME, showName);
            String number = (String) map.get(NUMBER);
            model.setValue(NUMBER, number);
            String version = (String) map.get(VERSION);
            // An empty version means the model was never deployed. The next version is derived
            // from the empty value, and disabling the previous version is forced off and locked,
            // because there is none.
            if (WfUtils.isEmpty(version)) {
                version = VersionUtils.getNextVersion(version);
                //初次部署禁用停用上一版本checkbox选项
                model.setValue(CHECKBOX_DISABLE, Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, new String[]{CHECKBOX_DISABLE});
            }

            //查询主流程已部署的子流程
            Map<String, List<Long>> idMap = getRepositoryService().getSubProcIdsClassifiedByDeployState(Long.valueOf(map.get(ID).toString()));
            List<Long> deployedIds = idMap.get("deployed");
            if (!deployedIds.isEmpty()) {
                //如果有子流程则可选是否级联发布
                this.getView().setVisible(Boolean.TRUE, new String[]{PUBLISH_SUB_PROCESS});
            }

            model.setValue(VERSION, version);
            //版本号为0001时隐藏checkbox选项
            if (WfUtils.isNotEmpty(version) && "0001".equals(version)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{PUBLISHTIPS, SYNCHRONIZE_RESOURCEWORDS});
                this.getView().setEnable(Boolean.FALSE, new String[]{CHECKBOX_UPGRADESTARTCON});
            } else {
                //初始化自定义流程标签下拉框
                initSyncScheme(number);
                //初始化资源词条数据
                initSyncResWords(number);
            }
            //初始化显示文案和启动条件
            initOtherProcessDisabled();
        }
    }

    /**
     * The scheme combo is made visible only when some earlier version of this process number
     * carries a custom scheme; otherwise it keeps its form default.
     */
    private void initSyncScheme(String number) {
        //查找本流程历史版本中打了自定义标签的本流程
        List<ComboItem> items = DynamicSchemeUtil.getPreviousProcessItemsWithCustomScheme(number);
        if (!items.isEmpty()) {
            //显示并给下拉框设置值
            this.getView().setVisible(Boolean.TRUE, new String[]{SYNCHRONIZE_SCHEME});
            ComboEdit syncScheme = this.getView().getControl(SYNCHRONIZE_SCHEME);
            syncScheme.setComboItems(items);
        }
    }

    /**
     * Hides the resource-word combo when no earlier version has resource words; otherwise it lists
     * them and preselects the first item's value.
     */
    private void initSyncResWords(String number) {
        List<ComboItem> versions = DesignerModelUtil.getProcdefPreviousVersionItemsWithResourceWords(number);
        if (versions == null || versions.isEmpty()) {
            getView().setVisible(Boolean.FALSE, new String[]{SYNCHRONIZE_RESOURCEWORDS});
        } else {
            ComboEdit syncResWords = this.getView().getControl(SYNCHRONIZE_RESOURCEWORDS);
            syncResWords.setComboItems(versions);
            if (versions.get(0) != null) {
                getView().getModel().setValue(SYNCHRONIZE_RESOURCEWORDS, versions.get(0).getValue());
            }
        }
    }

    /**
     * Loads the BPMN model by the id that initPage stored, puts the bill name into the "disable
     * other processes" caption, and hides options that do not apply.
     */
    private void initOtherProcessDisabled() {
        String modelId = (String) getModel().getValue(ID);
        BpmnModel bpmnModel = PluginUtil.getBpmnModelByModelId(Long.valueOf(modelId), getRepositoryService());
        String name = bpmnModel.getMainProcess().getEntraBillName();
        String fullName = String.format(ResManager.loadKDString("禁用[%s]其他无启动条件的流程", "WorkFlowModelDepConPlugin_1", "bos-wf-formplugin", new Object[0]), name);
        FieldEdit fieldEdit = (FieldEdit)this.getControl(CHECKBOX_OTHERPROCESSDISABLED);
        fieldEdit.setCaption(new LocaleString(fullName));
        boolean hasCondition = false;
        ConditionalRuleEntity startUpCondition = bpmnModel.getMainProcess().getStartupcondrule();

        // For a business flow, conditions come from its start items, and both condition-related
        // checkboxes are always hidden.
        if(BizFlowUtil.isBizFlow(bpmnModel)){
            hasCondition = hasBizFlowCondition(bpmnModel.getMainProcess());
            //业务流程的条件生效状态显示不适用
            this.getView().setVisible(Boolean.FALSE, new String[]{CHECKBOX_UPGRADESTARTCON,CHECKBOX_OTHERPROCESSDISABLED});
        }else {
            hasCondition = startUpCondition != null;
        }

        // When a start condition exists, the other-process option is forced to 0 and hidden, so
        // publishModel sends 0 under DISABLE_OTHERPROCESS_KEY.
        if(hasCondition){
            //当前流程有启动条件时，不禁用其它流程并隐藏相关选项
            getModel().setValue(CHECKBOX_OTHERPROCESSDISABLED, Integer.valueOf(0));
            this.getView().setVisible(Boolean.FALSE, new String[]{CHECKBOX_OTHERPROCESSDISABLED,CHECKBOX_UPGRADESTARTCON});
        }

    }


    /**
     * Returns true at the first plain or event start item that has a non-null condition, and false
     * when neither list has one.
     */
    private boolean hasBizFlowCondition(kd.bos.workflow.bpmn.model.Process process) {
        List<StartItem> startItems = process.getStartItems();
        for(StartItem item : startItems){
            if(item.getCondition() != null){
                return true;
            }
        }

        List<EventStartItem> evtStartItems = process.getEvtStartItems();
        for(EventStartItem item : evtStartItems){
            if(item.getCondition() != null){
                return true;
            }
        }

        return false;
    }


    /**
     * Builds the property map from the current field values, keyed by the model id string, and
     * publishes that single model.
     */
    protected void publishModel() {
        IDataModel dataModel = this.getModel();
        String id = (String) dataModel.getValue(ID);

        Map<String, Map<String, Object>> deploymentProperties = new HashMap<>();
        Map<String, Object> deploymentProperty = new HashMap<>();

        deploymentProperty.put(VERSION_DESCRIPTION_KEY, dataModel.getValue(VERSION_DESCRIPTION));
        deploymentProperty.put(DISABLE_PREVIOUS_KEY, dataModel.getValue(CHECKBOX_DISABLE));
        deploymentProperty.put(PUBLISH_SUBPROCESS_KEY, dataModel.getValue(PUBLISH_SUB_PROCESS_RADIO));
        deploymentProperty.put(UPGRADE_STARTCONDITION_KEY, dataModel.getValue(CHECKBOX_UPGRADESTARTCON));
        deploymentProperty.put(DISABLE_OTHERPROCESS_KEY, dataModel.getValue(CHECKBOX_OTHERPROCESSDISABLED));
        deploymentProperty.put(IGNORE_VALIDATE_INFO_KEY, dataModel.getValue(IGNORE_VALIDATE_INFO));
        deploymentProperty.put(SYNCHRONIZE_SCHEME_KEY, dataModel.getValue(SYNCHRONIZE_SCHEME));
        deploymentProperty.put(SYNCHRONIZE_RESOURCEWORDS_KEY, dataModel.getValue(SYNCHRONIZE_RESOURCEWORDS));

        deploymentProperty.put(PROCESSNUMBER, dataModel.getValue(NUMBER));
        deploymentProperty.put(PROCESSVERSION, dataModel.getValue(VERSION));

        // The key is the id string from the model. publish looks it up with String.valueOf of the
        // parsed Long, so "123" is stored and then found again as "123".
        deploymentProperties.put(id, deploymentProperty);

        this.publish(new Long[]{Long.valueOf(id)}, deploymentProperties);
    }

    /**
     * Sets status "E+" when validation errors include a business-flow entity error, "E" for other
     * errors or for unignored non-error findings, and "S" after a successful publish. Any
     * exception keeps the dialog open and shows a notification.
     */
    protected void publish(Long[] ids,Map<String, Map<String, Object>> deploymentProperties){

        Map<String, Object> returnData = new HashMap<>();
        String error = "";
        String failedMsg = ResManager.loadKDString("发布失败。", "WorkFlowModelDepConPlugin_3", "bos-wf-formplugin", new Object[0]);
        try {
            RepositoryService wfService = this.getRepositoryService();
            Long id = ids[0];

            Map<String, Object> deploymentProperty = deploymentProperties.get(String.valueOf(id));

            // Cast to a primitive boolean, so the ignore-validation field must hold a Boolean
            // value.
            boolean ignoreFlag = (boolean) deploymentProperty.get(IGNORE_VALIDATE_INFO_KEY);

            List<ValidationError> validateInfos = this.validateModel(id, wfService);

            if (null != validateInfos && !validateInfos.isEmpty()) {

                // Errors always block publishing; findings without errors block it only when the
                // ignore flag is off.
                if (ValidatorUtil.hasErrorInfo(validateInfos)) {
                    String status = hasBizFlowEntityValidError(validateInfos) ? "E+" : "E";
                    returnData.put("status", status);
                    returnData.put("validateResults", SerializationUtils.toJsonString(validateInfos));
                } else {
                    if (ignoreFlag) {
                        this.publish(ids,deploymentProperties,returnData,wfService);
                    } else {
                        returnData.put("validateResults", SerializationUtils.toJsonString(validateInfos));
                        returnData.put("status", "E");
                    }
                }
            } else {
                // An empty result can also come from validateModel failing, which returns an empty
                // list. The flag tells that case apart: nothing is published, and an empty
                // returnData is still sent back.
                String eflag = this.getPageCache().get(KEY_HASEXCEPTION);
                if (null == eflag) {
                    this.publish(ids,deploymentProperties,returnData,wfService);
                }
            }

            // Reached on every path that throws no exception, so the parent always gets
            // returnData, even when it only holds validation results.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }catch (KDBizException e){
            this.getView().showErrorNotification(e.getMessage());
            logger.error(WfUtils.getExceptionStacktrace(e));
        } catch (WFEngineException e) {
            //检查获取license是否成功
            error = WfUtils.getExceptionStacktrace(e);
            logger.error(error);
            // License check failures show only their message; other engine errors show the full
            // stack trace under the generic failure text.
            if (WFErrorCode.licenseVerifyException().equals(e.getErrorCode()) || WFErrorCode.licenseExceedLimitException().equals(e.getErrorCode())) {
                this.getView().showErrorNotification(e.getMessage());
            } else {
                this.getView().showErrMessage(error, failedMsg);
            }
        } catch (KDException e) {
            //流程级联发布错误提示
            error = WfUtils.getExceptionStacktrace(e);
            logger.error(error);
            // A cascade sub-process publish failure is matched by comparing error codes as
            // strings, and only its message is shown.
            if (WFErrorCode.publishSubProcessError().toString().equals(e.getErrorCode().toString())) {
                this.getView().showErrorNotification(e.getMessage());
            } else {
                this.getView().showErrMessage(error, failedMsg);
            }
        } catch (Exception e) {
            error = WfUtils.getExceptionStacktrace(e);
            logger.error(error);
            this.getView().showErrMessage(error, failedMsg);
        }
    }

    /**
     * Publishes through the service, then copies the deployment id, the first model id, and the
     * process number and version into returnData for the parent.
     */
    private void publish(Long[] ids,Map<String, Map<String, Object>> deploymentProperties,Map<String, Object> returnData , RepositoryService wfService) {

        Long deploymentId = wfService.publish(ids, deploymentProperties);
        returnData.put("status", "S");
        returnData.put("deploymentId", deploymentId);
        returnData.put("modelId", ids[0]);
        Map<String, Object> deploymentProperty = deploymentProperties.get(String.valueOf(ids[0]));
        returnData.put(PROCESSNUMBER, deploymentProperty.get(PROCESSNUMBER));
        returnData.put(PROCESSVERSION, deploymentProperty.get(PROCESSVERSION));
    }



    /**
     * Parses the stored graph_json resource into a BpmnModel and validates it. Any failure is
     * shown to the user, sets KEY_HASEXCEPTION and yields an empty list.
     */
    private List<ValidationError> validateModel(Long id,RepositoryService wfService) {
        List<ValidationError> validateInfos = new ArrayList<>();
        try {
            ResourceEntity resourceEntity = wfService.getResourceByModelIdAndType(id, "graph_json");
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(resourceEntity.getData());
            validateInfos  = wfService.validateProcesses(bpmnModel, null);

        } catch (Exception e) {
            logger.error(String.format("校验出错！ %s %s", e.getMessage(), e.getStackTrace()));
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("校验出错！", "WorkFlowModelDepConPlugin_4", "bos-wf-formplugin", new Object[0]));
            this.getPageCache().put(KEY_HASEXCEPTION, "E");
        }

        return validateInfos;
    }

    /**
     * Releases the publish lock only when this dialog acquired it. The cache entry is then
     * removed, so a second close does not release the lock again.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String processNumber = this.getPageCache().get(KEY_PROCESSNUMBER);
        if (WfUtils.isNotEmpty(processNumber)) {
            BpmnModelUtil.releasePublishOrImportProcessMutexLock("publish", processNumber);
            this.getPageCache().remove(KEY_PROCESSNUMBER);
        }
    }

    /**
     * Returns true at the first validation entry flagged as a business-flow entity error, and
     * false for an empty list.
     */
    private boolean hasBizFlowEntityValidError(List<ValidationError> validateInfos) {

        for(ValidationError e : validateInfos){
            if(e.isBizFlowEntityValidError()){
                return true;
            }
        }

        return false;
    }

}
