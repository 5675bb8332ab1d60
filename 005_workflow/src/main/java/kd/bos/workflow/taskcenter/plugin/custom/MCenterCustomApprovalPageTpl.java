/*
 * Drives an approval page in the task center. When the page opens it sets the caption and a
 * default app id. When data is created it loads the task through the base class's task context,
 * copies the task's fields into the page cache, hides the approve button for handled tasks, embeds
 * the business bill form in a container panel, fires creation events to extension plugins and
 * records the message read time. The approve button runs a submit pipeline in a fixed order: a
 * suspension check, a before-submit custom event, a confirmation hook, an optional bill
 * validation, task completion through TaskService, an after-submit hook and closing the page.
 * Submission reads the task id and related values from the page cache, so afterCreateNewData must
 * have cached them first.
 */
package kd.bos.workflow.taskcenter.plugin.custom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForHandledCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 自定义模板-待我审批/已我审批界面页面
 */

public class MCenterCustomApprovalPageTpl extends ApprovalPageTpl {
    private Log logger = LogFactory.getLog(MCenterCustomApprovalPageTpl.class);
    /**
     * 审批单工具条的ID
     */
    public static final String TOOLBARPANEL = "toolbarpanel";
    /**
     * TOOLBARAP is the toolbar whose item clicks reach itemClick, and it is hidden when the task
     * no longer exists. BTNAPPROVAL is hidden for handled tasks. BILLPAGESHOWPANEL is the
     * container the bill form opens into, and NOSHOWBILLPAGE is the panel shown on PC when no bill
     * page can be loaded.
     */
    public static final String TOOLBARAP = "toolbarap";
    public static final String BTNAPPROVAL = "btn_approval";
    public static final String BTNEXIT = "btn_exit";
    public static final String PAGEPANEL = "pagepanel";
    public static final String BILLPAGESHOWPANEL = "billpageshowpanel";
    public static final String NOSHOWBILLPAGE = "noshowbillpage";

    /**
     * These protected names are keys into the page cache map built by putTaskDataIntoPageCache.
     * submitTask also uses TASKCATEGORY as a key of the task variables it passes on.
     */
    protected static final String TASKCATEGORY = "taskCategory";

    protected static final String ISBILLEXIST = "isBillExist";

    protected static final String ASSIGNEE = "assigneeid";

    protected static final String ISPCSHOW = "isPCShow";
    protected static final String FROMHISTORY = "fromHistory";
    protected static final String TASKTYPE = "tasktype";
    protected static final String NUMBER = "number";
    /**
     * The cache entry under this key holds the task's validate operation, or an empty string when
     * the task has none. An empty value makes executeBillValidateOperation skip validation.
     */
    protected static final String TASKSUBMITOPERATION = "validateOperation";
    protected static final String AUDITTYPE = "auditType";
    /**
     * Callback id of the OK/Cancel confirm shown when the task is missing or no longer available.
     */
    protected static final String CALLBACK_WITHDRAW = "callBack_withdraw";

    /**
     * Set by getTaskDataInfo at the start of afterCreateNewData. The page-control, bill-loading
     * and plugin-init methods dereference it, so they can only run after it is assigned.
     */
    protected AgentTaskHandleContext agentTaskHandleContext = null;

    /**
     * Written only by the private submitTask(Map). It stays true unless completion reports
     * success, and the public submitTask reads it to decide whether to run the after-submit hook
     * and close the page.
     */
    private boolean taskSubmitFailed = false;

    /*--------------------------公共功能into-------------------------*/


    /**
     * 预处理
     * @param e 参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 默认按PC端展示，pcShow为true
        setPreOpenForm(e, Boolean.TRUE);
    }

    /**
     * Callers choose isPCShow, and preOpenForm always passes TRUE. The caption comes from the base
     * class's getCaptainForInitial over the custom params. It is applied only when its locale
     * value is non-empty, so a null or blank caption keeps the form's own caption.
     */
    public void setPreOpenForm(PreOpenFormEventArgs args, Boolean isPCShow) {
        FormShowParameter parameter = (FormShowParameter) args.getSource();
        // 标题显示、App显示，不同请在各自插件中实现
        ILocaleString captain = getCaptainForInitial(parameter.getCustomParams(), isPCShow);
        if (captain != null && !WfUtils.isEmpty(captain.getLocaleValue())) {
            parameter.setCaption(captain.getLocaleValue());
        }
        // A form opened without an app id gets "wf". One that already has an app id keeps it.
        if (parameter.getAppId() == null) {
            parameter.setAppId("wf");
        }
    }

    /*
     * 初始化
     */
    @Override
    public void initialize() {
        initalizePageControl();
    }

    private void initalizePageControl() {
        // This registration is needed for the approve and exit buttons on this toolbar to reach
        // itemClick at all.
        this.addItemClickListeners(new String[]{TOOLBARAP});
    }

