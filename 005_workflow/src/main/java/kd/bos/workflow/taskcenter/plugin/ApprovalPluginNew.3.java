package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.form.ClientCallback;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Image;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;

/**
 * Form plugin for the approval page: it embeds the business bill, shows the approval record and
 * submits the task decision. It also receives signing callbacks through SignCallbackLisenter.
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter{

    /**
     * Builds the mobile bill summary form. The bill is passed by entity number and business key,
     * along with the applier values cached on this page.
     */
    private FormShowParameter getBillShowParameterForSummary(String entitynumber, String businesskey,
                                                             List<String> disVisbleNumber,String billSummaryNumber) {
        HashMap para = new HashMap();
        para.put("formId", "wf_billsummary_mob");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        Map<String,Object> customParam = new HashMap<String,Object>();
        customParam.put("number", "bos_mobileform");
        customParam.put("businessPkId", businesskey);
        customParam.put("businessNumber", entitynumber);
        customParam.put("billSummaryNumber", billSummaryNumber);
        // configNumber is the four-letter string "null", not a null reference.
        customParam.put("configNumber" , "null");
        customParam.put("disVisbleNumber" , disVisbleNumber);
        customParam.put("bizApplier", getPageCache().get("bizApplier"));
        customParam.put("bizApplierName", getPageCache().get("bizApplierName"));
        showParameter.setCustomParams(customParam);
        // The client param is the string "true", not a boolean.
        showParameter.setClientParam("preview", "true");
        return showParameter;
    }

    protected void setBillExceptionInfo(Boolean isBillPageExist, Boolean isBillDataExist,
                                        String billPanelException, String billPageNoExistLabel, String billDataNoExistPanel,
                                        String billDataNoExistImageKey, String billPanelNormal) {
        // The exception panel shows when either the bill page or the bill data is missing. The
        // normal panel always takes the opposite visibility.
        Boolean isShowBillPanelException = !isBillPageExist || !isBillDataExist;
        getView().setVisible(isShowBillPanelException,new String[] {billPanelException});
        getView().setVisible(!isShowBillPanelException,new String[] {billPanelNormal});
        if (isShowBillPanelException) {
            // The page-missing label shows only when data exists, so it covers "page missing, data
            // present". Missing data shows its own panel and image instead.
            getView().setVisible(isBillDataExist,new String[] {billPageNoExistLabel});
            getView().setVisible(!isBillDataExist, new String [] {billDataNoExistPanel});
            if(!isBillDataExist){
                Image billImageLabel = (Image)getControl(billDataNoExistImageKey);
                billImageLabel.setUrl(PictureResourceEnum.MOBILE_BILL_NOTEXIST.getValue());
            }
        }
    }

    /** 获取单据弹出页面信息
     * @param isPCShow 是否PC
     * @param context 任务处理上下文类
     * @param targetKey 目标容器key
     */
    protected void showBillInfoForUserTask(Object type, CloseCallBack callBack,Boolean isPCShow,
                                           TaskHandleContext context,String targetKey) {
        getView().setVisible(Boolean.FALSE,new String[] {"flexpanel_html"});
        boolean isShowBillPage = false;
        // A null context counts as "bill does not exist", so nothing is embedded and the exception
        // branch below runs.
        Boolean isBillExist = null == context ? Boolean.FALSE :  context.getBillExist();
        String formkey = getPageCache().get("realFormKey");
        if(isBillExist && WfUtils.isNotEmpty(formkey) && null != context) {
            TaskInfo task = context.getTask();
            String businesskey = null == task ? "" : task.getBusinessKey();
            // On mobile, a form key ending in "$" opens the summary page and returns early. The
            // visibility update at the end of this method is then skipped.
            if(!isPCShow && formkey.endsWith("$")){
                showBillPageForSummary(formkey, businesskey, task,context,isPCShow,targetKey);
                return;
            }
            if (ApprovalPluginUtil.isExistForFormId(formkey) &&  null != context && null != task) {
                String entitynumber = task.getEntityNumber();
                BillShowParameter para_base = getBillShowParameter(isPCShow,businesskey,formkey,entitynumber,context);
                ArchiveFormService.create().setArchiveRouteInfo(getView(),para_base);
                isShowBillPage = true;
                //页面id缓存
                String pageId = ApprovalPluginUtil.getBillPageId();
                // The inner page id is cached and also set on the parameter below, so the cached
                // id matches the embedded bill page.
                getPageCache().put("approvalBillInnerPageId", pageId);
                //设置容器
                para_base.getOpenStyle().setTargetKey(targetKey);
                para_base.getOpenStyle().setShowType(ShowType.InContainer);
                para_base.setPageId(pageId);
                //单据插件
                para_base.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
                para_base.setCustomParam("pcShow", isPCShow);
                boolean onlyView = context.getOnlyView();
                if (onlyView) {
                    //单据内部字段不能修改
                    para_base.getCustomParams().put("VIEWBILL", Boolean.TRUE);
                }
                // 确认表单标识
                para_base.setCustomParam("formkey", formkey);
                // 我的待办单据实时编辑
                if ("toHandle".equals(type)) {
                    // This runs before the view block below. When onlyView is also true, or the
                    // type is handled, toApply or applyed, VIEW overwrites this EDIT status.
                    para_base.setStatus(OperationStatus.EDIT);
                    para_base.setBillStatus(BillOperationStatus.EDIT);
                    para_base.setCustomParam("istohandle", Boolean.TRUE);
                }
                boolean isToApplyOrApplyed = "toApply".equals(type) || "applyed".equals(type);// 提交人进来
                // 只读查看、已处理或提交人进来时以查看状态打开
                if (onlyView || "handled".equals(type) || isToApplyOrApplyed) {
                    para_base.setStatus(OperationStatus.VIEW);
                    para_base.setBillStatus(BillOperationStatus.VIEW);
                    para_base.setCustomParam("istoapplyorapplyed", isToApplyOrApplyed);
                    // 提交人或经办人进来时是否显示单据按钮
                    para_base.setCustomParam("showBillBtnsWhenToApplyOrApplyed", getShowBillBtnsWhenToApplyOrApplyedValue(isPCShow));
                }
                // ServiceAppId
                String appId = "";
                // appId keeps the lookup result even when it is empty. It is the fallback for the
                // permission app id chosen below.
                if (WfUtils.isNotEmptyString(appId = WfUtils.getAppIdForEntity(getPageCache().get("entitynumber")))) {
                    para_base.getCustomParams().put("ServiceAppId", appId);
                }
                // 单据按钮事件插件
                para_base.addCustPlugin("kd.bos.workflow.taskcenter.plugin.ApprovalBillOperationPlugin");
                // 参数流程定义id
                para_base.setCustomParam("processDefinitionId", task.getProcessDefinitionId());
                // 参数流程实例id
                para_base.setCustomParam("processInstanceId", task.getProcessInstanceId());
                // 参数任务节点标识
                para_base.setCustomParam("taskdefinitionkey", task.getTaskDefinitionKey());
                // 参数类型
                para_base.setCustomParam("type", type);
                para_base.setCustomParam("parentPageId",getView().getPageId());
                para_base.setCloseCallBack(callBack);
                // 有流程实例时优先使用流程变量中的应用编码做权限校验
                String processinstanceId = getPageCache().get("processInstanceId");
                // With a process instance, a non-empty "appnumber" process variable replaces the
                // entity's app id. An empty variable keeps the lookup value.
                if (WfUtils.isNotEmpty(processinstanceId)) {
                    String t = (String)context.getVaraibleValue("appnumber");
                    if (WfUtils.isNotEmpty(t)) {
                        appId = t;
                    }
                }
                // "bos" in any letter case sends no checkRightAppId. An empty appId is not "bos",
                // so an empty string is still passed.
                if (!"bos".equalsIgnoreCase(appId)) {
                    para_base.setCustomParam("checkRightAppId", appId);
                }
                logger.info("ApprovalPlugin---showBillInfoForUserTask 人工节点--para_base:" + para_base);
                this.showForm(para_base);
            }
        }
        if (isPCShow) {
            // On PC only the "no bill page" label is toggled. Mobile goes through the fuller
            // exception panel logic.
            getView().setVisible(!isShowBillPage, new String[] {"label_noshowbillpage"});
        } else {
            // 设置单据相关信息 - 接口如下
            setBillExceptionInfo(isShowBillPage, isBillExist, "flexpanelap_billexception",
                    "label_noshowbillpage", "flexpanelap_billnotexist", "imageap_billnotexist","flexpanelap_bill");

        }
    }

    /**
     * businesskey must not be null. An empty key leaves the pk id unset. The form model type is
     * read from bos_formmeta by entity number.
     */
    protected BillShowParameter getBillShowParameter(Boolean isPCShow, String businesskey, String formId, String entitynumber) {
        BillShowParameter para_base = null;
        QFilter q = new QFilter("number", "=", entitynumber);
        QFilter[] filters = {q};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta","modeltype", filters);
        String modelType = dynamicObject.getString("modeltype");
        if (isPCShow) {
            // BaseFormModel entities get a base-data show parameter and all others get a bill
            // parameter, with the mobile variants when not on PC.
            if("BaseFormModel".equals(modelType)) {
                para_base = new BaseShowParameter();
            } else {
                para_base = new BillShowParameter();
            }
        } else {
            if("BaseFormModel".equals(modelType)) {
                para_base = new MobileBaseShowParameter();
            } else {
                para_base = new MobileBillShowParameter();
            }
        }
        //设置显示的模式
        para_base.setBillStatus(BillOperationStatus.VIEW);
        //设置单据的关键信息
        if (0 != businesskey.length()) {
            para_base.setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey,entitynumber));
        }
        para_base.setFormId(formId);
        para_base.setCustomParam("SOURCE", "WF");
        para_base.setCustomParam("SCENE","AUDITFLOW");
        para_base.setCustomParam("CURNODE",getPageCache().get("CURNODE"));
        para_base.setCustomParam("bizIdentifyKey",getPageCache().get("bizIdentifyKey"));
        return para_base;
    }

    protected void initProcessAttachment() {
        Boolean showProcAttach = Boolean.FALSE;
        AuditTask auditTask = (AuditTask)getAuditTaskElements();
        // The process attachment panel shows only for an audit task that allows uploading process
        // attachments. Otherwise it is hidden.
        if (null != auditTask && auditTask.isAllowUploadProcAttach()) {
            showProcAttach = Boolean.TRUE;
        }
        getView().setVisible(showProcAttach,new String[] {"flexpanel_procattach"});
    }

    protected void showRejectBackToNode(String auditType,String nextNodeId) {
        Boolean showRejectBackToNode = Boolean.FALSE;
        Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
        String srcNodeId = getPageCache().get("taskdefinitionkey");
        RepositoryService repositoryService = WfUtils.getWfService().getRepositoryService();
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId,processInstanceId);
        AuditTask auditTask = (AuditTask)bpmnModel.getFlowElement(srcNodeId);
        Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();
        // Reject-and-go-back is offered only for a reject on a non-Yunzhijia audit task that
        // allows it. Both the source and target nodes must have fork/join models with equal fork
        // structures.
        if (null != auditTask && !((Object) auditTask instanceof YunzhijiaTask) && auditTask.isAllowRejectAndGoBack() && "reject".equals(auditType)
                && srcNodeId != null && nextNodeId != null && models.get(srcNodeId) != null && models.get(nextNodeId) != null &&
                models.get(srcNodeId).getForkStructure().equals(models.get(nextNodeId).getForkStructure())) {
            showRejectBackToNode  = Boolean.TRUE;
        }
        getView().setVisible(showRejectBackToNode, new String[] {"backtonodepanel"});
    }

    /** 显示单据的审批流程记录
     * @param isPCShow 是否PC
     * @param approvalIsNew 是否新版审批记录
     * @param hideChat 是否隐藏沟通
     */
    protected void showApprovalRecord(Boolean isPCShow,Boolean approvalIsNew ,Boolean hideChat,Boolean isNewApprovalRecord) {
        // 任务
        boolean isTaskExist = Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));
        // Without a task the approval record control is left untouched.
        if (!isTaskExist) {
            return;
        }
        // 审批记录，增加业务字段
        Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
        String businesskey = super.getPageCache().get("businesskey");
        String curTaskId = getPageCache().get("taskid");
        List<IApprovalRecordGroup> approvalRecordItems = ApprovalPluginUtil.getApprovalRecordItems(super.getTaskService(),
                processInstanceId, businesskey ,curTaskId ,isNewApprovalRecord);
        ApprovalRecord approvalRecord = (ApprovalRecord)this.getControl("approvalrecordap");
        approvalRecord.setYzjParameter(businesskey, String.valueOf(processInstanceId), "wf_taskCenter");
        Map<String, Object> parameters = new HashMap<String, Object>();
        // These flags are the strings "true" or "" rather than booleans. hideMoreChat is "" only
        // on PC with chat shown.
        parameters.put("hideMoreChat", isPCShow && !hideChat ? "" : "true");
        parameters.put("hideChat", hideChat ? "true" : "");
        parameters.put("isPC", isPCShow.toString());
        parameters.put("approvalIsNew", approvalIsNew);
        // 看单据当前的pageId，从缓存里面取
        String billPageId = getPageCache().get("billPageId");
        parameters.put("pageId", billPageId);

        boolean isDDOrQYWX = isNotFromYZJ();
        parameters.put("isDDOrQYWX", isDDOrQYWX);
        parameters.put("procInstId", processInstanceId);
        approvalRecord.setParameters(parameters);
        // 设置数据
        approvalRecord.setArData(approvalRecordItems);
        List openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecord(approvalRecordItems);
        // The open ids are cached only when non-empty. An empty list leaves any earlier cached
        // value in place.
        if (WfUtils.isNotEmptyForCollection(openIds)) {
            getPageCache().put("approvalRecordItems",SerializationUtils.toJsonString(openIds));
        }
    }

    /**
     * 提交数据
     * @param arg json对象参数
     */
    protected Boolean submitData(final JSONObject arg) {
        // 获取taskid
        if(WfUtils.isEmpty(getPageCache().get("taskid"))) {
            logger.info("page get taskId is null");
            return false;
        }
        //加锁，防止其他线程同时处理该任务
        Long taskId = Long.parseLong(getPageCache().get("taskid"));
        // The lock key is per task, e.g. task id 123 gives "wf/taskcomplete/123". The cached task
        // id must be numeric or parseLong throws.
        String key = String.format("wf/taskcomplete/%s", taskId);
        DLockInfo lockInfo = DLock.getLockInfo(key);
        // When lock info already exists, the tip is shown at once without trying the lock.
        if (lockInfo == null) {
            logger.info(String.format("taskApproval_thread, begine newThread deal data, taskId[%s]", getPageCache().get("taskid")));
            try(DLock lock = DLock.create(key,"completeTaskOuterSet["+taskId+"]").fastMode()) {
                // tryLock is given 60000. A false result shows the locked tip. The
                // try-with-resources closes the lock after doSubmitData returns.
                if (lock.tryLock(60000)) {
                    logger.info(String.format("taskApproval_thread, get lock, taskId[%s] ",taskId));
                    return doSubmitData(arg);
                } else {
                    logger.info("find lockinfo and the deal thread exist");
                    getView().showTipNotification(new ResManager().loadKDString("当前任务被锁定,可能正在被处理，请稍后再试。","ApprovalPluginNew_60","bos-wf-formplugin"));
                    return false;
                }
            }
        } else {
            getView().showTipNotification(new ResManager().loadKDString("当前任务被锁定,可能正在被处理，请稍后再试。","ApprovalPluginNew_61","bos-wf-formplugin"));
            return false;
        }
    }

    /**
     * Runs under the per-task lock from submitData. Returns TRUE only when the completion reply
     * reports success.
     */
    protected Boolean doSubmitData(final JSONObject arg) {
        final TaskService taskService = super.getTaskService();
        TaskEntity task = (TaskEntity)taskService.getTask(Long.parseLong(getPageCache().get("taskid")));
        // A missing task, or one no longer displayed, is reported as already handled.
        if (task == null || !task.isDisplay()) {
            getView().showTipNotification(new ResManager().loadKDString("该任务已被处理。","ApprovalPluginNew_60","bos-wf-formplugin"));
            return Boolean.FALSE;
        }
        Boolean isSubmitSuccess = Boolean.FALSE;
        // 获取操作数据
        long cuttentTime = System.currentTimeMillis();
        Map<String, Object> variables = getSubmitData(arg);
        logger.info("submitData getSubmitData cost:"+(System.currentTimeMillis() - cuttentTime)+"ms");
        Boolean isPCShow = Boolean.TRUE;
        BeforeSubmitCustomEventArgs args;
        boolean isCanSubmit = true;
        cuttentTime = System.currentTimeMillis();
        // isPCShow defaults to TRUE and must arrive as a string. Boolean.valueOf turns anything
        // other than "true" (any letter case) into false.
        if (arg.get("isPCShow") != null) {
            isPCShow = Boolean.valueOf((String)arg.get("isPCShow"));
        }
        //检查 是否流程动作扩展
        if (isPCShow) {
            String checkedValue = arg.getString("checkedValue");
            if (WfUtils.isNotEmpty(checkedValue)) {
                // The part after the first "_and_" is the audit number, e.g. "a_and_b" gives "b".
                // The literal "null" means no number.
                String[] strArray = checkedValue.split("_and_");
                if (WfUtils.isNotEmptyForArrays(strArray)) {
                    String auditNumber = strArray[1].equals("null") ? null : strArray[1];
                    DecisionOption decisionOption = getClickDecisionOption(auditNumber);
                    if (decisionOption != null) {
                        BeforeSubmitCustomEvent extraVariablesResult = getExtraVariablesBeforeSubmit(variables,decisionOption, null);
                        boolean isCancel = extraVariablesResult.isCancel();
                        // A cancel stops submission only when verify information is present. A
                        // cancel without it continues with the returned variables.
                        if (isCancel && WfUtils.isNotEmpty(extraVariablesResult.getVerifyInformation())) {
                            getView().showErrorNotification(extraVariablesResult.getVerifyInformation());
                            return isSubmitSuccess;
                        }
                        variables = extraVariablesResult.getVariables();
                    }
                }
            }
        }
        // 触发事件
        args = null;
        String isSubmitWhenNoNextNode = getPageCache().get("isSubmitWhenNoNextPerson");
        // The before-submit event is skipped only when the cached flag is "true". args then stays
        // null, and the checks below treat null as "not cancelled, no confirm tips".
        if (WfUtils.isEmpty(isSubmitWhenNoNextNode) || !Boolean.parseBoolean(isSubmitWhenNoNextNode)) {
            args = fireCustomEvent(variables);
        }
        logger.info("submitData BeforeSubmitCustomEventArgs cost:"+(System.currentTimeMillis() - cuttentTime)+"ms");
        // Without needCheck, neither the event cancel nor validateSubmitInfo applies, and
        // isCanSubmit stays true.
        if (needCheck()) {
            // 检查前事件处理取消
            if (null != args && args.isCancel()) {
                return isSubmitSuccess;
            }
            // 获取参数+审批意见+单据校验
            boolean isShowConfirmTips = null == args ? false : args.isShowConfirmTips();
            cuttentTime = System.currentTimeMillis();
            isCanSubmit = validateSubmitInfo(variables,isShowConfirmTips);
            logger.info("submitData validateSubmitInfo cost:"+(System.currentTimeMillis() - cuttentTime)+"ms");
        }
        // Null variables or failed validation skip the whole submit and return FALSE.
        if (variables != null && isCanSubmit) {
            //执行流程操作
            String taskid = getPageCache().get("taskid");
            setVariablesForCustomEvent(variables, args);
            logger.info("提交参数：taskid:" + taskid);
            logger.info("提交参数：variables:" + variables);
            try {
                // 校验结果
                boolean isValidateSuccess = true;
                // 获取执行意见
                Map<String,String> variable = new HashMap<String,String>();
                variable.put("auditType", (String)variables.get("auditType"));
                variable.put("auditNumber", (String)variables.get("auditNumber"));
                variable.put("CURNODE",getPageCache().get("CURNODE"));
                // 获取审批任务元素
                cuttentTime = System.currentTimeMillis();
                FlowElement flow = getAuditTaskElements();
                logger.info("submitData getAuditTaskElements cost:"+(System.currentTimeMillis() - cuttentTime)+"ms");
                // A terminate decision skips bill validation.
                if (needCheck() && !"terminate".equals(variables.get("auditType"))) {
                    cuttentTime = System.currentTimeMillis();
                    // 传递下一节点处理人
                    String nextdealperson = (String)variables.get("nextnodedealperson");
                    if(WfUtils.isNotEmpty(nextdealperson)) {
                        variable.put("nextnodedealperson", nextdealperson);
                    }
                    variable.put("taskid", taskid);
                    isValidateSuccess = validateBillInfo(taskid,variable,flow);
                    logger.info("submitData validateBillInfo cost:"+(System.currentTimeMillis() - cuttentTime)+"ms");
                }
                if (isValidateSuccess) {
                    // PC端审批前数据签名
                    if (isPCShow && ApprovalPluginUtil.needDoSignOperate(flow,"dataSignedAdd") && needCheck()) {
                        SignOperateCallback signOperate = new SignOperateCallback(getView(),this,
                                null,ClientCallback.SignClientType.Secondry,
                                "signForApproval");
                        boolean signOperateSucess = ApprovalPluginUtil.isSignOperateSucess(getView(),getPageCache().get("entitynumber"),getPageCache().get("billPageId"),signOperate);
                        if (signOperateSucess) {
                            return Boolean.FALSE;
                        }
                    }
                    // Approve 需要保存单据
                    boolean isSaveBillSuccess = true;
                    // Only an approve decision saves the bill. Other decisions go straight to
                    // completion.
                    if ("approve".equals(variables.get("auditType"))) {
                        cuttentTime = System.currentTimeMillis();
                        isSaveBillSuccess = saveBillInfo(variable,flow);
                        logger.info("submitData saveBillInfo cost:"+(System.currentTimeMillis() - cuttentTime)+"ms");
                    }
                    if (isSaveBillSuccess) {
                        // 保存签名信息
                        if (isPCShow) {
                            ApprovalPluginUtil.saveSignOperate(getView(),getPageCache().get("entitynumber"));
                        }
                        cuttentTime = System.currentTimeMillis();
                        //处理终端方式
                        variables.put("terminal",getTerminalWay());
                        String jsonString = taskService.updateBillAndComplete(Long.valueOf(taskid), null, variables);
                        logger.info("submitData updateBillAndComplete cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
                        // An empty reply leaves the result FALSE with no message shown.
                        if (WfUtils.isNotEmpty(jsonString)) {
                            JSONObject jsonObject = JSON.parseObject(jsonString);
                            isSubmitSuccess = jsonObject.getBoolean("success");
                            if (WfUtils.isNotEmptyString(isValidateSuccess) && !isSubmitSuccess) {
                                getView().showTipNotification(jsonObject.getString("message"));
                                return isSubmitSuccess;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception here is handed to dealWithException, and the method returns the
                // current result, still FALSE unless completion already reported success.
                dealWithException(e,null);
            }
        }
        return isSubmitSuccess;
    }

}
