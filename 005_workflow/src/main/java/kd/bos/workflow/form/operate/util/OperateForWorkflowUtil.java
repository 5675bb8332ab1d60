/*
 * Helpers for workflow operations on forms. They resolve the primary key of the single selected
 * row from a list or bill view, map that key to a bill id through a configured field, count
 * distinct selected keys, and query historic audit-flow process instances for a business key.
 * getSelectedRowId relies on getSelectedRowSize, so several selected rows that share one key count
 * as a single selection. getHiProcInstInfos runs up to four queries against wf_hiprocinst. It
 * builds a combined filter from the first two and applies it in the last ones.
 */
package kd.bos.workflow.form.operate.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class OperateForWorkflowUtil {
	/**
	 * On a list view the key is returned only when exactly one distinct key is selected. On a bill
	 * view it is the model's key. Any other view type gives null.
	 */
	public static Object getSelectedRowId(IFormView view) {
		Object rowId = null;
		if (view instanceof IListView) {
			IListView listView = (IListView) view;
			ListSelectedRowCollection rows = listView.getSelectedRows();
			int size = getSelectedRowSize(rows);
			// For example, no rows gives 0, and two rows with different keys give 2; both return
			// null.
			if (size != 1) {
				return null;
			}
			ListSelectedRow selectedRow = rows.get(0);
			if (null == selectedRow) {
				return null;
			}
			rowId = selectedRow.getPrimaryKeyValue();
		} else if (view instanceof IBillView) {
			IBillModel billModel = (IBillModel) view.getModel();
			rowId = billModel.getPKValue();
		}
		return rowId;
	}

	/**
	 * When either name is empty, or no record loads for the key, the input key is returned
	 * unchanged. Otherwise the value of billIdField on that record is returned.
	 */
	public static Object getRealBillId(Object selectedRowId, String entityName, String billIdField) {
		if (WfUtils.isEmpty(billIdField) || WfUtils.isEmpty(entityName)) {
			return selectedRowId;
		}
		DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(selectedRowId, entityName, billIdField);
		if (null == dynObj) {
			return selectedRowId;
		}
		return dynObj.get(billIdField);
	}

	/**
	 * Counts distinct primary keys rather than rows, and skips null entries. For example, rows
	 * with keys 5, 5 and 7 give 2. A single-element collection returns 1 without looking at the
	 * element.
	 */
	public static int getSelectedRowSize(ListSelectedRowCollection rows) {
		if (rows == null || rows.isEmpty()) {
			return 0;
		}
		if (rows.size() == 1) {
			return 1;
		}
		Set<Object> ids = new HashSet<Object>(rows.size());
		for (ListSelectedRow row : rows) {
			if (null == row) {
				continue;
			}
			ids.add(row.getPrimaryKeyValue());
		}
		return ids.size();
	}

	/**
	 * Collects audit-flow instances of businessKey from three sources: those with no parent, those
	 * whose parent is not an audit flow, and those started under a business flow with the same
	 * key. With currentRecord set, only unfinished instances are requested first. Returns null
	 * when the key has no audit-flow instance at all.
	 */
	public static List<HistoricProcessInstanceEntity> getHiProcInstInfos(String businessKey, String selectedFields,
			String orderBys, boolean currentRecord) {

		WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
		RepositoryService repositoryService = workflowService.getRepositoryService();
		QFilter[] qFilters = { new QFilter("businesskey", "=", businessKey),
				new QFilter("processtype", "=", ProcessType.AuditFlow.name()) };
		List<HistoricProcessInstanceEntity> entities = repositoryService.findEntitiesByFilters("wf_hiprocinst",
				qFilters, "id, superprocessinstanceid", null);
		if (null == entities || entities.isEmpty()) {
			// With no audit-flow instance the later queries are skipped, and the caller gets null
			// rather than an empty list.
			return null;
		}
		List<Long> ids = new ArrayList<Long>(entities.size());
		Long id = null;
		Long superProcessInstanceId = null;
		HistoricProcessInstanceEntity entityForParent = null;
		for (HistoricProcessInstanceEntity entity : entities) {
			if (null == entity) {
				continue;
			}
			id = entity.getId();
			if (WfUtils.isEmpty(id)) {
				continue;
			}
			superProcessInstanceId = entity.getSuperProcessInstanceId();
			if (WfUtils.isEmpty(superProcessInstanceId)) {
				ids.add(id);
			} else {
				// A sub-instance is kept only when its parent loads and is not itself an audit
				// flow. Audit flows nested in another audit flow are left out, as are those whose
				// parent record cannot be found.
				entityForParent = (HistoricProcessInstanceEntity) repositoryService.findEntityById(superProcessInstanceId,
						"wf_hiprocinst", "processtype");
				if (null == entityForParent) {
					continue;
				}
				if (!ProcessType.AuditFlow.name().equals(entityForParent.getProcessType())) {
					ids.add(id);
				}
			}
		}
		QFilter auditFlowQFilter = new QFilter("id", "in", ids);
		QFilter bizFlowQFilter = null;
		qFilters = new QFilter[] { new QFilter("businesskey", "=", businessKey),
				new QFilter("processtype", "=", ProcessType.BizFlow.name()) };
		// Business-flow instances of the same key; their ids select the audit flows started
		// beneath them.
		entities = repositoryService.findEntitiesByFilters("wf_hiprocinst", qFilters, "id", null);
		if (null != entities && !entities.isEmpty()) {
			ids = new ArrayList<Long>(entities.size());
			for (HistoricProcessInstanceEntity entity : entities) {
				if (null == entity) {
					continue;
				}
				id = entity.getId();
				if (WfUtils.isEmpty(id)) {
					continue;
				}
				ids.add(id);
			}
			if (!ids.isEmpty()) {
				bizFlowQFilter = new QFilter("businesskey", "=", businessKey)
						.and(new QFilter("processtype", "=", ProcessType.AuditFlow.name()))
						.and(new QFilter("superprocessinstanceid", "in", ids));
			}
		}
		QFilter workFlowQFilterFix = null;
		if (null != bizFlowQFilter) {
			// An instance matches when it sits under one of these business flows, or when its id
			// was chosen in the loop above.
			workFlowQFilterFix = bizFlowQFilter.or(auditFlowQFilter);
		} else {
			workFlowQFilterFix = auditFlowQFilter;
		}
		if (currentRecord) {
			qFilters = new QFilter[] { workFlowQFilterFix, new QFilter("endTime", "is null", null) };
		} else {
			qFilters = new QFilter[] { workFlowQFilterFix };
		}
		entities = repositoryService.findEntitiesByFilters("wf_hiprocinst", qFilters, selectedFields, orderBys);
		// When no unfinished instance exists, the same filter runs without the end-time condition,
		// so finished instances are returned instead.
		if (currentRecord && (null == entities || entities.isEmpty())) {
			qFilters = new QFilter[] { workFlowQFilterFix };
			entities = repositoryService.findEntitiesByFilters("wf_hiprocinst", qFilters, selectedFields, orderBys);
		}
		return entities;
	}
}