    /**
     * 初始化数据
     * @param e 参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The steps run in a fixed order: task data first, because the later steps read
        // agentTaskHandleContext and the page cache it fills. Any exception in any step is caught
        // below, logged and shown as a tip, so the page still opens with whatever was already set
        // up.
        try {
            // 1.获取任务参数相关数据
            boolean disContinue = getTaskDataInfo();
            // True means the task is missing. A confirm dialog has already been shown and the
            // toolbar hidden, so no page control, bill page or plugins are set up.
            if (disContinue) {
                return;
            }
            // 2.初始化按钮权限
            initApprovaPageControl();
            // 3.装载业务单据页面
            loadBizBillPage();
            // 4.初始化业务扩展UI,留给各自插件使用
            initBizExtraPlugins();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (!customParams.isEmpty()) {
                // The task id for the read-time record comes from "taskId", then from "tId", and
                // stays 0L when neither is present. Either param must hold a Long, because the
                // cast otherwise throws into the catch below.
                Long taskId = 0L;
                if (!WfUtils.isNullObject(customParams.get("taskId"))) {
                    taskId = (Long) customParams.get("taskId");
                } else if (!WfUtils.isNullObject(customParams.get("tId"))) {
                    taskId = (Long) customParams.get("tId");
                }
                // The raw "apptype" param is normalized by ApprovalPluginUtil before being passed
                // along with the task id and "msgId" to record when the message was read.
                Object apptype = ApprovalPluginUtil.getApptype(customParams.get("apptype"));
                // 5.记录消息已读时间
                ApprovalPluginUtil.callRecordReadTime(taskId, customParams.get("msgId"),apptype);
            }
        } catch (Exception ex) {
            // The message is built from a localized prefix loaded by key
            // MCenterCustomApprovalPageTpl_1 plus the exception message. The full stack trace goes
            // only to the log.
            StringBuilder errorMessage = new StringBuilder(
                    ResManager.loadKDString("\u521d\u59cb\u5316\u5931\u8d25\uff0c\u539f\u56e0\uff1a", "MCenterCustomApprovalPageTpl_1", "bos-wf-formplugin", new Object[0]));
            errorMessage.append(ex.getMessage());
            logger.info(WfUtils.getExceptionStacktrace(ex));
            this.getView().showTipNotification(errorMessage.toString());
        }
    }

    /**
     * 实现以下按钮操作
     * 按钮点击
     * @param evt evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Every item except exit requires the user to pass the "wf_participant" check. With the
        // flag true, a failed check returns before the switch, so a non-participant can still
        // close the page but cannot submit.
        if (!BTNEXIT.equals(itemKey)) {
            // 非关闭按钮，则判断是否参与人
            if (!this.canDoOperation("wf_participant", true)) {
                return;
            }
        }

        // Exit closes the page through the base class. Approve starts the submit pipeline, and any
        // other item key does nothing here.
        switch (itemKey) {
            case BTNEXIT:
                super.showClosePageNormal(null);
                break;
            case BTNAPPROVAL:
                // 审批提交，提供扩展
                this.submitTask();
                break;
            default :
                break;
        }
    }

    // 任务处理
    public void submitTask() {
        // Each stage returns early on false, so later stages and the page close run only if all
        // earlier ones pass. An exception anywhere is caught below and shown as a tip, and the
        // page stays open.
        try {
            // 1.基础逻辑校验 true：可继续提交，false：无法继续提交
            Map<String, Object> taskVariables = this.getVariables(new HashMap<>());
            boolean canSubmitTask = true;
            canSubmitTask = verifiedBasalCanSubmit(taskVariables);
            if (!canSubmitTask) return;

            // 2.任务提交前自定义插件执行beforeSubmitCustomEvent事件
            Object extraVariablesResult = executeBeforeSubmitCustomEvent(taskVariables);
            canSubmitTask = verifiedBeforeSubmitCustomEventCanSubmit(extraVariablesResult);
            if (!canSubmitTask) return;

            // 3.任务提交前，校验二次确认
            canSubmitTask = verifiedTaskConfirm(taskVariables);
            if (!canSubmitTask) return;

            // 4.执行单据校验并提交
            if (taskVariables.isEmpty()) return;
            // An empty map means no decision option was chosen, and the pipeline has already
            // returned. Only a map with decision values reaches bill validation and the actual
            // completion.
            if (canSubmitTask && !taskVariables.isEmpty()) {
                // 执行单据的校验插件,如果有，按自定义影响处理
                canSubmitTask = executeBillValidateOperation(taskVariables);
                if (!canSubmitTask) return;
                // 提交
                this.submitTask(taskVariables);
                // The private submit shows its own message on failure. Returning here keeps the
                // page open and skips the after-submit hook, so the user can retry.
                if (taskSubmitFailed) return;
            }

            // 5.任务提交后，执行自定义插件
            executeAfterSubmitCustomEvent(taskVariables);

            //6.关闭审批页面
            this.showClosePage(null);

        } catch (Exception e) {
            // This catch handles failures of the stages themselves, such as an unparsable cached
            // task id. The completion step reports its own errors inside the private submitTask.
            StringBuilder errorMessage = new StringBuilder(
                    ResManager.loadKDString("\u4efb\u52a1\u5904\u7406\u5931\u8d25\uff1a","MCenterCustomApprovalPageTpl_2", "bos-wf-formplugin", new Object[0]));
            errorMessage.append(e.getMessage());
            logger.info(ResManager.loadKDString("\u4efb\u52a1\u5904\u7406\u5931\u8d25\uff1a","MCenterCustomApprovalPageTpl_2", "bos-wf-formplugin", new Object[0]) + WfUtils.getExceptionStacktrace(e));
            this.getView().showTipNotification(errorMessage.toString());
        }
    }

    /**
     * Completes the single cached task as the current user. It sets taskSubmitFailed for the
     * caller instead of returning a result and reports every failure through the view.
     */
    private void submitTask(Map<String, Object> variables) {
        // Setting the flag to failure first means any early return or exception below leaves it
        // set. Only the success path at the end clears it.
        taskSubmitFailed = true;
        try {
            TaskService taskService = this.getTaskService();
            List<Long> taskIds = new ArrayList<Long>();
            // The id comes from the page cache entry written by putTaskDataIntoPageCache. It is
            // wrapped in a one-element list because the service call completes a batch.
            Long taskId = Long.parseLong(this.getPageCache().get("taskId"));
            taskIds.add(taskId);
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            // The current user, the cached task source and the task category are added to the same
            // map the before-submit event saw. They therefore reach the engine alongside the
            // decision values.
            variables.put("userId",userId);
            variables.put("taskSource",this.getPageCache().get("taskSource"));
            variables.put(TASKCATEGORY,this.getPageCache().get("taskCategory"));
            boolean isVerify = Boolean.FALSE;
            // getVariables doesn't set "auditMessage". The opinion is null unless a before-submit
            // handler or a subclass's getVariables puts an ILocaleString under that key, and any
            // other type fails this cast.
            ILocaleString opinion = (ILocaleString) variables.get("auditMessage");

            // The verify flag is always false here, and bill validation already ran earlier in the
            // pipeline. The service answers with an optional JSON string such as
            // {"success":false,"message":"..."}.
            String jsonString = taskService.batchCompleteCustomTask(taskIds, userId, opinion, isVerify, variables);
            // An empty response counts as success. A response with success false shows its message
            // as a tip and returns with the flag still set.
            if (WfUtils.isNotEmpty(jsonString)) {
                JSONObject jsonObject = JSON.parseObject(jsonString);
                Boolean isSubmitSuccess = jsonObject.getBoolean("success");
                if (!isSubmitSuccess) {
                    this.getView().showTipNotification(jsonObject.getString("message"));
                    return;
                }
            }
            taskSubmitFailed = false;
        } catch (WFTaskException | WFBizOperationException e) {
            // 任务提交异常或单据校验插件异常，有异常信息时直接提示
            if (WfUtils.isNotEmpty(e.getLocalizedMessage())) {
                logger.info(WfUtils.getExceptionStacktrace(e));
                this.getView().showTipNotification(e.getLocalizedMessage());
            } else {
                logger.info(WfUtils.getExceptionStacktrace(e));
            }
            // Both catch branches end with an error notification that formats the full stack trace
            // into the localized template loaded by key MCenterCustomApprovalPageTpl_2. This comes
            // after the optional tip with the exception's localized message.
            String mCenterCustomApprovalPageTpl_2 = ResManager.loadKDString("\u4efb\u52a1\u5904\u7406\u5931\u8d25\uff1a%s", "MCenterCustomApprovalPageTpl_2", "bos-wf-formplugin", new Object[0]);
            String format = String.format(mCenterCustomApprovalPageTpl_2, WfUtils.getExceptionStacktrace(e));
            this.getView().showErrorNotification(format);
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
            String mCenterCustomApprovalPageTpl_2 = ResManager.loadKDString("\u4efb\u52a1\u5904\u7406\u5931\u8d25\uff1a%s", "MCenterCustomApprovalPageTpl_2", "bos-wf-formplugin", new Object[0]);
            String format = String.format(mCenterCustomApprovalPageTpl_2, WfUtils.getExceptionStacktrace(e));
            this.getView().showErrorNotification(format);
        }
    }

