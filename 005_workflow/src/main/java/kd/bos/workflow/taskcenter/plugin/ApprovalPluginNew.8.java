package kd.bos.workflow.taskcenter.plugin;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 填写任务审批意见实现类，根据这个类的进行各种任务情况效果的展示。
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

    public void showExtenBtns(String operation) {
        try {
            String billPageId = getPageCache().get("billPageId");
            if (WfUtils.isEmpty(billPageId)) {
                // Falls back to the page id that showMobileBillForExtendBtn cached for the mobile
                // bill summary. Without either id, no operation can be invoked.
                billPageId = getPageCache().get("billSummmaryForExtendBtn");
                if (WfUtils.isEmpty(billPageId)) {
                    getView()
                        .showErrorNotification(
                            ResManager.loadKDString("缺少pageId，请确保该单据或基础资料是否存在移动表单。", "ApprovalPluginNew_53",
                                "bos-wf-formplugin", new Object[0]));
                    return;
                }
            }
            Object result = invokeBillOperation(billPageId,
                operation.substring(operation.lastIndexOf('.') + 1), null);

            sendActionResultForBillOperation(result, billPageId);
        } catch (Exception e) {
            // 抛出的异常交给工作流框架处理
            Exception bizOperationException =
                new WFBizOperationException(e, WFErrorCode.businessOperationError(),
                    new Object[] {
                        WfUtils
                            .getOperationLocaleName(getPageCache().get("entitynumber"), operation)
                            .getLocaleValue(),
                        e.getMessage()});
            dealWithException(bizOperationException, null);
        }
    }

    protected void showMobileBillForExtendBtn(final TaskHandleContext taskHandleContext) {
        // The container is hidden first, so it stays hidden on every early return below.
        getView().setVisible(Boolean.FALSE, new String[] {"flex_forbillsummary"});
        if (!WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns()) {
            return;
        }
        String formkey = getPageCache().get("realFormKey");
        // The mobile summary is embedded only for form keys ending in "$" or containing
        // "billSummary", and only on audit tasks whose button model extends buttons and lists at
        // least one.
        if (WfUtils.isNotEmpty(formkey)
            && (formkey.endsWith("$") || formkey.contains("billSummary"))
            && taskHandleContext.getFlowElement() instanceof AuditTask) {
            AuditTask at = (AuditTask)taskHandleContext.getFlowElement();
            BtnModel btnModel = at.getBtnModel();
            if (btnModel == null || !btnModel.isExtendBtnsWhenMatch()
                || btnModel.getExtendBtns().isEmpty()) {
                return;
            }
            String entitynumber = getPageCache().get("entitynumber");
            String businesskey = getPageCache().get("businesskey");
            // The mobile form is looked up as the entity number plus "_mob". Nothing is shown when
            // no such form exists.
            String mobFormKey = entitynumber + "_mob";
            if (BillPagePluginUtil.isExistForFormId(mobFormKey)) {
                BillShowParameter parameter =
                    getBillShowParameter(Boolean.valueOf(false), businesskey, mobFormKey,
                        entitynumber);
                parameter.getOpenStyle().setTargetKey("flex_forbillsummary");
                parameter.getOpenStyle().setShowType(ShowType.InContainer);
                parameter.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
                parameter.setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
                // A fresh page id is generated and cached after the form is shown, so
                // showExtenBtns can address this embedded bill.
                String pageId = UUID.randomUUID().toString();
                parameter.setPageId(pageId);

                showForm(parameter);// 展示表单
                getPageCache().put("billSummmaryForExtendBtn", pageId);
            }
        }
    }

    public Boolean showSubmitTaskCoordinate(final String taskId,
        final ILocaleString taskCoordinateOpinion, final String taskCoordinateAttachmentName) {
        // 确认任务是否存在
        boolean exists = WfUtils.exist("wf_task", taskId);
        // Returns FALSE without calling the service when the task row is gone, for example because
        // someone else already handled it.
        if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理！",
                "ApprovalPluginNew_33", "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        Boolean isSuccess = Boolean.TRUE;
        try {
            FlowElement flow = getAuditTaskElements();
            // Bill fields are saved before the reply only when the node allows coordination to
            // modify fields. Otherwise the reply runs against the bill as already stored.
            if (flow instanceof UserTask && null != ((UserTask)flow).getAutoCoordinateModel()
                && ((UserTask)flow).getAutoCoordinateModel().isAutoCoordianteFieldModify()) {
                saveBillInfo(new HashMap<>(), flow);
            }
            // 流程接口调用要传移动或PC标识
            String client = RequestContext.get().getClient();
            RequestContext requestContext = RequestContext.get();
            requestContext.setClient(getTerminalWay());
            try {
                // The task service receives the mobile or PC terminal through the request context,
                // not as an argument.
                super.getTaskService().taskCoordinateReply(Long.parseLong(taskId), taskCoordinateOpinion,
                    getAttachmentInfos(taskCoordinateAttachmentName));
            } finally {
                RequestContext rc = RequestContext.get();
                rc.setClient(client);
            }
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            // 工作流的异常提示
            if (e instanceof WFEngineException) {
                getView().showErrorNotification(e.getMessage());
            } else {
                getView().showErrMessage(
                    ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25",
                        "bos-wf-formplugin", new Object[0]),
                    WfUtils.getExceptionStacktrace(e));
            }
        }
        return isSuccess;
    }

    protected List<HistoricAttachmentEntity> getAttachmentInfos(final String attachmentKey) {
        // Returns null, not an empty list, when the attachment field has no rows.
        List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos = null;
        DynamicObjectCollection cols =
            (DynamicObjectCollection)getModel().getValue(attachmentKey);
        if (cols.size() > 0) {
            // 设置附件
            taskCoordinateAttachmentInfos = new ArrayList<>();
            HistoricAttachmentEntity attachmentInfo = null;
            DynamicObject dynamicObject = null;
            Long attachmentId = null;
            ILocaleString attachmentName = null;
            for (final DynamicObject obj : cols) {
                // 获取附件id
                attachmentId = obj.getLong("fbasedataid_id");
                // 获取附件名称
                dynamicObject = (DynamicObject)obj.get("fbasedataid");
                // 设置HistoricAttachmentEntityImpl
                attachmentInfo = new HistoricAttachmentEntityImpl();
                // The name is set only when the base data object is loaded. The URL id is always
                // taken from the id column.
                if (null != dynamicObject) {
                    attachmentName = dynamicObject.getLocaleString("name");
                    attachmentInfo.setName(attachmentName);
                }
                attachmentInfo.setUrlId(attachmentId);
                taskCoordinateAttachmentInfos.add(attachmentInfo);
            }
            // Temporary attachments of this page are saved once, after all rows are collected, and
            // only when there is at least one attachment.
            AttachmentFieldServiceHelper.saveTempAttachments(getView().getPageId());
        }
        return taskCoordinateAttachmentInfos;
    }

    protected String getTaskCoordinaterpSucMsg(String userName) {
        // 当前处理人为系统
        if ("administrator".equals(userName)) {
            userName = ResManager.loadKDString("系统", "ApprovalPluginNew_47",
                "bos-wf-formplugin", new Object[0]);
        }
        final String tasCoordinateSucMsg =
            String.format(
                ResManager.loadKDString("已完成%1$s的邀请%2$s。", "ApprovalPluginNew_26",
                    "bos-wf-formplugin", new Object[0]),
                userName, WfConfigurationUtil.getCoordinateName());
        return tasCoordinateSucMsg;
    }

    // 获取标题
    public ILocaleString getCaptainForInitial(Map<String, Object> customParams,
        Boolean isPCShow) {
        ILocaleString caption = null;
        Object object = customParams.get("taskHandleContext");
        TaskHandleContext context =
            null != object ? (TaskHandleContext)object : null;
        // queryScene, put in by setPreOpenForm, is removed even when no caption can be built.
        customParams.remove("queryScene");// 清除不必要的参数
        // Returns null when there is no context or no task, and the caller then leaves the form
        // caption unchanged.
        if (null != context && context.getTask() != null) {
            caption = getCaptain(isPCShow, context);
        }
        return caption;
    }

    protected ILocaleString getCaptain(final Boolean isPCShow,
        final TaskHandleContext context) {
        TaskInfo entity = context.getTask();// 任务信息
        ILocaleString captain = null;
        ILocaleString entityNameLocal = entity.getEntityName();
        final ILocaleString entityName = WfUtils.isNotEmpty(entityNameLocal)
            ? entityNameLocal
            : WfUtils.getMultiLangValue("");
        // On PC, each language gets the applier, "的" and the entity name, for example "张三的报销单".
        // English puts spaces around the word. If the applier is empty in a language, only the
        // entity name is used.
        if (isPCShow) {
            // 默认名称= 申请人+单据名称。
            ILocaleString bizApplier = entity.getStartName();
            ILocaleString de = WfUtils.getPromptWordLocaleString("的",
                "MessageServiceUtil_1", "bos-wf-engine");
            String zhValue = String.format("%s%s",
                WfUtils.isNotEmpty(bizApplier.getLocaleValue_zh_CN())
                    ? bizApplier.getLocaleValue_zh_CN() + de.getLocaleValue_zh_CN()
                    : "",
                entityName.getLocaleValue_zh_CN());
            String twValue = String.format("%s%s",
                WfUtils.isNotEmpty(bizApplier.getLocaleValue_zh_TW())
                    ? bizApplier.getLocaleValue_zh_TW() + de.getLocaleValue_zh_TW()
                    : "",
                entityName.getLocaleValue_zh_TW());
            String enValue = String.format("%s%s",
                WfUtils.isNotEmpty(bizApplier.getLocaleValue_en())
                    ? bizApplier.getLocaleValue_en() + " " + de.getLocaleValue_en() + " "
                    : "",
                entityName.getLocaleValue_en());
            captain = WfUtils.getMultiLangValue(zhValue, twValue, enValue);

        } else {
            // On mobile, a deleted bill shows a not-exist prompt instead of the entity name.
            if (!context.getBillExist()) {
                captain =
                    WfUtils.getPromptWordLocaleString("单据不存在,可能已被删除",
                        "WFMultiLangConstants_12", "bos-wf-engine");
            } else {
                captain = entityName;
            }
        }
        return captain;
    }

    // 获取流程实例对应的业务申请人信息
    public Map<String, Object> getBizApplierInfo(final Long processInstanceId) {
        final RuntimeService runtimeService = getRuntimeService();
        Map<String, Object> bizApplierInfo = runtimeService.findBizApplierInfoByProcessInstanceId(processInstanceId);
        return bizApplierInfo;
    }

    public void setPreOpenForm(final PreOpenFormEventArgs e, Boolean isPCShow) {
        final FormShowParameter parameter = (FormShowParameter)e.getSource();
        Map<String, Object> customParams = parameter.getCustomParams();
        if (WfUtils.isEmptyForMap(customParams)) {
            customParams = new HashMap<>();
        }
        // queryScene and the context are placed in customParams only for caption building. The
        // context is removed again before the form opens.
        customParams.put("queryScene", "getCaptain");
        final TaskHandleContext context = getTaskInfo(customParams);
        customParams.put("taskHandleContext", context);
        final ILocaleString captain = getCaptainForInitial(customParams, isPCShow);

        // The caption is replaced only when it has a non-empty value in the current language.
        if (null != captain && !WfUtils.isEmpty(captain.getLocaleValue())) {
            parameter.setCaption(captain.getLocaleValue());// 设置标题
        }
        // 未传appId时设置应用
        if (null == parameter.getAppId()) {
            parameter.setAppId("wf");
        }
        customParams.remove("taskHandleContext");
        // The entity number, the control and extra approval plugins are added only when a task was
        // resolved.
        if (null != context && context.getTask() != null) {
            TaskInfo taskInfo = context.getTask();
            customParams.put("entityNumber", taskInfo.getEntityNumber());
            customParams.put("control", taskInfo.getControl());

            // 将自定义插件添加上去
            ApprovalPluginUtil.addExtraApprovalPluginsBeforeShowForm(parameter);
        }
    }

    /**
     * 设置任务处理界面的元素。
     */
    public void setTaskDealPanelDetail() {
        // 展示右侧处理面板设置部分
        Boolean showTaskDealPanel =
            Boolean.parseBoolean(getPageCache().get("showTaskDealPanel"));
        getView().setVisible(showTaskDealPanel, new String[] {"flexpanelap3"});

        // The transfer button is set only while the panel is visible.
        if (showTaskDealPanel) {
            // 转交
            getView().setVisible(Boolean.parseBoolean(getPageCache().get("btntransfer")),
                new String[] {"btntransfer"});
        }
    }

    public void showSubmitDataForMob(final IFormView view, final ILocaleString approvalMsg) {

        final Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // decision, isBackToBackVote and isYunzhijiaTask must be present, because toString on a
        // missing value throws.
        final String checkedValue = params.get("decision").toString();

        final String isPCShow = (String)params.get("isPCShow");
        getPageCache().put("taskid", (String)params.get("taskid"));
        getPageCache().put("executionid", (String)params.get("executionid"));
        getPageCache().put("businesskey", (String)params.get("businesskey"));
        getPageCache().put("isPCShow", isPCShow);
        final Object realFormKey = params.get("realFormKey");
        if (null != realFormKey) {
            getPageCache().put("realFormKey", realFormKey.toString());
        }

        boolean subscribeSign = false;
        Boolean isBackToBackVote =
            Boolean.valueOf(Boolean.parseBoolean(params.get("isBackToBackVote").toString()));
        Boolean isYunzhijiaTask =
            Boolean.parseBoolean(params.get("isYunzhijiaTask").toString());
        String nodeType =
            isYunzhijiaTask ? "YunzhijiaTask" : "AuditTask";

        // 添加对敏感提交的提示
        final boolean senstiveFieldChangeShow =
            ApprovalPluginUtil.senstiveFieldChangeShowForm(getView(), this, getTaskService(),
                getAuditType(checkedValue), "mob", nodeType);
        // When a sensitive-field prompt form is opened, submission stops here and nothing is
        // submitted.
        if (senstiveFieldChangeShow) {
            return;
        }

        // Signing is never requested on this mobile path, because subscribeSign stays false.
        final JSONObject arg = showSubmitApprovalData(approvalMsg, subscribeSign, view.getPageId(),
            checkedValue, getPageCache().get("dataItems"));
        arg.put("isPCShow", isPCShow);
        Boolean isSubmitSuccess = submitData(arg);
        // The success page is shown only after a successful submit. On failure the current view
        // stays open.
        if (isSubmitSuccess) {
            final String preTitle =
                ResManager.loadKDString("操作", "ApprovalPluginNew_29",
                    "bos-wf-formplugin", new Object[0]);
            ApprovalPluginUtil.showApprovalMobSuccessPage(preTitle, null, view);
        }
    }

    protected void setPageCacheData(final Map<String, Object> params) {
        // Only non-null parameters are copied as strings. Keys absent from params keep whatever
        // value the page cache already held.
        Map<String, String> cacheMap = new HashMap<>(15);
        Object object = params.get("billPageId");
        if (null != object) {
            cacheMap.put("billPageId", object.toString());
        }
        object = params.get("realFormKey");
        if (null != object) {
            cacheMap.put("realFormKey", object.toString());
        }
        object = params.get("processDefinitionId");
        if (null != object) {
            cacheMap.put("processDefinitionId", object.toString());
        }
        object = params.get("processInstanceId");
        if (null != object) {
            cacheMap.put("processInstanceId", object.toString());
        }
        object = params.get("taskdefinitionkey");
        if (null != object) {
            cacheMap.put("taskdefinitionkey", object.toString());
        }
        object = params.get("taskid");
        if (null != object) {
            cacheMap.put("taskid", object.toString());
        }
        object = params.get("user_ids");
        if (null != object) {
            cacheMap.put("user_ids", object.toString());
        }

        object = params.get("validateOperation");
        if (null != object) {
            cacheMap.put("validateOperation", object.toString());
        }

        object = params.get("currenttaskdefinitionkey");
        if (null != object) {
            cacheMap.put("currenttaskdefinitionkey", object.toString());
        }
        object = params.get("btnAllowNextPerson_blackList_list");
        if (null != object) {
            cacheMap.put("btnAllowNextPerson_blackList_list", object.toString());
        }
        object = params.get("btnAllowNextPerson_allowAnyOne");
        if (null != object) {
            cacheMap.put("btnAllowNextPerson_allowAnyOne", object.toString());
        }
        object = params.get("btnAllowNextPerson_allow_list");
        if (null != object) {
            cacheMap.put("btnAllowNextPerson_allow_list", object.toString());// 允许其它指定的人员
        }
        object = params.get("btnAllowNextPerson_allow_required_list");
        if (null != object) {
            cacheMap.put("btnAllowNextPerson_allow_required_list", object.toString());// 允许指定的人员必须选择
        }
        object = params.get("btnAllowNextPerson_allow_list_exist");
        if (null != object) {
            cacheMap.put("btnAllowNextPerson_allow_list_exist", object.toString());// 是否存在允许指定的人员
        }

        object = params.get("SUSPENSIONSTATE");
        if (object != null) {
            cacheMap.put("SUSPENSIONSTATE", object.toString());// 流程挂起状态
        }
        object = params.get("ACTIVESTATE");
        if (object != null) {
            cacheMap.put("ACTIVESTATE", object.toString());// 流程激活状态
        }
        object = params.get("BILLNO");
        if (object != null) {
            cacheMap.put("BILLNO", object.toString());// 单据编号
        }
        object = params.get("entitynumber");
        if (object != null) {
            cacheMap.put("entitynumber", object.toString());// 表单号
        }

        object = params.get("decisionsInfoMap");
        if (object != null) {
            cacheMap.put("decisionsInfoMap", object.toString());// 操作信息记录
        }
        object = params.get("businesskey");
        if (object != null) {
            cacheMap.put("businesskey", object.toString());// 业务数据标识
        }

        // The cache is written in a single put, and only when at least one value was copied.
        if (WfUtils.isNotEmptyForMap(cacheMap)) {
            getPageCache().put(cacheMap);
        }
    }

    // 获取当前选中行的下一处理人，并排除黑名单中的人员
    private List<Object> getCurrentSelectedPersonValue(String entryEntityName, String textFieldName,
        List blackList) {

        List<Object> selectedPersonValueForCurrentFinal = new ArrayList<>();
        List<Object> selectedPersonValueForCurrent = null;
        DynamicObject object = getSelectRowData(entryEntityName);
        if (null != object) {
            String nextNodeValue = object.get(textFieldName).toString();
            // The stored value has the form "ids_and_rest", with the ids joined by "、". For
            // example, "101、102_and_x" yields the ids "101" and "102".
            String nextDealPersonNumber = nextNodeValue.split("_and_")[0];
            if (WfUtils.isNotEmpty(nextDealPersonNumber)) {
                String[] selectedPersonValues = nextDealPersonNumber.split("、");
                Object[] params = Arrays.copyOf(selectedPersonValues, selectedPersonValues.length);
                selectedPersonValueForCurrent = Arrays.asList(params);
                // The unfiltered id strings are cached before blacklist filtering, so this cache
                // entry still holds ids that the returned list drops.
                getPageCache().put("selectedPersonValueForCurrent",
                    SerializationUtils.toJsonString(selectedPersonValueForCurrent));

                if (WfUtils.isEmptyForCollection(blackList) && null != selectedPersonValueForCurrent) {
                    for (String value : selectedPersonValues) {
                        if (null != value)
                            selectedPersonValueForCurrentFinal.add(Long.valueOf(value));
                    }
                } else {
                    Long personL = null;
                    boolean exist = false;
                    for (final String person : selectedPersonValues) {
                        exist = false;
                        personL = Long.valueOf(person);
                        for (final Object bl : blackList) {
                            // Blacklist entries are compared as Longs, so a string "102" in the
                            // blacklist removes person 102. For example, ids 101、102 with
                            // blacklist ["102"] give [101].
                            exist = null != bl ? (Long.valueOf(bl.toString()).equals(personL)) : false;
                            if (exist)
                                break;
                        }
                        if (!exist)
                            selectedPersonValueForCurrentFinal.add(personL);
                    }
                }
                return selectedPersonValueForCurrentFinal;
            }
        }
        return null;
    }

    // 获取选中的人员：当前选中行的人员加上必选人员，去重
    public List<Object> getSelectedPersonValues(final String entryEntityName, final String textFieldName) {
        List<Object> selectedPersonValuesForFinal = new ArrayList<>();
        // taskdefinitionkey
        String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
        // 删除人员处理
        List blackList = (List)WfUtils.transferToTypeValueFromStringValue(
            getPageCache().get("btnAllowNextPerson_blackList_list"
                + taskdefinitionkey),
            List.class);

        // 当前选中行的人员
        List<Object> selectedPersonValueForCurrent =
            getCurrentSelectedPersonValue(entryEntityName, textFieldName, blackList);
        if (WfUtils.isNotEmptyForCollection(selectedPersonValueForCurrent)) {
            selectedPersonValuesForFinal.addAll(selectedPersonValueForCurrent);
        }

        List requiredPerson = (List)WfUtils.transferToTypeValueFromStringValue(
            getPageCache().get(
                "btnAllowNextPerson_allow_required_list" + taskdefinitionkey),
            List.class);
        // 必选人员
        List<Object> selectedPersonValueForRequired =
            ParticipantRangeUtil.getRequiredSelectedPersonValues(blackList, taskdefinitionkey,
                requiredPerson);
        if (WfUtils.isNotEmptyForCollection(selectedPersonValueForRequired)) {
            // The required persons are cached under a key suffixed with the task definition key,
            // separately from the current-row selection.
            getPageCache().put(
                "selectedPersonValueForRequired" + taskdefinitionkey,
                SerializationUtils.toJsonString(selectedPersonValueForRequired));
            selectedPersonValuesForFinal.addAll(selectedPersonValueForRequired);
        }

        // Current-row persons come first, then required persons. distinct keeps the first
        // occurrence, so [101,103] plus [103,104] gives [101,103,104].
        return selectedPersonValuesForFinal.stream().distinct()
            .collect(Collectors.toList());
    }
}
