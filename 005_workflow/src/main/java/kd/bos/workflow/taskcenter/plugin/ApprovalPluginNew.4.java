package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mservice.form.FormService;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.management.plugin.WFBillSummaryUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.NextUserTaskNode;

/**
 * Workflow approval plugin base: builds submit variables, runs the bill validate and save
 * operations set on the audit node, and turns exceptions into view notifications. Also handles the
 * sign callback.
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

    // set info for custom event
    private void setVariablesForCustomEvent(Map<String, Object> variables, BeforeSubmitCustomEventArgs args) {
        // Without event args nothing is added and the variables stay as they are.
        if (null == args) {
            return;
        }

        // for dynamic node info
        Map<String, Object> dynNodeInfo = args.getDynNodeInfo();
        // The map is filtered before the emptiness check, so a map that only held filtered-out
        // entries adds nothing.
        WfUtils.mapFilter(dynNodeInfo);
        if (WfUtils.isNotEmptyForMap(dynNodeInfo)) {
            // Node info goes in as a single JSON string under "dynNodeInfo", while custom
            // variables are merged key by key and can overwrite entries already in the map.
            variables.put("dynNodeInfo", SerializationUtils.toJsonString(dynNodeInfo));
        }

        // for custom variables
        Map<String, Object> customVariables = args.getCustomVariables();
        WfUtils.mapFilter(customVariables);
        if (WfUtils.isNotEmptyForMap(customVariables)) {
            variables.putAll(customVariables);
        }
    }

    // get terminal way, pc_xxx / mobile_xxx, can be called by other plugins
    public String getTerminalWay() {
        // The terminal is picked from the concrete subclass. Any subclass not listed here gets
        // null.
        if (this instanceof ApprovalPageAuditCommentPlugin || this instanceof ApprovalPagePluginNew
                || this instanceof ApprovalPageRejectPlugin) {
            return this.getTerminalWay("pc");
        } else if (this instanceof ApprovalBillMobPlugin || this instanceof ApprovalOpinionDetailMobPlugin
                || this instanceof ApprovalPageMobilePluginNew || this instanceof ApprovalPageMobPlugin
                || this instanceof ApprovalProgressPageMobilePluginNew || this instanceof FeedbackMobilePlugin) {
            return this.getTerminalWay("mobile");
        }
        return null;
    }

    /**
     * Appends the app type from the "apptype" custom param. For example "mobile" with app type X
     * gives "mobile_X". Mobile without an app type always gets "_other", but "pc" without one
     * stays "pc". Any other terminal value is returned unchanged.
     */
    public String getTerminalWay(String terminal) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if ("mobile".equals(terminal)) {
            if (WfUtils.isNotEmptyForMap(customParams)) {
                Object appType = ApprovalPluginUtil.getApptype(customParams.get("apptype"));
                if (WfUtils.isNotEmptyString(appType)) {
                    terminal = terminal.concat(String.format("_%s", appType));
                } else {
                    terminal = terminal.concat("_other");
                }
            } else {
                terminal = terminal.concat("_other");
            }
        } else if ("pc".equals(terminal) && WfUtils.isNotEmptyForMap(customParams)) {
            Object appType = ApprovalPluginUtil.getApptype(customParams.get("apptype"));
            if (WfUtils.isNotEmptyString(appType)) {
                terminal = terminal.concat(String.format("_%s", appType));
            }
        }
        return terminal;
    }

    private BeforeSubmitCustomEventArgs fireCustomEvent(Map<String, Object> variables) {

        // for dynamic nodes info
        List<NextUserTaskNode> nextUserTaskNodes = new ArrayList<>();
        if (WfUtils.isNotEmptyForMap(variables)) {
            // The key is the audit number plus "pcMode". A missing auditNumber gives the key
            // "nullpcMode", so nothing is found.
            String nextNodeInfo = this.getPageCache().get(variables.get("auditNumber") + "pcMode");
            if (WfUtils.isNotEmpty(nextNodeInfo)) {
                Map nextNodeInfoMap = (Map) SerializationUtils.fromJsonString(nextNodeInfo, Map.class);
                if (WfUtils.isNotEmptyForMap(nextNodeInfoMap)) {
                    Object dataItemsObj = nextNodeInfoMap.get("dataItems");
                    if (dataItemsObj instanceof List) {
                        NextUserTaskNode userTaskNode = null;
                        List dataItems = (List) dataItemsObj;
                        Map itemMap = null;
                        // Items that are not maps are skipped.
                        for (Object item : dataItems) {
                            if (item instanceof Map) {

                                itemMap = (Map) item;
                                if (null != itemMap) {

                                    userTaskNode = new NextUserTaskNode();
                                    userTaskNode.setNodeValue((String) itemMap.get("nextNodeValue"));
                                    userTaskNode.setNodeText((String) itemMap.get("nextNodeText"));
                                    userTaskNode.setNodeType((String) itemMap.get("nextNodeType"));
                                    userTaskNode.setPersonValue((String) itemMap.get("nextDealPersonValueSb"));
                                    userTaskNode.setPersonName((String) itemMap.get("nextDealPersonText"));
                                    userTaskNode.setPersonAvatar((String) itemMap.get("avatar"));
                                    // These casts throw ClassCastException if the cached JSON
                                    // holds a non-string value, or a non-boolean value for
                                    // isEndEvent.
                                    userTaskNode.setEndEvent((Boolean) itemMap.get("isEndEvent"));

                                    nextUserTaskNodes.add(userTaskNode);
                                }
                            }
                        }
                    }
                }
            }
        }

        String pagecacheKeyForSubmit = "pagecacheKeyForSubmit";
        // The same cache key is passed for both key arguments.
        BeforeSubmitCustomEventArgs args = new BeforeSubmitCustomEventArgs(this.getView(), pagecacheKeyForSubmit,
                pagecacheKeyForSubmit, null, nextUserTaskNodes, this.getPageCache().get("bizIdentifyKey"), variables);

        // Other plugins on the view can change the args during this event. The caller reads the
        // changed args from the return value.
        FormViewPluginProxy proxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);

        return args;
    }

    /**
     * Returns false when submit must stop. An "error" entry wins over "confirmTips". Confirm tips
     * are shown only when asked, and the answer comes back through the "isSubmitWhenNoNextPerson"
     * callback, not here.
     */
    private boolean validateSubmitInfo(Map<String, Object> variables, boolean isShowConfirmTips) {
        boolean canSubmit = true;

        if (null != variables) {
            // error tips
            Object errorInfo = variables.get("error");
            if (null != errorInfo) {
                // The tip stays up for 5000 ms.
                this.getView().showTipNotification((String) errorInfo, 5000);
                canSubmit = false;
            } else if (isShowConfirmTips) {
                // confirm tips
                Object confirmTips = variables.get("confirmTips");
                if (null != confirmTips) {
                    this.getView().showConfirm(confirmTips.toString(), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("isSubmitWhenNoNextPerson"));
                    canSubmit = false;
                }
            }
        }

        return canSubmit;
    }

    // deal with exception for initial
    protected void dealWithExceptionForInitial(Exception e) {
        String otherInfo =
                ResManager.loadKDString(" 页面初始化失败。", "ApprovalPluginNew_16", "bos-wf-formplugin", new Object[0]);
        dealWithException(e, otherInfo);
    }

    // deal with exception
    protected void dealWithException(Exception e, String otherInfo) {

        // Every exception is logged with its stack trace before the user sees a message.
        logger.info(WfUtils.getExceptionStacktrace(e));

        // Branches are tested in order and the first match wins. A more specific exception type
        // has to stay above a broader one.
        if (e instanceof WFObjectNotFoundException) {
            String approvalPluginNew_2 = ResManager.loadKDString("该任务已被处理，不能够再次提交。%s",
                    "ApprovalPluginNew_2", "bos-wf-formplugin", new Object[0]);
            // The loaded text has one %s, which is filled with otherInfo, or with an empty string
            // when there is none.
            String format = String.format(approvalPluginNew_2,
                    WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");

            this.getView().showErrorNotification(format);
        } else if (e instanceof WFBizOperationException) {

            // 业务操作异常
            String tips =
                    e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");

            Object[] args = ((WFBizOperationException) e).getArgs();
            boolean isRedError = false;
            // The error level is expected at args[1]. Only FatalError gives a red error. Any other
            // level, or args that are too short, gives a tip.
            if (null != args && args.length > 1 && args[1] instanceof ErrorLevel) {
                isRedError = (ErrorLevel.FatalError == (ErrorLevel) args[1]);
            }
            if (isRedError) {
                this.getView().showErrorNotification(tips);
            } else {
                this.getView().showTipNotification(tips);
            }
        } else if (e instanceof WFBizException || e instanceof WFEngineException || e instanceof KDBizException) {
            this.getView().showErrorNotification(e.getMessage() + (WfUtils.isNotEmpty(otherInfo)?otherInfo:""));
        } else {
            // 流程未考虑到的异常
            this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[0]));
        }
    }

    // validate bill info by the validate operation of the bill setting
    private boolean validateBillInfo(String taskId, Map<String, String> variable, FlowElement flow) {
        // Returns true when nothing needs validating. It can also return early with the result of
        // an external interface or runtime operation.
        Boolean isSaveBillSuccess = true;
        String realFormkey = this.getPageCache().get("realFormKey");
        String auditType = variable.get("auditType");
        String validateOp = null;

        try {
            // check task status
            String suspensionState = this.getPageCache().get("SUSPENSIONSTATE");
            String activeState = this.getPageCache().get("ACTIVESTATE");
            String billno = this.getPageCache().get("BILLNO");
            // The task status check runs before any bill operation, so a task in the wrong state
            // never reaches validation.
            TaskHelper.validateTaskStatus(billno, suspensionState, activeState);

            // The exact type name is compared, so subclasses of AuditTask or YunzhijiaTask skip
            // validation.
            if (flow != null && ((flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName()))
                    || (flow.getClass().getTypeName().equalsIgnoreCase(YunzhijiaTask.class.getTypeName())))) {

                BillSetting billSetting = ((AuditTask)flow).getBillSetting();
                if (billSetting != null) {
                    validateOp = TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(billSetting, auditType);
                    if (WfUtils.isNotEmpty(validateOp)) {
                        String entityNumber = this.getPageCache().get("entitynumber");
                        String businessKey = this.getPageCache().get("businesskey");

                        // mutil convert bill type
                        if (WfUtils.isNotEmpty(realFormkey) && !realFormkey.contains("billSummary")
                                && !realFormkey.endsWith("$")) {

                            isSaveBillSuccess = invokeValidate(entityNumber, businessKey,
                                    this.getPageCache().get("billPageId"), validateOp, variable);

                        } else {
                            // billSummary convert bill type
                            if (WfUtils.isNotEmpty(realFormkey) && realFormkey.endsWith("$")) {
                                isSaveBillSuccess = invoteBillOperateForBillSummary(validateOp, realFormkey, false,
                                        taskId, variable);
                            } else {
                                if (ExternalInterfaceUtil.isValidValue(validateOp)) {

                                    // try to get bill data
                                    DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);

                                    return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
                                }

                                // This writes into the caller's variable map, and that map is
                                // passed on to later operations.
                                variable.put("ignoreIdempotent", String.valueOf(true));
                                OperationResult ret = this.getRuntimeService().invokeBusinessOperation(Long.valueOf(taskId),
                                        validateOp, variable);
                                if (!ret.isSuccess()) {
                                    this.getView().showOperationResult(ret);
                                }

                                return ret.isSuccess();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are rethrown unchanged so the caller's handler decides how to show them.
            throw e;
        }
        return isSaveBillSuccess;
    }

    // invoke validate
    private boolean invokeValidate(String entityNumber, String businessKey, String billPageId, String extItfValue,
                                   Map<String, String> variable) {
        // An external interface value validates the stored bill data, not the page. Any other
        // value runs as an operation on the bill page.
        if (ExternalInterfaceUtil.isValidValue(extItfValue)) {

            // try to get bill data
            DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
            return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, extItfValue);
        }

        return doBillOperation(billPageId, extItfValue, variable);
    }

    // save bill info by the save operation of the bill setting
    private boolean saveBillInfo(Map<String, String> variable, FlowElement flow) {
        // Returns true when no save is configured, when no field was modified, or when a
        // "billSummary" key lacks the "$" suffix.
        Boolean isSaveBillSuccess = true;
        String realFormkey = this.getPageCache().get("realFormKey");

        try {
            if (flow != null && WfUtils.isNotEmpty(realFormkey)) {
                BillSetting billSetting = ((AuditTask) flow).getBillSetting();
                if (billSetting != null && billSetting.isFieldModified() &&
                        WfUtils.isNotEmpty(billSetting.getOperationWhenSave())) {

                    // mulVersion
                    if (!realFormkey.contains("billSummary") && !realFormkey.endsWith("$")) {
                        String operation = ((AuditTask) flow).getBillSetting().getOperationWhenSave();
                        isSaveBillSuccess = doBillOperation(this.getPageCache().get("billPageId"), operation, variable);

                        // for saveBill
                        if (isSaveBillSuccess) {
                            String nodeId = variable.get("nodeId");
                            String entitynumber = variable.get("entitynumber");
                            String CURNODE = variable.get("CURNODE");
                            String businesskey = variable.get("businesskey");
                            String taskid = variable.get("taskid");
                            // The log only runs after a successful save. It records node, bill and
                            // task ids along with the operation.
                            String result = "CURNODE:" + CURNODE + ",businesskey:" + businesskey + ",nodeId: " + nodeId
                                    + ",entitynumber:" + entitynumber + ",taskid:" + taskid + ",operation：" + operation;
                            WfUtils.addLog(realFormkey, "Workflow document modification", result);
                        }
                    } else {
                        // billSummary saveBill
                        if (realFormkey.endsWith("$")) {
                            String operation = ((AuditTask) flow).getBillSetting().getOperationWhenSave();
                            isSaveBillSuccess = invoteBillOperateForBillSummary(operation, realFormkey, true,
                                    variable.get("taskid"), variable);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return isSaveBillSuccess;
    }

    // bill operation for billSummary
    private Boolean invoteBillOperateForBillSummary(String operation, String realFormkey, boolean isSaveBill,
                                                    String taskId, Map<String, String> variable) {
        // Drops the trailing "$" marker. For example "abc$" gives "abc".
        String billSummaryNumber = realFormkey.substring(0, realFormkey.length() - 1);
        String businesskey = this.getPageCache().get("businesskey");

        QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
        DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg",
                "defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,"

                        + "entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,"
                        + "entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize",
                new QFilter[] { qfilter });

        // The operation runs against the parent bill type, not the summary config.
        String entityNumber = mobileConfig.getString("billtype_id"); // parent bill type
        boolean setEditable = WFBillSummaryUtil.editable(mobileConfig);
        // With no editable fields there is nothing to save. Validation still runs, using stored
        // data.
        if (!setEditable && isSaveBill) {
            return true;
        }
        if (!setEditable && !isSaveBill) {
            if (ExternalInterfaceUtil.isValidValue(operation)) {
                // try to get bill data
                DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
                return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, operation);
            } else {
                variable.put("ignoreIdempotent", String.valueOf(true));
                OperationResult ret = this.getRuntimeService().invokeBusinessOperation(Long.valueOf(taskId),
                        operation, variable);
                if (!ret.isSuccess()) {
                    // Failures throw instead of returning false, so callers only ever get true
                    // back from this method.
                    throw new KDBizException(ret.getMessage());
                }
                return true;
            }
        }
        // get bill data
        String dynamicObjectInfo = (String) this.getView().getFormShowParameter().getCustomParam("dynamicObjectInfo");
        // With no edited data passed in, validation is skipped and true is returned.
        if (!WfUtils.isNotEmpty(dynamicObjectInfo)) {
            return true;
        }

        DynamicObject editBillInfo =
                DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, entityNumber);
        DynamicObject billInfo =
                ApprovalPluginUtil.initBillInfo(businesskey, entityNumber, editBillInfo, mobileConfig);
        // validate
        if (ExternalInterfaceUtil.isValidValue(operation)) {
            return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, operation);
        } else {
            // These options turn on ishasright, turn off strict mode, and turn off standard CA
            // signing and verification for this operation.
            OperateOption options = OperateOption.create();
            options.setVariableValue("ishasright", String.valueOf(true));
            options.setVariableValue("isStrict", String.valueOf(false));
            options.setVariableValue("cancle_standard_caSign", String.valueOf(true));
            options.setVariableValue("cancle_standard_caVerify", String.valueOf(true));
            // invoke operation
            OperationResult ret = OperationServiceHelper.executeOperate(operation, entityNumber,
                    new DynamicObject[] { billInfo }, options);

            if (!ret.isSuccess()) {
                throw new KDBizException(ret.getMessage());
            }
        }
        return true;
    }

    /**
     * For an editable bill summary, this copies the editable fields from the summary page into the
     * stored bill. The result is written to customParam as JSON. Non-summary keys leave
     * customParam untouched.
     */
    protected void initBillSummaryBillInfo(Map<String, Object> customParam) {
        String realFormKey = this.getPageCache().get("realFormKey");
        if (WfUtils.isNotEmpty(realFormKey) && realFormKey.endsWith("$")) {
            String billSummaryNumber = realFormKey.substring(0, realFormKey.length() - 1);
            String businesskey = this.getPageCache().get("businesskey");

            QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
            DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg",
                    "defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,"
                            + "entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize",
                    new QFilter[] {qfilter});
            boolean setEditable = WFBillSummaryUtil.editable(mobileConfig);
            if (!setEditable) {
                return;
            }
            String billType = mobileConfig.getString("billtype_id");
            DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, billType);
            String pageId = this.getPageCache().get("pageid");
            // The field values are read from the page whose id is cached under "pageid", not from
            // this view.
            IFormView view = this.getView().getView(pageId);
            PageCache pageCache = (PageCache) view.getService(IPageCache.class);
            String dynamicObjectInfo = pageCache.get("dynamicObjectInfo");
            DynamicObject editBillInfo = null;
            if (dynamicObjectInfo != null) {
                editBillInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, billType);
            }
            DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");

            for (DynamicObject object : entries) {
                boolean editable = object.getBoolean("editable");
                if (editable) {
                    try {
                        String fieldkey = object.getString("fieldkey");
                        if (object.getBoolean("isheadfield")) {
                            billInfo.set(fieldkey, view.getModel().getValue(fieldkey));
                        } else {
                            String entryKey = object.getString("entrylocation");
                            DynamicObjectCollection datas = billInfo.getDynamicObjectCollection(entryKey);
                            // A single entry row takes the page value. Two or more rows take
                            // values by index from the edited JSON, which needs at least as many
                            // rows. Empty entries are left as they are.
                            if (datas.size() == 1) {
                                datas.get(0).set(fieldkey, view.getModel().getValue(fieldkey));
                            } else if (datas.size() >= 2 && editBillInfo != null) {
                                for (int i = 0; i < datas.size(); i++) {
                                    datas.get(i).set(fieldkey,
                                            editBillInfo.getDynamicObjectCollection(entryKey).get(i).get(fieldkey));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failing field is logged and skipped, and the other editable fields are
                        // still copied.
                        logger.info(e.getMessage());
                    }
                }
            }
            customParam.put("dynamicObjectInfo", DynamicObjectJsonSerializer.convertDynamicObjectToJson(billInfo));
        }
    }

    private Boolean doBillOperation(String billPageId, String operation, Map<String, String> variable){
        try {
            Object result = invokeBillOperation(billPageId, operation, variable);
            // The log entry is written after every operation call that does not throw, whatever
            // the result.
            WfUtils.addLog("wf_task",
                    ResManager.loadKDString("执行业务操作", "ApprovalPluginNew_17", "bos-wf-formplugin", new Object[0]), operation);
            return getResultForBillOperation(result, billPageId, operation);
        } catch(Exception e){
            throw e;
        }
    }


    private Object invokeBillOperation(String billPageId, String operation, Map<String, String> variable) {
        String appId = this.getView().getServiceAppId(billPageId);

        logger.info("ApprovalPluginNew invokeBillOperation :   " + operation + "_" + appId);

        // parameters passed to the bill operation
        if (WfUtils.isEmptyForMap(variable)) {
            // Only an empty map is replaced, so a caller's non-empty map is changed in place.
            variable = new HashMap<String, String>();
        }
        // These entries overwrite any values the caller put under the same keys.
        variable.put("entitynumber", this.getPageCache().get("entitynumber"));
        variable.put("businesskey", this.getPageCache().get("businesskey"));
        variable.put("isPCShow", this.getPageCache().get("isPCShow"));
        variable.put("ignoreAssignPerson", "true");
        variable.put("WF", "TRUE");

        // add needlog to way
        variable.put("needlog", String.valueOf(true));
        variable.put("ishasright", String.valueOf(Boolean.TRUE));

        // CA signing and verification are turned off for operations started from the workflow
        // page.
        variable.put("cancle_standard_caSign", String.valueOf(true));
        variable.put("cancle_standard_caVerify", String.valueOf(true));

        // The service and method are looked up by name inside the bill page's app, with page id,
        // operation and variables as arguments.
        Object result = DispatchServiceHelper.invokeBOSService(appId, FormService.class.getSimpleName(),
                "invokeOperationFromService", new Object[] {billPageId, operation, variable});

        return result;
    }
}
