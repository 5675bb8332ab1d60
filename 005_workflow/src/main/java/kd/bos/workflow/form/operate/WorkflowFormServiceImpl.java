/*
 * Shows the flowchart of a bill's process instance and reads the bill's historic process
 * instances. viewFlowchart accepts either a page object or a page id. When no instance id is
 * given, it falls back to the newest instance found for the bill. It then opens either the default
 * flowchart view or the flowchart form in the given open style. getHiProcInstInfos only passes its
 * arguments on to OperateForWorkflowUtil.
 */
package kd.bos.workflow.form.operate;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.mvc.SessionManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.form.operate.util.OperateForWorkflowUtil;

public class WorkflowFormServiceImpl implements WorkflowFormService {

	/**
	 * The view is the page or its page id; without a process instance id the bill's running (else
	 * latest) audit flow is shown.
	 */
	@Override
	public void viewFlowchart(Object view, String entityNum, String billId, OpenStyle openStyle, Long procInstId) {
		// Any value that is not a view is turned into text and looked up as a page id in the
		// current session, without plugins; if no page is found, nothing is shown.
		IFormView formView = view instanceof IFormView ? (IFormView) view
				: SessionManager.getCurrent().getViewNoPlugin(String.valueOf(view));
		if (formView == null) {
			return;
		}
		Long instId = procInstId;
		if (WfUtils.isEmpty(instId)) {
			// Instances are sorted newest first by createdate, so the first one is taken; if the
			// bill has no instance, nothing is shown.
			List<HistoricProcessInstanceEntity> entities = getHiProcInstInfos(billId, "id,createdate", "createdate desc", true);
			if (entities == null || entities.isEmpty()) {
				return;
			}
			instId = entities.get(0).getId();
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCustomParam(PROCINSTID, String.valueOf(instId));
		parameter.setClientParam(PROCINSTID, String.valueOf(instId));
		parameter.setCustomParam(BILLID, billId);
		// Without an open style, ViewFlowchartUtil decides how to show the flowchart; with one,
		// the flowchart form is opened directly in that style.
		if (openStyle == null) {
			ViewFlowchartUtil.showFlowchart(formView, parameter);
		} else {
			parameter.setFormId(VIEWFLOWCHART_FORMID);
			parameter.setOpenStyle(openStyle);
			formView.showForm(parameter);
		}
	}

	@Override
	public List<HistoricProcessInstanceEntity> getHiProcInstInfos(String businessKey, String selectedFields,
			String orderBys, boolean currentRecord) {
		return OperateForWorkflowUtil.getHiProcInstInfos(businessKey, selectedFields, orderBys, currentRecord);
	}
}