    //任务提交二次确认，返回为true时，继续执行
    public boolean verifiedTaskConfirm(Map<String, Object> taskVariables) {
        // Returns true here, so submission continues without a confirmation. An override can
        // return false to stop the pipeline before bill validation.
        return true;
    }

    // 执行单据提交校验操作，如果返回false，不允许提交
    public boolean executeBillValidateOperation(Map<String, Object> variables) {
        // Defaults to success, so a task without a validate operation passes. Only a failed
        // validation or an exception turns this false.
        Boolean executeValidateSuccess = Boolean.TRUE;
        try {
            String validateOperation = this.getPageCache().get(TASKSUBMITOPERATION);
            String entityNumber = this.getPageCache().get("entityNumber");
            String businessKey = this.getPageCache().get("businesskey");
            // The entity number and business key are read from the cache only for use in this
            // call. When the cached operation is empty, nothing is invoked.
            if (WfUtils.isNotEmpty(validateOperation)) {
                executeValidateSuccess = invokeBillValidate(entityNumber, businessKey, validateOperation, new HashMap<>());
            }
        } catch (Exception e) {
            // A throwing validator counts as a failed validation. Submission stops, and the user
            // sees the localized prefix loaded by key MCenterCustomApprovalPageTpl_3 plus the
            // message.
            executeValidateSuccess = Boolean.FALSE;
            StringBuilder errorMessage = new StringBuilder(
                    ResManager.loadKDString("\u6267\u884c\u4efb\u52a1\u4e2d\u5b9a\u4e49\u7684\u64cd\u4f5c\u63d2\u4ef6\u5931\u8d25\uff1a", "MCenterCustomApprovalPageTpl_3", "bos-wf-formplugin", new Object[0]));
            errorMessage.append(e.getMessage());
            logger.info(ResManager.loadKDString("\u6267\u884c\u4efb\u52a1\u4e2d\u5b9a\u4e49\u7684\u64cd\u4f5c\u63d2\u4ef6\u5931\u8d25\uff1a", "MCenterCustomApprovalPageTpl_3", "bos-wf-formplugin", new Object[0]) + WfUtils.getExceptionStacktrace(e));
            this.getView().showTipNotification(errorMessage.toString());
        }
        return executeValidateSuccess;
    }

