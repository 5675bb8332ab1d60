/*
 * Drives the process template list, which also serves as an F7 selection list. The list is
 * filtered by organisation, and in normal mode also by the focused category tree node. In F7 mode,
 * the record being edited in the parent form is excluded. The number column opens the template
 * designer, reusing a page already open for that template. Modify is limited to one selected row.
 * Delete first rejects published templates, then asks for confirmation, and only on Yes deletes
 * the rows, writes one log entry per number and refreshes the list.
 */
package kd.bos.workflow.design.proctpl.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.plugin.AbstractWorkflowListPlugin;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class WorkflowProcTemplateListPlugin extends AbstractWorkflowListPlugin {
	/**
	 * Field key of the number column, which is the hyperlink that opens the designer.
	 */
	private final static String KEY_NUMBER = "number";
	private final static String KEY_DELETE = "delete";
	private final static String KEY_MODIFY = "modify";
	/**
	 * Page cache key for a JSON map from template id to the page id of its open designer.
	 */
	private final static String OPENED_TEMPLATE_IDS = "pageIds";
	
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		IListColumn numberColumn = args.getListColumn(KEY_NUMBER);
		// In F7 mode the number column stays plain, so a click selects instead of opening the
		// designer.
		if (!isListF7()) {
			numberColumn.setHyperlink(true);
		}		
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
		super.filterContainerBeforeF7Select(evt);
		
		// Adds the orgFuncId custom parameter with value "01" to the filter container's F7
		// selection.
		evt.getCustomParams().put("orgFuncId", "01");
	}
	
	@Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        
        ProcTemplatePluginUtil.addOrgFilter(e.getQFilters(), "org");
        if(isListF7()) {
        	IFormView parentView = this.getView().getParentView();
        	if(parentView!=null && parentView.getFormShowParameter() instanceof BaseShowParameter) {
        		BaseShowParameter parameter = (BaseShowParameter)parentView.getFormShowParameter();
        		// In F7 mode, the parent form's own record is excluded, so a template cannot be
        		// picked from its own form.
        		Long pkId = (Long)parameter.getPkId();
        		if (pkId != null) {
            		e.getQFilters().add(new QFilter("id", "!=", pkId));
        		}
        	}
        } else { //列表展示
        	String nodeId = getPageCache().get("focusedId");
    		QFilter filter = null;
    		if(ProcTemplatePluginUtil.isNotEmptyNode(nodeId)) {
    			Long categoryId = Long.valueOf(nodeId);
    			// Only direct children of the focused category are looked up; example: category 10
    			// with children 11 and 12 filters on category in {10, 11, 12}.
    			QFilter[] filters = {new QFilter("parent", "=", categoryId)};
    			List<ProcTemplateCategoryEntity> categories = getRepositoryService().findEntitiesByFilters("wf_proctemplatecategory", filters, "id", null);
    			if(!categories.isEmpty()) {
    				Set<Long> ids = new HashSet<Long>(categories.size()+1);
    				ids.add(categoryId);
    				for(ProcTemplateCategoryEntity category: categories) {
    					ids.add(category.getId());
    				}
    				filter = new QFilter("category", "in", ids);
    			} else {
    				filter = new QFilter("category", "=", categoryId);
    			}
    			e.getQFilters().add(filter);
    		}
        }
    }
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		if (evt.getSource() instanceof AbstractOperate) {
			String key = ((AbstractOperate) evt.getSource()).getOperateKey();
			if (KEY_MODIFY.equals(key)) {
				beforeModify(evt);
			} else if(KEY_DELETE.equals(key)) {
				// Delete only validates and asks for confirmation here; the actual removal happens
				// in confirmCallBack after Yes.
				delete();
			}
		}
	}

	private void beforeModify(BeforeDoOperationEventArgs evt) {
		ListSelectedRowCollection datas = evt.getListSelectedData();
		// Cancels when more than one row is selected; null or a single row passes.
		if(datas!=null && datas.size()>1) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择一行流程模板。",
							"WorkflowProcTemplateListPlugin_3", "bos-wf-formplugin", new Object[0]));
			evt.setCancel(true);
		}
	}
	
	private void delete() {
		ListSelectedRowCollection rows = ((IListView)getView()).getSelectedRows();
		if (validateOnDelete(rows)) {
			String tip = String.format(
					ResManager.loadKDString("删除选中的%1$s条记录后将无法恢复，确定要删除该记录吗？",
							"WorkflowProcTemplateListPlugin_1", "bos-wf-formplugin", new Object[0]),
					rows.size());
			getView().showConfirm(
					tip,
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(KEY_DELETE, this));
		}
	}

	private boolean validateOnDelete(ListSelectedRowCollection rows) {
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		RepositoryService repositoryService = service.getRepositoryService();
		List<Long> ids = new ArrayList<Long>(rows.size());
		for (ListSelectedRow row : rows) {
			ids.add((Long) row.getPrimaryKeyValue());
		}
		
		// 查询发布的模板，给出不可删除消息
		StringBuilder msg = new StringBuilder();
		// Only the name, number and publish fields are loaded to build the rejection message.
		QFilter[] filters = { new QFilter("id", "in", ids) };
		String fields = String.format("%s,%s,%s", "name", "number",
				"publish");
		List<ProcTemplateEntity> templates = repositoryService.findEntitiesByFilters(
				"wf_proctemplate", filters, fields, null);
		
		int size = templates.size();
		for (int i = 0; i < size; i++) {
			ProcTemplateEntity template = templates.get(i);
			// Each published template adds a "name (number)" line, and a non-empty message blocks
			// the whole deletion.
			if (template.isPublish()) {
				msg.append(String.format(
						ResManager.loadKDString("%1$s (%2$s) 已发布，不能删除。",
								"WorkflowProcTemplateListPlugin_2", "bos-wf-formplugin", new Object[0]),
						template.getName(), template.getNumber()));
				if (i < size - 1) {
					msg.append("\n");
				}
			}
		}
		if (msg.length() > 1) {
			getView().showErrorNotification(msg.toString());
			return false;
		}
		return true;
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
		if(KEY_NUMBER.equals(evt.getFieldName())) {
			openProcTemplateDesignPage();
			// Cancelling stops the default hyperlink handling, since the designer page is opened
			// instead.
			args.setCancel(true);
		}
	}
	
	@Override
	public void billClosedCallBack(BillClosedCallBackEvent e) {
		super.billClosedCallBack(e);
		// Refreshes after a bill closes but keeps the current selection.
		refreshList(false);
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		if(KEY_DELETE.equals(callBackId)) {
			// Deletion runs only on the Yes result of the delete confirmation.
			if(MessageBoxResult.Yes.equals(evt.getResult())) {
				confirmDelete();
			}
		}
	}
	
	private void confirmDelete() {
		IListView view = (IListView)getView();
		ListSelectedRowCollection rows = view.getSelectedRows();
		List<Long> templateIds = new ArrayList<Long>(rows.size());
		for(ListSelectedRow row: rows) {
			templateIds.add((Long)row.getPrimaryKeyValue());
		}
		// Numbers are read before deleting, because the rows are gone afterwards and are needed
		// for the log descriptions.
		QFilter[] filters = {new QFilter("id", "in", templateIds)};
		List<ProcTemplateEntity> templates = getRepositoryService().findEntitiesByFilters(
				"wf_proctemplate", filters, "number", null);
		
		getRepositoryService().deleteProcTemplates(templateIds);
		if(!templates.isEmpty()) {
			for(ProcTemplateEntity template: templates) {
				String description = String.format(ResManager.loadKDString("编号%1$s，删除成功",
						"WorkflowProcTemplateListPlugin_4", "bos-wf-formplugin", new Object[0]), template.getNumber());
				WfUtils.addLog("wf_proctemplate",
						ResManager.loadKDString("删除", "WorkflowProcTemplateListPlugin_5",
								"bos-wf-formplugin", new Object[0]), description);
			}
		}
		// Selection is cleared because the selected rows no longer exist.
		refreshList(true);
	}
	
	private void refreshList(boolean clearSelection) {
		BillList list = (BillList)getView().getControl("billlistap");
		if(clearSelection) {
			list.clearSelection();
		}
		list.refreshData();
	}
	
	private boolean isListF7() {
		FormShowParameter showParameter = getView().getFormShowParameter();
		if (showParameter instanceof ListShowParameter) {
			ListShowParameter parameter = (ListShowParameter) showParameter;
			// The list counts as F7 only when shown as a list parameter with form id bos_listf7.
			return "bos_listf7".equals(parameter.getFormId());
		}
		return false;
	}
	
	private void openProcTemplateDesignPage() {
		Long rowId = (Long)((IListView)getView()).getFocusRowPkId();
		String ids = getPageCache().get(OPENED_TEMPLATE_IDS);
		@SuppressWarnings("unchecked")
		Map<String, String> idsMap = ids!=null ? (Map<String, String>)SerializationUtils.fromJsonString(ids, Map.class) : new HashMap<String, String>();
		String id = String.valueOf(rowId);
    	String pageId = null;
		IFormView openedView = null;
		// Reuses the page only if it is recorded and still found by the view. Example: "42" mapped
		// to a closed page falls through and opens a new designer.
		if ((pageId = idsMap.get(id)) != null && (openedView = getView().getView(pageId)) != null) {
	       	openedView.activate();
	       	getView().sendFormAction(openedView);
	    	return;
		}
		pageId = ProcTemplatePluginUtil.openProcTemplateDesigner("WorkflowModel", rowId, getView());
		// Records or overwrites the page id for this template, so a later click activates that
		// page.
		idsMap.put(id, pageId);
		getPageCache().put(OPENED_TEMPLATE_IDS, SerializationUtils.toJsonString(idsMap));
	}

}
