package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.utils.MobileFormUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Approval page plugin. It caches task and node data in the page cache and opens the bill page
 * inside the approval form.
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

	/**
	 * @Description 审批节点
	 */
	FlowElement elements = null;
	/**
	 * @Description 任务节点基本信息
	 */
	TaskHandleContext context = null;

	private void setPageCacheForTaskInfo(TaskHandleContext taskInfos, Map<String, Object> customParams) {
		TaskInfo entity = taskInfos.getTask();
		Map<String, String> cacheMap = new HashMap<String, String>(33);
		if (null != entity) {
			String entitynumber = entity.getEntityNumber();
			String businesskey = entity.getBusinessKey();
			Boolean isBillExist = taskInfos.getBillExist();
			Object onlyView = taskInfos.getOnlyView();
			String type = taskInfos.getType();
			Long taskid = taskInfos.getTaskId();
			Long processInstanceId = entity.getProcessInstanceId();
			Long executionid = entity.getExecutionId();
			Long processDefinitionId = entity.getProcessDefinitionId();
			// A missing definition key is cached as "", so getAuditTaskElements reads an empty
			// string rather than null.
			String taskdefinitionkey = null == entity.getTaskDefinitionKey() ? "" : entity.getTaskDefinitionKey();
			Long parenttaskid = entity.getParentTaskId();
			String entityname = entity.getEntityName().getLocaleValue();
			String subject = entity.getSubject().getLocaleValue();
			String startName = null;
			ILocaleString startNameLoc = entity.getStartName();
			if (null != startNameLoc) {
				startName = startNameLoc.getLocaleValue();
				// Some locale strings return the literal text "null" rather than a null reference,
				// so that text is treated as missing and the zh_CN value is used instead.
				if ("null".equals(startName)) {
					startName = startNameLoc.getLocaleValue_zh_CN();
				}
			}
			UserTask flowElement = taskInfos.getFlowElement();
			Long starterid = entity.getStarterId();
			Boolean isAllowTransfer = ApprovalPluginUtil.isAllowTransfer(flowElement, taskInfos.getTask());
			Boolean isAllowAddSign = Boolean.FALSE;
			String curNode = "";
			if (null != flowElement) {
				if (AuditTask.class.isInstance(flowElement)) {
					AuditTask auditElement = ((AuditTask) taskInfos.getFlowElement());
					isAllowAddSign = auditElement.isCountersigned();
				}
				curNode = flowElement.getNumber();
			}
			Boolean isDelegateTask = taskInfos.getDelegate();
			cacheMap.put("isDelegateTask", null == isDelegateTask ? "false" : isDelegateTask.toString());
			// A delegated task never allows add-sign, even when the audit node is countersigned;
			// the "allowaddsign" entry is written only after this override.
			if (isDelegateTask != null && isDelegateTask) {
				isAllowAddSign = Boolean.FALSE;
			}
			cacheMap.put("allowaddsign", String.valueOf(isAllowAddSign));
			cacheMap.put("isAllowTransfer", String.valueOf(isAllowTransfer));
			cacheMap.put("taskid", String.valueOf(taskid));
			cacheMap.put("businesskey", businesskey);
			cacheMap.put("executionid", String.valueOf(executionid));
			cacheMap.put("processInstanceId", String.valueOf(processInstanceId));
			cacheMap.put("processDefinitionId", String.valueOf(processDefinitionId));
			cacheMap.put("taskdefinitionkey", taskdefinitionkey);
			cacheMap.put("fromHistory", String.valueOf(taskInfos.isFromHistory()));
			cacheMap.put("entitynumber", entitynumber);
			cacheMap.put("entityname", WfUtils.isNotEmptyString(entityname) ? entityname : "");
			cacheMap.put("startName", WfUtils.isNotEmpty(startName) ? startName : "");
			cacheMap.put("subject", WfUtils.isNotEmpty(subject) ? subject : "");
			cacheMap.put("starterid", WfUtils.isNotEmpty(starterid) ? starterid.toString() : "");
			// An empty parent task id is stored as "0".
			cacheMap.put("parenttaskid", WfUtils.isEmpty(parenttaskid) ? "0" : String.valueOf(parenttaskid));
			cacheMap.put("onlyView", onlyView.toString());
			cacheMap.put("tasktype", type);
			if (WfUtils.isNotEmpty(entity.getValidateOperation())) {
				cacheMap.put("validateOperation", entity.getValidateOperation());
			}
			cacheMap.put("isBillExist", isBillExist.toString());
			Boolean isPCShow = taskInfos.getPcShow();
			cacheMap.put("isPCShow", isPCShow.toString());
			// The mobile subject is fetched only on mobile and only when the bill exists.
			if (!isPCShow && null != isBillExist && isBillExist) {
				String subjectformob = null;
				ILocaleString mobSubject = super.getTaskService().getSubjectValue(businesskey, entitynumber, Boolean.FALSE);
				if (mobSubject != null) {
					subjectformob = mobSubject.getLocaleValue();
				}
				cacheMap.put("subjectformob", subjectformob);
			}
			String formKey = taskInfos.getFormKey();
			if (WfUtils.isNotEmpty(formKey)) {
				cacheMap.put("formkey", formKey);
			}
			String mobileFormKey = taskInfos.getMobileFormKey();
			if (WfUtils.isNotEmpty(mobileFormKey)) {
				cacheMap.put("mobileformkey", mobileFormKey);
			}

			// This is the platform-specific key that showBillPage reads back from the page cache.
			String realFormKey = null;
			if (isPCShow) {
				realFormKey = formKey;
			} else {
				realFormKey = mobileFormKey;
			}
			cacheMap.put("realFormKey", realFormKey);
			cacheMap.put("SUSPENSIONSTATE", entity.getSuspensionState());
			cacheMap.put("ACTIVESTATE", String.valueOf(entity.isActive()));
			cacheMap.put("BILLNO", entity.getBillNo());
			cacheMap.put("CURNODE", curNode);
			cacheMap.put("processingMobilePage", entity.getProcessingMobilePage());
			if (entity instanceof HistoricTaskInstanceEntity) {
				Long assigneeId = ((HistoricTaskInstanceEntity) entity).getAssigneeId();
				if (WfUtils.isNotEmpty(assigneeId)) {
					cacheMap.put("assigneeid", assigneeId.toString());
				}
			}
		} else if (null != taskInfos) {
			Object taskId = customParams.get("taskId");
			if (WfUtils.isEmptyString(taskId)) {
				taskId = customParams.get("tId");
			}
			if (WfUtils.isNotEmptyString(taskId)) {
				cacheMap.put("taskid", taskId.toString());
			}
			Object processInstanceId = customParams.get("processInstanceId");
			if (WfUtils.isNotEmptyString(processInstanceId)) {
				cacheMap.put("processInstanceId", processInstanceId.toString());
			}
		}

		// These two entries are written whether or not a task entity was found.
		cacheMap.put("isShowByURL", String.valueOf(taskInfos.isShowByURL()));
		cacheMap.put("isTaskExist", String.valueOf(taskInfos.getTaskExist()));
		WfUtils.getCacheMapForFilter(cacheMap);

		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			super.getPageCache().put(cacheMap);
		}
	}


	/**
	 * 
	 * @Description 显示其他单据页面
	 * 
	 */
	protected void showOtherBill(String formkey) {
		// 隐藏原移动页面
		super.getView().setVisible(Boolean.FALSE, new String[] { "flexpanel_yyym" });
		// The HTML panel and the mobile page panel are shown one at a time; showBillPage switches
		// them the other way.
		super.getView().setVisible(Boolean.TRUE, new String[] { "flexpanel_html" });
		Html htmlap = (Html) super.getView().getControl("htmlap");
		htmlap.setConent("<iframe style=\"width:100%;height:100%\" src=" + formkey + "></iframe>");
	}

	/**
	 * @Description云之家单据接入参数缓存
	 *
	 */
	private void setPageCacheForYzj(UserTask element, Map<String, String> cacheMap) {
		Boolean isYunzhijiaTask = Boolean.FALSE;
		Boolean isBackToBackVote = Boolean.FALSE;
		// Back-to-back voting is reported only for Yunzhijia tasks and is false for every other
		// node type.
		if (YunzhijiaTask.class.isAssignableFrom(element.getClass())) {
			isYunzhijiaTask = Boolean.TRUE;
			if (((YunzhijiaTask) element).getBackToBackVote()) {
				isBackToBackVote = Boolean.TRUE;
			}
		}
		cacheMap.put("isYunzhijiaTask", isYunzhijiaTask.toString());
		cacheMap.put("isBackToBackVote", isBackToBackVote.toString());
	}

	/**
	 * @Description 获取任务信息
	 *
	 */
	protected TaskHandleContext getTaskHandleContext() {
		// The context is built from the show parameters once and then reused.
		if (context != null) {
			return context;
		}

		Map<String, Object> customParams = super.getView().getFormShowParameter().getCustomParams();
		ApprovalPluginUtil.getTypeFromParams(customParams);
		context = getTaskInfoByParams(customParams);

		return context;
	}

	/**
	 * @Description 获取节点相关信息
	 *
	 */
	public FlowElement getAuditTaskElements() {
		// The node is looked up once per plugin instance. The lookup reads keys written by
		// setPageCacheForTaskInfo, so that method must have run first.
		if (elements != null) {
			return elements;
		}

		Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
		Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
		String taskdefinitionkey = getPageCache().get("taskdefinitionkey");

		elements = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, null);
		return elements;
	}

	/**
	 * @Description 设置按钮及按钮面板是否显示
	 *
	 */
	protected void setPageCacheForElementButtonVisible(UserTask element, Map<String, String> cacheMap, TaskHandleContext context) {
		// Caches the visibility of the transfer, coordinate and circulate buttons, the deal panel,
		// and the manual-suspend state.
		Boolean isAuditTask = AuditTask.class.isInstance(element);
		Boolean btntransferVisible = ApprovalPluginUtil.isAllowTransfer(element, context.getTask());
		Boolean btnCoordinateVisible = element.isAllowCoordinate();
		Boolean isShowTaskDealPanelFinal = Boolean.FALSE;

		// 如果是审核任务，则按照是否允许转发参考来判定是否显示处理意见的转发按钮
		if (isAuditTask) {
			// The panel flag copies the transfer permission before the delegate override below, so
			// on a delegated audit task the panel can stay visible while the transfer button is
			// hidden.
			isShowTaskDealPanelFinal = btntransferVisible;
		}

		// 加签的任务不允许转办、协同
		String isDelegateTask = getPageCache().get("isDelegateTask");
		// This reads the flag written by setPageCacheForTaskInfo; a missing or "false" value
		// leaves the buttons as computed.
		if (!WfUtils.isEmpty(isDelegateTask) && Boolean.parseBoolean(isDelegateTask)) {
			btntransferVisible = Boolean.FALSE;
			btnCoordinateVisible = Boolean.FALSE;
		}
		// 传阅按钮
		Boolean isShowCirculateBtn = ApprovalPluginUtil.isAllowCirculate(element, context.getTask());
		Boolean isManualSuspend = isManualSuspend();
		cacheMap.put("btntransfer", btntransferVisible.toString());
		cacheMap.put("btncoordinate", btnCoordinateVisible.toString());
		cacheMap.put("showTaskDealPanel", isShowTaskDealPanelFinal.toString());
		cacheMap.put("btncirculation", isShowCirculateBtn.toString());
		cacheMap.put("manualSuspend", isManualSuspend.toString());
	}

	/**
	 * @Description 是否手动挂起
	 *
	 */
	protected boolean isManualSuspend() {
		boolean isManualSuspend = false;
		String suspensionState = getPageCache().get("SUSPENSIONSTATE");
		// A task counts as manually suspended only when the cached state equals the SUSPENDED
		// state code.
		if (WfUtils.isNotEmpty(suspensionState) && ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState)) {
			isManualSuspend = true;
		}
		return isManualSuspend;
	}

	/**
	 * @Description 初始化页面审批决策表达式
	 *
	 * @param cacheMap 缓存Map
	 * 
	 */
	private void setApprovalDecisionsByInit(UserTask elements, Map<String, String> cacheMap) {
		List<Map<String, Object>> decisionList = new ArrayList<Map<String, Object>>();
		HashMap<String, Object> mapParam = null;
		Map<String, Boolean> decisionIsMore = new HashMap<>();
		Map<String, Object> decisionsInfoMap = new HashMap<>();
		int decisionApproval = 0;
		int decisionReject = 0;
		int decisionTerminate = 0;
		String decisionValue = null;
		String decisionText = null;
		Boolean isSelect = Boolean.FALSE;
		String auditType = null;
		List<DecisionOption> decisionOptions = elements.getDecisionOptions();
		// The options are serialized to the page cache even when the list is null or empty.
		getPageCache().put("decisionOptions", SerializationUtils.toJsonString(decisionOptions));
		if (null == decisionOptions || 0 == decisionOptions.size()) {
		} else {
			Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
			String multiKey = null;
			ILocaleString decisionName = null;
			boolean cancelDefaultDecision = WfConfigurationUtil.isCancelDefaultDecision();
			for (DecisionOption d : decisionOptions) {
				auditType = d.getAuditType();
				// Options without an audit type are neither listed nor counted.
				if (WfUtils.isEmpty(auditType)) {
					continue;
				}
				multiKey = BpmnModelUtil.getDecisionNameMultiKey(elements.getId(), d.getId());
				decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, d.getName());
				if (null != decisionName) {
					decisionText = decisionName.getLocaleValue();
				} else {
					decisionText = d.getName();
				}
				// The value joins text, number and audit type, e.g. "Agree", "D1" and "approve"
				// give "Agree_and_D1_and_approve".
				decisionValue = decisionText + "_and_" + d.getNumber()
						+ "_and_" + auditType;
				mapParam = new HashMap<>();
				mapParam.put("approvaldecisionvalue", decisionValue);
				mapParam.put("approvaldecisiontext", decisionText);
				mapParam.put(d.getNumber(), decisionName);

				// Only the first default decision is selected. Any later option that is also
				// marked default is stored as not selected.
				if (!cancelDefaultDecision && !isSelect && d.isDefaultDecision()) {
					isSelect = Boolean.TRUE;
					mapParam.put("approvaldecisionselect", isSelect);
				} else {
					mapParam.put("approvaldecisionselect", Boolean.FALSE);
				}
				decisionList.add(mapParam);
				// The key is the lower-cased decision number plus "mobMode", e.g. "D1" gives
				// "d1mobMode".
				cacheMap.put(d.getNumber().toLowerCase() + "mobMode", decisionValue);
				if ("approve".equals(auditType))
					decisionApproval++;
				if ("reject".equals(auditType))
					decisionReject++;
				if ("terminate".equals(auditType))
					decisionTerminate++;
			}
			// If no option was marked as default, the first collected decision is preselected.
			// That option is the first one with an audit type, not the first option in the list.
			if (!cancelDefaultDecision && !isSelect) {
				decisionList.get(0).put("approvaldecisionselect", !isSelect);
			}
		}
		// Approve options are counted on their own, while reject and terminate are counted
		// together. One reject option and one terminate option therefore set
		// decisionNotApprovalMore to true.
		decisionIsMore.put("decisionApprovalMore", decisionApproval > 1);
		decisionIsMore.put("decisionNotApprovalMore",
				(decisionReject + decisionTerminate) > 1);
		decisionsInfoMap.put("decisionIsMore", decisionIsMore);
		decisionsInfoMap.put("decisionList", decisionList);
		cacheMap.put("decisionsInfoMap", SerializationUtils.toJsonString(decisionsInfoMap));
	}

	/**
	 * @Description 显示单据页面
	 *
	 * @param context 任务数据
	 * 
	 */
	private void showBillPage(TaskHandleContext context) {
		// 显示移动页面
		super.getView().setVisible(Boolean.TRUE, new String[] { "flexpanel_yyym" });
		super.getView().setVisible(Boolean.FALSE, new String[] { "flexpanel_html" });
		boolean isShowBillPage = false;
		// A null context counts as a missing bill.
		Boolean isBillExist = null == context ? Boolean.FALSE : context.getBillExist();
		String formkey = getPageCache().get("realFormKey");

		if (isBillExist && WfUtils.isNotEmpty(formkey) & null != context) {
			Boolean isPCShow = context.getPcShow();
			TaskInfo task = context.getTask();
			String businesskey = task.getBusinessKey();
			Long processDefinitionId = task.getProcessDefinitionId();
			String taskDefinitionKey = task.getTaskDefinitionKey();
			Long processInstanceId = task.getProcessInstanceId();
			// On mobile, a form key ending in "$" names a bill summary config, e.g. "sum01$" gives
			// "sum01". This branch returns early, so the visibility handling at the end of the
			// method does not run for it.
			if (!isPCShow && formkey.endsWith("$")) {
				String billSummaryNumber = formkey.substring(0, formkey.length() - 1);
				QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
				boolean exists = QueryServiceHelper.exists("wf_mbillsummary_cfg", new QFilter[] { qfilter });
				if (exists) {
					String targetKey = "flexpanel_yyym";
					showBillPageForSummary(formkey, businesskey, task, context, isPCShow, targetKey);
				} else {
					setBillExceptionInfo(isShowBillPage, isBillExist, "flexpanelap_billexception",
							"label_noshowbillpage",
							"flexpanelap_billnotexist",
							"imageap_billnotexist", "flexpanel_yyym");
				}
				return;
			} else if (formkey.contains("billSummary") || ApprovalPluginUtil.isExistForFormId(formkey)) { // 如果移动端表单是扩展表单
				String entitynumber = task.getEntityNumber();
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entitynumber);
				// 如果移动端表单是单据类型主实体
				Boolean isShowExtbtns = Boolean.TRUE;
				Map<String, String> cacheMap = new HashMap<String, String>();
				// Only bill entity types open a page. For any other type, isShowBillPage stays
				// false and showExtbtns is cached as true.
				if (entityType instanceof BillEntityType) {
					FormShowParameter para_base = null;
					if (formkey.contains("billSummary")) {
						logger.info("ApprovalPlugin---\u8fdb\u5165\u5355\u636e\u6458\u8981\u4fe1\u606f");
						isShowExtbtns = Boolean.FALSE;
						List<String> disVisbleNumber = getDisVisbleNumbersForBill(context.getFlowElement(),
								isPCShow);
						// 从billSummary_@_之后获取单据摘要编码
						String billSummaryKey = "billSummary_@_";
						String billSummaryNumber = null;
						// A key such as "billSummary_@_sum01" yields "sum01". Without that marker,
						// the first key in the entity's bill summary map is used.
						if (formkey.contains(billSummaryKey)) {
							billSummaryNumber = formkey.split(billSummaryKey)[1];
						} else {
							Map<String, String> billSummarys = MobileFormUtils.getBillSummarys(entitynumber);
							if (null != billSummarys && 0 != billSummarys.size()) {
								Set<String> billSummaryKeys = billSummarys.keySet();
								Iterator<String> billSummaryIte = billSummaryKeys.iterator();
								billSummaryNumber = billSummaryIte.next();
							}
						}
						para_base = getBillShowParameterForSummary(entitynumber, businesskey, disVisbleNumber, billSummaryNumber);

					} else {
						logger.info("ApprovalPlugin---\u8fdb\u5165\u79fb\u52a8\u9875\u9762\u4fe1\u606f");
						para_base = getBillShowParameter(isPCShow, businesskey, formkey, entitynumber, context);
						// 添加控制插件处理移动页面信息
						para_base.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
						// 设置移动页面参数
						para_base.setCustomParam("processDefinitionId", processDefinitionId);
						para_base.setCustomParam("processInstanceId", processInstanceId);
						para_base.setCustomParam("taskDefinitionKey", taskDefinitionKey);
						para_base.setCustomParam("formkey", formkey);
						para_base.setCustomParam("businessKey", businesskey);
						// The bill opens read-only for bill-view requests, history tasks, or a
						// suspended task.
						para_base.setCustomParam("onlyView", context.getBillView() || context.isFromHistory()
								|| ManagementConstants.SUSPENDED.getStateCode().equals(getPageCache().get("SUSPENSIONSTATE")));
						para_base.setCustomParam("pcShow", isPCShow);
						para_base.setCustomParam("taskid", context.getTaskId());
						// 对“待领、经办中”任务的单据页面的按钮进行特殊处理
						para_base.setCustomParam("showBillBtnsWhenToApplyOrApplyed", getShowBillBtnsWhenToApplyOrApplyedValue(isPCShow));
						String type = context.getType();
						// Tasks in the "toApply" and "applyed" lists get special bill-button
						// handling unless this page was opened with type "dynnApply".
						if (("applyed".equals(type) || "toApply".equals(type)) && !"dynnApply".equals(super.getView().getFormShowParameter().getCustomParam("type"))) {
							para_base.setCustomParam("istoapplyorapplyed", Boolean.TRUE);
						}
					}
					String billPageId = ApprovalPluginUtil.getBillPageId();
					para_base.setStatus(OperationStatus.VIEW);
					String appId = WfUtils.getAppIdForEntity(entitynumber);
					if (WfUtils.isNotEmptyString(appId)) {
						para_base.getCustomParams().put("ServiceAppId", appId);
					}
					para_base.setPageId(billPageId);
					para_base.getOpenStyle().setTargetKey("flexpanel_yyym");
					para_base.getOpenStyle().setShowType(ShowType.InContainer);
					cacheMap.put("billPageId", billPageId);
					isShowBillPage = true;
					// The "appnumber" process variable replaces appId only for the permission
					// check; ServiceAppId has already been set from the entity.
					String processinstanceId = getPageCache().get("processInstanceId");
					if (WfUtils.isNotEmpty(processinstanceId)) {
						String t = (String) context.getVaraibleValue("appnumber");
						if (WfUtils.isNotEmpty(t)) {
							appId = t;
						}
					}
					// No permission-check app is passed when the app is "bos", compared without
					// regard to case.
					if (!"bos".equalsIgnoreCase(appId)) {
						para_base.setCustomParam("checkRightAppId", appId);
					}
					ArchiveFormService.create().setArchiveRouteInfo(getView(), para_base);
					this.showForm(para_base);
				} 
				cacheMap.put("showExtbtns", isShowExtbtns.toString());
				if (WfUtils.isNotEmptyForMap(cacheMap)) {
					super.getPageCache().put(cacheMap);
				}
			}
			// PC only toggles the "no bill page" label, while mobile shows the exception panels
			// instead.
			if (isPCShow) {
				getView().setVisible(!isShowBillPage, new String[] { "label_noshowbillpage" });
			} else {
				setBillExceptionInfo(isShowBillPage, isBillExist, "flexpanelap_billexception",
						"label_noshowbillpage",
						"flexpanelap_billnotexist",
						"imageap_billnotexist", "flexpanel_yyym");
			}
		}
	}

	/**
	 * Returns the field numbers the node hides for the given platform. The list is empty when
	 * there is no bill setting or no config for that platform.
	 */
	private List<String> getDisVisbleNumbersForBill(UserTask currentNode, Boolean pcShow) {
		List<String> disVisbleNumber = new ArrayList<String>();
		BillSetting billSetting = currentNode.getBillSetting();
		if (billSetting == null) {
			return disVisbleNumber;
		}

		if (pcShow) {
			List<BillPageAttributeConfigEntity> pcConfigs = billSetting.getPageAttrConfig();
			if (pcConfigs == null || pcConfigs.isEmpty()) {
				return disVisbleNumber;
			}
			for (BillPageAttributeConfigEntity cfg : pcConfigs) {
				if (cfg.isHide()) {
					disVisbleNumber.add(cfg.getFieldnumber());
				}
			}
		} else {
			List<BillPageAttributeConfigEntity> mobileConfigs = billSetting.getMobilePageAttrConfig();
			if (mobileConfigs == null || mobileConfigs.isEmpty()) {
				return disVisbleNumber;
			}
			for (BillPageAttributeConfigEntity cfg : mobileConfigs) {
				if (cfg.isHide()) {
					disVisbleNumber.add(cfg.getFieldnumber());
				}
			}
		}
		return disVisbleNumber;

	}

}