    /**
     * Picks one of two routes by the form of extItfValue. A value accepted by
     * ExternalInterfaceUtil.isValidValue loads the bill by business key and entity number and runs
     * that external validate interface on it. Any other value is run as a bill operation through
     * the base class's doBillOperation with the given variable map.
     */
    private boolean invokeBillValidate(String entityNumber, String businessKey, String extItfValue, Map<String, String> variable) {
        if (ExternalInterfaceUtil.isValidValue(extItfValue)) {
            DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
            return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, extItfValue);
        } else {
            return doBillOperation(extItfValue, variable);
        }
    }

    // 任务提交前自定义操作插件执行
    public Object executeBeforeSubmitCustomEvent(Map<String, Object> variables) {
        // The task variables map is handed to the event by reference, so handlers registered on
        // this view see the decision values. The proxy dispatches the event to every plugin on the
        // form before completion.
        BeforeSubmitCustomEvent args = new BeforeSubmitCustomEvent(this.getView(), "keyForAppointBeforeSubmit",
                "beforeSubmitCustomEvent", null, variables, null, null);
        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
        return args;
    }

    /**
     * Always allows submission here. The parameter is the event object returned by
     * executeBeforeSubmitCustomEvent, so an override can inspect what handlers set on it.
     */
    public boolean verifiedBeforeSubmitCustomEventCanSubmit(Object extraVariablesResult) {
        return Boolean.TRUE;
    }

    // 任务提交后自定义扩展插件执行
    public Object executeAfterSubmitCustomEvent(Map<String, Object> taskVariables) {
        // Runs only after a successful completion and before the page closes. It does nothing here
        // and returns null, and submitTask ignores its result.
        return null;
    }

    /**
     * Builds a fresh map instead of filling submitInfo. The argument is passed on, but
     * handleDecisionVariables writes only into the new map.
     */
    protected Map<String, Object> getVariables(Map<String, Object> submitInfo) {
        Map<String, Object> variablesMap = new HashMap<>();
        handleDecisionVariables(submitInfo, variablesMap);
        return variablesMap;
    }

    private void handleDecisionVariables(Map<String, Object> submitInfo, Map<String, Object> variablesMap) {
        DecisionOption decisionOption = getChooseDecisonoption();
        // With no option, the user gets the tip loaded by key MCenterCustomApprovalPageTpl_4 and
        // the map stays empty. submitTask then returns before any validation or completion.
        if (decisionOption == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u672a\u9009\u4e2d\u51b3\u7b56\u9879\uff0c\u8bf7\u68c0\u67e5\u3002", "MCenterCustomApprovalPageTpl_4", "bos-wf-formplugin", new Object[0]));
            return;
        }
        variablesMap.put("auditNumber", decisionOption.getNumber());
        variablesMap.put("auditName", getAuditNameByNumber(decisionOption));
        variablesMap.put("auditType", decisionOption.getAuditType());
    }

    /**
     * Builds the audit name from the option's name, not its number, and wraps it in a
     * LocaleString.
     */
    public ILocaleString getAuditNameByNumber(DecisionOption decisionOption) {
        return new LocaleString(decisionOption.getName());
    }

    /**
     * 获取选中的决策项，默认为同意
     * @return 选中的决策项
     */
    public DecisionOption getChooseDecisonoption() {
        // Without an override, the choice is always a fixed option with number "Consent", audit
        // type "approve" and a localized name. The page therefore submits an approval whenever no
        // subclass supplies the user's actual choice.
        DecisionOption choosedecisionOption = new DecisionOption();
        choosedecisionOption.setName(ResManager.loadKDString("\u540c\u610f", "MCenterCustomApprovalPageTpl_5", "bos-wf-formplugin", new Object[0]));
        choosedecisionOption.setNumber("Consent");
        choosedecisionOption.setAuditType("approve");
        return choosedecisionOption;
    }

    /*--------------------------公共功能into end-------------------------*/

    /*--------------------------基础信息保存与业务加载 into-------------------------*/

    /** 任务流转基础校验：
     * 校验是否被挂起，若被挂起提示
     *
     * @param variables 参数项
     * @return 是否后续继续提交
     */
    public Boolean verifiedBasalCanSubmit(Map<String, Object> variables) {
        // Requires the task id that afterCreateNewData cached. A missing entry makes Long.valueOf
        // throw, which the calling submitTask catches as a failure.
        String taskId = this.getPageCache().get("taskId");
        // 检查该任务是否挂起，如挂起则无法提交
        if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8be5\u4efb\u52a1\u4e3a\u6302\u8d77\u72b6\u6001\uff0c\u4e0d\u80fd\u63d0\u4ea4\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u7ba1\u7406\u5458\u89e3\u51b3\u3002", "MCenterCustomApprovalPageTpl_6", "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
    * 初始化业务扩展插件
    */
    public void initBizExtraPlugins() {
        // Uses the context's task type, or the form's "type" custom param when that is empty. The
        // task counts as handled when the type is "handled" or the user is not a "wf_participant".
        // This is the same rule loadBizBillPage applies, with the check's flag false.
        String taskType = agentTaskHandleContext.getType();
        if (WfUtils.isEmpty(taskType)) {
            taskType = (String) this.getView().getFormShowParameter().getCustomParam("type");
        }
        // 1.已处理及已阅、传阅
        if ("handled".equals(taskType) || !canDoOperation("wf_participant", false)) {
            // 已办、已阅
            initBizExtraPluginsForHandled();
        } else {
            // 2.待办
            initBizExtraPluginsForToHandle();
        }
    }
    /**
     * Fires the creation event for tasks still to be handled, passing the shared task context so
     * extension plugins can adjust the page for a pending approval.
     */
    public void initBizExtraPluginsForToHandle() {
        // 执行各插件的afterCreateNewDataForApproval
        AfterCreatNewDataForApprovalCustomEvent args = new AfterCreatNewDataForApprovalCustomEvent(this.getView(), "keyForAfterCreatNewData",
                "afterCreatNewDataForApprovalCustomEvent", null, agentTaskHandleContext, null, null);
        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
    }
    /**
     * Fires the creation event for handled, read or circulated tasks with the same task context.
     * Its event key differs from the to-handle event, so plugins can tell the two cases apart.
     */
    public void initBizExtraPluginsForHandled() {
        // 执行各插件的afterCreateNewDataForHandled
        AfterCreatNewDataForHandledCustomEvent args = new AfterCreatNewDataForHandledCustomEvent(this.getView(), "keyForHandledAfterCreatNewData",
                "afterCreatNewDataForHandledCustomEvent", null, agentTaskHandleContext, null);
        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
    }

    /**
     * 装载业务单据界面
     */
    public void loadBizBillPage() {
        // Uses the same handled-or-not decision as initBizExtraPlugins, including the fallback to
        // the "type" custom param. Handled tasks are switched to view status before the bill is
        // loaded.
        String taskType = agentTaskHandleContext.getType();
        if (WfUtils.isEmpty(taskType)) {
            taskType = (String) this.getView().getFormShowParameter().getCustomParam("type");
        }

        // 1.已处理及已阅、传阅
        if ("handled".equals(taskType) || !canDoOperation("wf_participant", false)) {
            // 已办、已阅
            loadHandledPage();
        } else {
            // 2.待办
            loadTohandlePage();
        }
    }

    /**
     * Setting this view's status to VIEW before loading makes a handled or read task read-only.
     * The embedded bill itself is always opened in view status by getBillShowParameter.
     */
    public void loadHandledPage() {
        // 已办、已阅：设置为查看态
        this.getView().setStatus(OperationStatus.VIEW);
        loadBillPage();
    }

    public void loadTohandlePage() {
        // 待办
        loadBillPage();
    }

    /**
     * Embeds the bill only when the context says the bill exists, a form key is cached and that
     * form id exists. Otherwise, on PC, it shows the no-bill panel. Failures become a tip with the
     * localized prefix loaded by key MCenterCustomApprovalPageTpl_7.
     */
    private void loadBillPage() {
        try {
            // 根据单据存在情况，加载审批单据的动态表单页面
            Boolean isBillExist = Boolean.FALSE;
            if (agentTaskHandleContext != null) {
                isBillExist = agentTaskHandleContext.getBillExist();
            }
            // This form key may be the context's form key rather than the task's, because
            // putTaskDataIntoPageCache lets the context value override the task's.
            String formkey = this.getPageCache().get("formKey");
            Boolean isPCShow = agentTaskHandleContext.getPcShow();
            if (isBillExist && WfUtils.isNotEmpty(formkey) && ApprovalPluginUtil.isExistForFormId(formkey)) {
                this.getView().setVisible(Boolean.FALSE, NOSHOWBILLPAGE);
                TaskInfo taskInfo = agentTaskHandleContext.getTask();
                String entitynumber = taskInfo.getEntityNumber();
                String businesskey = taskInfo.getBusinessKey();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entitynumber);
                // Only bill entity types are opened. For other entity types, the no-bill panel is
                // hidden but no form is shown.
                if (entityType instanceof BillEntityType) {
                    FormShowParameter formShowParameter = getBillShowParameter(isPCShow, businesskey, formkey, entitynumber);
                    this.showForm(formShowParameter);
                }
            }else{
                // On mobile nothing is made visible, so the mobile layout shows neither the bill
                // nor the no-bill panel.
                if(isPCShow){
                    this.getView().setVisible(Boolean.TRUE, NOSHOWBILLPAGE);
                }
            }

        } catch (Exception e) {
            StringBuilder errorMessage = new StringBuilder(
                    ResManager.loadKDString("\u521d\u59cb\u5316\u4e1a\u52a1\u5355\u636e\u5931\u8d25\uff0c\u539f\u56e0\uff1a", "MCenterCustomApprovalPageTpl_7", "bos-wf-formplugin", new Object[0]));
            errorMessage.append(e.getMessage());
            logger.info(WfUtils.getExceptionStacktrace(e));
            this.getView().showTipNotification(errorMessage.toString());
        }
    }

    /**
     * Builds the parameters that open the bill inside BILLPAGESHOWPANEL in view status and caches
     * the generated page id for getBillPageId. The form's model type, read from form metadata by
     * the entity number, decides between base-data and bill parameters. The PC flag decides
     * between desktop and mobile variants, giving four combinations. If the metadata lookup finds
     * nothing, the dereference throws into loadBillPage's catch.
     */
    public BillShowParameter getBillShowParameter(Boolean isPCShow, String businesskey, String formkey, String entitynumber) {
        BillShowParameter billShowParameter = null;
        QFilter[] filters = {new QFilter(NUMBER, "=", entitynumber)};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "modeltype", filters);
        String modelType = dynamicObject.getString("modeltype");
        if (isPCShow) {
            if ("BaseFormModel".equals(modelType)) {
                billShowParameter = new BaseShowParameter();
            } else {
                billShowParameter = new BillShowParameter();
            }
        } else {
            if ("BaseFormModel".equals(modelType)) {
                billShowParameter = new MobileBaseShowParameter();
            } else {
                billShowParameter = new MobileBillShowParameter();
            }
        }

        // The bill is always opened for viewing, so approvers can't edit the business data from
        // this page whether the task is pending or handled.
        billShowParameter.setBillStatus(BillOperationStatus.VIEW);
        billShowParameter.setStatus(OperationStatus.VIEW);
        // The primary key is converted from the business key according to the entity type. With an
        // empty business key no pk is set.
        if(WfUtils.isNotEmpty(businesskey)){
            billShowParameter.setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
        }

        billShowParameter.setFormId(formkey);
        billShowParameter.getCustomParams().put("ServiceAppId", WfUtils.getAppIdForEntity(entitynumber));

        String billPageId = ApprovalPluginUtil.getBillPageId();
        billShowParameter.setPageId(billPageId);
        billShowParameter.getOpenStyle().setTargetKey(BILLPAGESHOWPANEL);
        billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 加载单据控制插件
        billShowParameter.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");

        // This page's custom params become the bill's params, so the bill page receives the same
        // task parameters.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        billShowParameter.setCustomParams(customParams);
        // ServiceAppId is set again after setCustomParams, so it is present in the parameter map
        // the bill finally receives.
        billShowParameter.setCustomParam("ServiceAppId", WfUtils.getAppIdForEntity(entitynumber));
        // 处理传入参数
        billShowParameter.setCustomParam("formKey", formkey);
        billShowParameter.setCustomParam("businesskey", businesskey);
        // The bill is marked view-only when the context's bill-view flag is set or the task comes
        // from history. The PC flag and task id are passed so ApprovalBillControlPlugIn can act on
        // them.
        billShowParameter.setCustomParam("onlyView", (this.agentTaskHandleContext.getBillView() ||
                this.agentTaskHandleContext.isFromHistory()));
        billShowParameter.setCustomParam("pcShow", isPCShow);
        billShowParameter.setCustomParam("taskId", agentTaskHandleContext.getTaskId());

        // The generated bill page id is cached here because getBillPageId reads it back from the
        // page cache on later requests.
        this.getPageCache().put("billPageId", billPageId);
        return billShowParameter;
    }

    /**
     * Uses only the context's type, without the "type" param fallback of the bill and plugin
     * loaders. A handled task or a non-participant loses the approve button, and the exit button
     * stays.
     */
    public void initApprovaPageControl() {
        String taskType = agentTaskHandleContext.getType();
        // 1.已处理及已阅、传阅
        if ("handled".equals(taskType) || !canDoOperation("wf_participant", false)) {
            // 已办/已阅/流转
            this.getView().setVisible(Boolean.FALSE, BTNAPPROVAL);
        }
    }

    /**
     * 获取pageId
     *
     * @return pageId
     */
    @Override
    public String getApprovalPageId() {
        // The approval page id is this view's own page id. The embedded bill has a separate id
        // cached under "billPageId".
        return this.getView().getPageId();
    }

    /**
     * 获取单据PageId
     *
     * @return BillPageId
     */
    @Override
    public String getBillPageId() {
        // Returns null until getBillShowParameter has cached an id, for example when no bill page
        // was embedded.
        return this.getPageCache().get("billPageId");
    }

    /**
     * 是否PC端展示，固定为true
     *
     * @return true
     */
    @Override
    public boolean isPCShow() {
        // Always true for this template, regardless of the pcShow value in the task context that
        // loadBillPage uses.
        return true;
    }

    /*--------------------------基础信息保存与业务加载 end-------------------------*/

    /*--------------------------任务公共逻辑处理 into-------------------------*/

    /**
     * 获取任务数据
     *
     * @return 任务不存在时为true，中止后续处理
     */
    private boolean getTaskDataInfo() {
        // Returns true to stop afterCreateNewData's setup. The flow turns the form's custom params
        // into a handle parameter, resolves the task context through the base class and caches the
        // task's fields.
        boolean disContinue = Boolean.FALSE;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //基础参数提取到处理参数
        TashHandleParam param = super.getTaskHandleParam(customParams);
        // The context is assigned before the existence check, so it is set even when the task is
        // missing.
        agentTaskHandleContext = super.getTaskInfo(param);

        boolean isTaskExist = agentTaskHandleContext.getTaskExist();
        TaskInfo taskInfo = agentTaskHandleContext.getTask();

        // Both a false existence flag and a null task count as missing. The confirm text comes
        // from the context's not-exist reason, and the toolbar is hidden so no submit can be
        // attempted.
        if (!isTaskExist || taskInfo == null) {
            this.getView().showConfirm(ApprovalPluginUtil.getTaskNotExistInfo(agentTaskHandleContext.getTaskNotExistReason()),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_WITHDRAW));
            this.getView().setVisible(Boolean.FALSE, TOOLBARAP);
            return disContinue = Boolean.TRUE;
        }
        getFlowElement(taskInfo.getTaskDefinitionKey());
        // 任务信息存入pageCache
        setPageCacheForTaskData(customParams, taskInfo);
        return disContinue;
    }

    /**
     * 任务数据存入页面缓存
     *
     * @param customParams 任务传入参数
     * @param taskInfo         任务
     */
    public void setPageCacheForTaskData(Map<String, Object> customParams, TaskInfo taskInfo) {
        // The customParams argument isn't read. All cached values come from the task and the
        // shared context and are stored in one put.
        Map<String, String> taskDataMap = putTaskDataIntoPageCache(taskInfo);

        // 任务数据保存Map
        this.getPageCache().put(taskDataMap);
    }

    /**
     * 任务信息存入缓存
     * @param taskInfo taskInfo
     * @return Map
     */
    private Map<String, String> putTaskDataIntoPageCache(TaskInfo taskInfo) {
        // Produces the string values that later steps read back: task id, category, entity,
        // business key, form key, validate operation, flags and source. Some fields need non-null
        // values: the bill-view flag, the PC flag and the task subject are dereferenced directly.
        Map<String, String> taskDataMap = new HashMap<>(25);
        taskDataMap.put("taskId", String.valueOf(taskInfo.getId()));
        taskDataMap.put("taskCategory", taskInfo.getCategory());
        taskDataMap.put("entityNumber", taskInfo.getEntityNumber());
        taskDataMap.put("businesskey", taskInfo.getBusinessKey());
        taskDataMap.put("BILLNO", taskInfo.getBillNo());
        taskDataMap.put("taskDefinitionKey", taskInfo.getTaskDefinitionKey());
        taskDataMap.put("formKey", taskInfo.getFormKey());
        taskDataMap.put("billView", agentTaskHandleContext.getBillView().toString());

        // The options come from the overridable getDecisionOptions with a null flow element and
        // are stored as a JSON string. What is cached depends on the override.
        List<DecisionOption> decisionOptionList = getDecisionOptions(null);
        taskDataMap.put("decisionOptionList", SerializationUtils.toJsonString(decisionOptionList));
        taskDataMap.put("is_taskcoordinate", String.valueOf(agentTaskHandleContext.getTaskCoordinate()));
        taskDataMap.put(ISBILLEXIST, String.valueOf(agentTaskHandleContext.getBillExist()));
        taskDataMap.put("subject", WfUtils.isNotEmpty(taskInfo.getSubject().getLocaleValue()) ? taskInfo.getSubject().getLocaleValue() : "");
        taskDataMap.put(TASKSUBMITOPERATION, WfUtils.isNotEmpty(taskInfo.getValidateOperation()) ? taskInfo.getValidateOperation() : "");
        taskDataMap.put("SUSPENSIONSTATE", taskInfo.getSuspensionState());
        // 记录历史任务的处理人
        if (taskInfo instanceof HistoricTaskInstanceEntity) {
            // The assignee is recorded only for historic task instances that carry one. For a
            // pending task this entry is absent.
            Long assigneeId = ((HistoricTaskInstanceEntity) taskInfo).getAssigneeId();
            if (WfUtils.isNotEmpty(assigneeId)) {
                taskDataMap.put(ASSIGNEE, assigneeId.toString());
            }
        }
        // 上下文中有表单标识时，覆盖任务上的表单标识
        if (WfUtils.isNotEmpty(agentTaskHandleContext.getFormKey())) {
            // Runs after the task's form key was stored, so a non-empty context form key overrides
            // it. loadBillPage and the bill parameters use this final value.
            taskDataMap.put("formKey", agentTaskHandleContext.getFormKey());
        }
        if (WfUtils.isNotEmpty(agentTaskHandleContext.getMobileFormKey())) {
            taskDataMap.put("mobileFormKey", agentTaskHandleContext.getMobileFormKey());
        }
        // Stored as "true" or "false" text, because the page cache holds only strings.
        Boolean isPCShow = agentTaskHandleContext.getPcShow();
        taskDataMap.put(ISPCSHOW, isPCShow.toString());

        taskDataMap.put(FROMHISTORY, String.valueOf(agentTaskHandleContext.isFromHistory()));
        taskDataMap.put(TASKTYPE, agentTaskHandleContext.getType());
        // 记录只读标识
        taskDataMap.put("onlyView", String.valueOf(agentTaskHandleContext.getOnlyView()));
        // 任务来源标识
        String taskSource = "";
        // The source is taken only from pending or historic task implementations. Any other
        // TaskInfo type caches an empty source, and submitTask passes that on as "taskSource".
        if (taskInfo instanceof TaskEntityImpl) {
            taskSource = ((TaskEntity) taskInfo).getSource();
        } else if (taskInfo instanceof HistoricTaskInstanceEntityImpl){
            taskSource = ((HistoricTaskInstanceEntity) taskInfo).getSource();
        }

        taskDataMap.put("taskSource",taskSource);

        return taskDataMap;
    }

    /**
     * @param taskDefinitionKey
     *            流程节点DefinitionKey
     * @return FlowElement
     */
    private FlowElement getFlowElement(String taskDefinitionKey) {
        // Returns null, and getTaskDataInfo ignores the returned value.
        return null;
    }
    /*--------------------------任务公共逻辑处理 end-------------------------*/

    /*--------------------------集成阶段处理 into-------------------------*/

    /**
     * 获取节点决策选项集合
     * @param flowElement 流程节点
     * @return 决策选项集合
     */
    @Override
    public List<DecisionOption> getDecisionOptions(FlowElement flowElement) {
        // Returns null without an override. putTaskDataIntoPageCache then serializes that null as
        // the cached decision option list.
        return null;
    }

    /*--------------------------集成阶段处理 end-------------------------*/
}
