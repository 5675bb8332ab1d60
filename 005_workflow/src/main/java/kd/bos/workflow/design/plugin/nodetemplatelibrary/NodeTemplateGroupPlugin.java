/*
 * Edit form for node template groups stored in wf_nodetemplategroup. For a new record, it presets
 * the parent from the group selected in the opener and sets the sequence one above the current
 * highest. afterBindData caches the loaded number and name. beforeDoOperation then validates Save
 * and runs the duplicate queries only when adding, or when editing changed those values. The
 * parent picker offers only top-level groups and excludes the system group and the group itself.
 */
package kd.bos.workflow.design.plugin.nodetemplatelibrary;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * 工作流设置/节点模板分组插件
 */
public class NodeTemplateGroupPlugin extends AbstractWorkflowPlugin implements
		BeforeF7SelectListener {
	
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String PARENT = "parent";
	/**
	 * Custom parameter key holding the id, as a string, of the group selected in the opening form.
	 */
	private static final String SELECTEDID = "selectedId";
	
	private static final String WF_NODETEMPLATEGROUP = "wf_nodetemplategroup";
	
	@Override
	public void registerListener(EventObject e) {
		BasedataEdit basedataEdit = this.getControl(PARENT);
		basedataEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {

		ILocaleString name = (ILocaleString) this.getModel().getValue(NAME);

		// Snapshot of the values as loaded; beforeDoOperation compares against it to tell whether
		// an edit changed the number or the name.
		this.getPageCache().put(NUMBER,
				(String) this.getModel().getValue(NUMBER));
		if (name != null)
			this.getPageCache().put(NAME, name.getLocaleValue());
	}
	

	@Override
	public void afterCreateNewData(EventObject e) {
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String selectedId = (String) formShowParameter.getCustomParam(SELECTEDID);
		// The parent is preset only when NodeTemplateLibraryUtil reports the selected id as a
		// secondary group and not the system node group.
		if(!NodeTemplateLibraryUtil.isSystemNodeGroup(selectedId) && NodeTemplateLibraryUtil.isSecondaryGroup(selectedId)) {
			this.getModel().setValue(PARENT, selectedId);
		}
		
		//默认设置序号
		QFilter[] filters = new QFilter[] { new QFilter(NUMBER, "is not null", null)};
		// Sorted descending, so row 0 holds the highest sequence: with 7 as the highest, the new
		// group gets 8.
		DynamicObjectCollection sequenceDynamicObjectCollection = QueryServiceHelper.query(WF_NODETEMPLATEGROUP, "sequence", filters, "sequence desc");
		if (sequenceDynamicObjectCollection != null) {
			this.getModel().setValue("sequence", sequenceDynamicObjectCollection.get(0).getInt("sequence") + 1);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		Object source = event.getSource();
		// Only the Save operation is validated; other operations pass through unchanged.
		if (!(source instanceof Save)) {
			return;
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();
		
		String number = (String) this.getModel().getValue(NUMBER);
		String name = this.getModel().getValue(NAME).toString();
		

		// The pattern needs at least two characters: "g1" passes, "g" and "1g" fail.
		if (!number.matches("^[A-Za-z][A-Za-z0-9_]+$")) {
			this.getView().showErrorNotification(ResManager.loadKDString("编码不能为空，只能包含字母、数字、下划线且必须以字母开头。",
					"NodeTemplateGroupPlugin_2", "bos-wf-engine", new Object[] {}));
			event.setCancel(true);
			return;
		}
		
		
		if (WfUtils.isEmpty(name)) {
			this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。",
					"NodeTemplateGroupPlugin_5", "bos-wf-engine", new Object[] {}));
			event.setCancel(true);
			return;
		}
		
		// Comparing with the cached snapshot lets an edit that keeps its number or name skip the
		// duplicate query, which would otherwise match the record itself.
		boolean numberChange = !number.equals(this.getPageCache().get(NUMBER));
		boolean nameChange = !name.equals(this.getPageCache().get(NAME));
		// && binds tighter than ||, so the check runs for ADDNEW, or for EDIT when the number
		// changed; other statuses skip it.
		if(OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status) && numberChange) {
			QFilter[] numberQFilters = new QFilter[] {new QFilter(NUMBER, "=", number)};
			if(QueryServiceHelper.exists(WF_NODETEMPLATEGROUP, numberQFilters)) {
				this.getView().showTipNotification(ResManager.loadKDString("编码重复。",
						"NodeTemplateGroupPlugin_3", "bos-wf-engine", new Object[] {}));
				event.setCancel(true);
				return;
			}
		}
		if(OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status) && nameChange) {
			QFilter[] nameQFilters = new QFilter[] {new QFilter(NAME, "=", name)};
			// Unlike the format errors, duplicates are reported as a tip notification, and Save is
			// still cancelled.
			if(QueryServiceHelper.exists(WF_NODETEMPLATEGROUP, nameQFilters)) {
				this.getView().showTipNotification(ResManager.loadKDString("名称重复。",
						"NodeTemplateGroupPlugin_4", "bos-wf-engine", new Object[] {}));
				event.setCancel(true);
			}	
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		List<QFilter> customQFilters = new ArrayList<QFilter>();
		// Only top-level groups (parent 0 or null) appear in the picker, apart from the system
		// group excluded below.
		QFilter qFilter1 = new QFilter(PARENT, "=", 0L).or(PARENT, "is null", null);
		customQFilters.add(qFilter1);
		QFilter qFilter2 = new QFilter(NUMBER, "!=", "nodeTemplate_SystemNode");
		customQFilters.add(qFilter2);
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String selectedId = (String) formShowParameter.getCustomParam(SELECTEDID);
		// An empty id or "0" means nothing was selected, so no self-exclusion or child check
		// applies.
		if(WfUtils.isNotEmpty(selectedId) && !"0".equals(selectedId)) {
			// The group being edited cannot pick itself as its parent.
			QFilter qFilter3 = new QFilter("id", "!=", Long.valueOf(selectedId));
			customQFilters.add(qFilter3);
			// If any group already has the selected group as parent, the picker is refused with an
			// error and no filters are set.
			if(QueryServiceHelper.exists(WF_NODETEMPLATEGROUP, new QFilter[]{new QFilter(PARENT, "=", Long.valueOf(selectedId))})) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("二级节点存在子节点时不可以修改分组。", "NodeTemplateGroupPlugin_1", "bos-wf-formplugin", new Object[]{}));
				event.setCancel(true);
				return;
			}
		}
		event.setCustomQFilters(customQFilters);
	}
	
}
