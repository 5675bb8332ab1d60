/*
 * Task handling context that adds a BPMN model, the current user task element and process
 * variables to the agent context, and resolves the PC and mobile form keys lazily. Either getter
 * calls setUpFormKey when its own key is empty, and that call fills both keys at once. The keys
 * come from the user task's bill setting or else from the task, are then overridden by the
 * configuration center, and are then filled from the bill subject or the entity number. The flow
 * element or task should therefore be set before the first getter call, because the resolved keys
 * stay in the inherited fields afterwards.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TaskHandleContext extends AgentTaskHandleContext {
	private BpmnModel bpmnModel = null;
	private UserTask flowElement;
	/**
	 * Replaced as a whole by setVariables rather than merged.
	 */
	protected Map<String,Object> varaibles = new HashMap<>();//流程变量
	
	
	public BpmnModel getBpmnModel() {
		return bpmnModel;
	}

	public void setBpmnModel(BpmnModel bpmnModel) {
		this.bpmnModel = bpmnModel;
	}

	public UserTask getFlowElement() {
		return flowElement;
	}

	public void setFlowElement(UserTask flowElement) {
		this.flowElement = flowElement;
	}

	@Override
	public String getFormKey() {

		// setUpFormKey rewrites both keys, so a call triggered by an empty formKey can also
		// replace a mobile key that was already set.
		if (WfUtils.isEmpty(formKey)) {
			setUpFormKey();
		}
		return formKey;

	}

	@Override
	public String getMobileFormKey() {
		if (WfUtils.isEmpty(mobileFormKey)) {
			setUpFormKey();
		}
		return mobileFormKey;
	}

	private void setUpFormKey() {
		String entityNumber = null;
		// The user task's bill setting is used unless the element's type is "BillTask". With
		// neither that nor a task, both keys become null and entityNumber stays null, so the
		// method returns right after.
		if (flowElement != null && flowElement.getBillSetting() != null && !"BillTask".equals(flowElement.getType())) {
			entityNumber = flowElement.getEntityNumber();
			formKey = flowElement.getBillSetting().getFormKey();
			mobileFormKey = flowElement.getBillSetting().getMobilFormKey();
		} else if (task == null) {
			formKey = null;
			mobileFormKey = null;
		} else {
			entityNumber = task.getEntityNumber();
			formKey = task.getFormKey();
			mobileFormKey = task.getMobileFormKey();
		}

		//单据编号为空时不再继续查找
		if (WfUtils.isEmpty(entityNumber)) {
			return;
		}
		// A configuration-center approval form key overrides the PC key taken from the element or
		// task; the mobile key is not affected.
		String confCenterFormKey = WfConfigurationUtil.getApprovalFormKey(entityNumber);
		if (WfUtils.isNotEmpty(confCenterFormKey)) {
			formKey = confCenterFormKey;
		}

		boolean isNotExistForFormKey = notExistForFormKey();

		boolean isNotExistForMobileFormKey = notExistForMobileFormKey();

		// The bill subject is looked up only if at least one key is missing or names no existing
		// form. Only the missing key is replaced, and it is then rechecked.
		if (isNotExistForFormKey || isNotExistForMobileFormKey) {
			WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
			BillSubjectModelEntity billSubjectModelEntity = wfService.getTaskService()
					.findBillSubjectByEntityNumber(entityNumber);
			if (null != billSubjectModelEntity) {
				if (isNotExistForFormKey) {
					formKey = billSubjectModelEntity.getFormKey();
					isNotExistForFormKey = notExistForFormKey();
				}
				if (isNotExistForMobileFormKey) {
					mobileFormKey = billSubjectModelEntity.getMobileFormKey();
					isNotExistForMobileFormKey = notExistForMobileFormKey();
				}
			}
		}
		// Whatever is still missing after the bill subject lookup falls back to the entity number,
		// with "_mob" added for mobile.
		if (isNotExistForFormKey) {
			formKey = entityNumber;
		}
		if (isNotExistForMobileFormKey) {
			mobileFormKey = entityNumber + "_mob";
		}

	}
	
	/**
	 * 设置当前的流程变量
	 */
	public void setVariables(Map<String,Object> variables){
		this.varaibles = variables;
	}
	
	/**
	 * 获取流程变量
	 */
	public Map<String,Object> getVaraibles(){
		return this.varaibles;
	}
	/**
	 * 提供获取某个指定key值的流程变量的方法
	 */
	public Object getVaraibleValue(String key){
		return varaibles.get(key);
	}

	private boolean notExistForFormKey() {
		// A PC key counts as missing when it is empty or when BillPagePluginUtil reports no form
		// with that id.
		return WfUtils.isEmpty(formKey) || !BillPagePluginUtil.isExistForFormId(formKey);
	}

	/*
	 * 单据汇总：以$结尾时，$前面为移动端单据汇总配置的编号
	 */
	private boolean notExistForMobileFormKey() {
		// For example, "abc$" passes only if number "abc" exists in wf_mbillsummary_cfg. Any key
		// containing "billSummary" passes without a lookup, and any other key must be an existing
		// form id.
		if (WfUtils.isEmpty(mobileFormKey)) {
			return true;
		} else if (mobileFormKey.endsWith("$")) {
			String billSummaryNumber = mobileFormKey.substring(0, mobileFormKey.length() - 1);
			QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
			return !QueryServiceHelper.exists("wf_mbillsummary_cfg", new QFilter[] { qfilter });
		} else if (mobileFormKey.contains("billSummary")) {
			return false;
		}
		return !BillPagePluginUtil.isExistForFormId(mobileFormKey);
	}

}
