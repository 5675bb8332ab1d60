/*
 * Dialog that collects the number, name and group for a copy of a node template and hands them
 * back to the form that opened it. When the opener passes a template number, afterCreateNewData
 * fills the three fields from that template. Clicking OK checks the save permission, the required
 * fields and the number format. For a new addition it also checks uniqueness, then asks
 * Yes/No/Cancel about keeping bill-related attributes. confirmCallBack repeats the permission
 * check and returns a result map to the parent before closing the view.
 */
package kd.bos.workflow.design.plugin.nodetemplatelibrary;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;

public class NodeTemplateCopyBasicInfoPlugin extends AbstractWorkflowPlugin implements BeforeF7SelectListener {

	/**
	 * Keys of the custom parameters the opener passes (template number, new-add flag), keys of
	 * this form's fields and the OK button, and the confirm callback id that links click to
	 * confirmCallBack.
	 */
	private static final String NODETEMPALTENUMBER = "nodeTempalteNumber";
	private static final String CREATOR = "creator";
	private static final String NODENUMBER = "nodenumber";
	private static final String NODENAME = "nodename";
	private static final String NODEGROUP = "nodegroup";
	private static final String CONFIRM = "btnok";
	private static final String NODETEMPLATECOPY = "nodeTemplateCopy";
	private static final String ISNEWADD = "isNewAdd";
	private static final String NUMBER = "number";

	@Override
	public void registerListener(EventObject e) {
		// Both listeners are needed: OK clicks reach click(), and the group field's picker is
		// filtered in beforeF7Select.
		addClickListeners(CONFIRM);
		BasedataEdit basedataEdit = this.getControl(NODEGROUP);
		basedataEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// When the opener passes no template number, or an empty one, the fields stay blank for
		// the user to fill in.
		String nodeTempalateNumber = (String) parameter.getCustomParam(NODETEMPALTENUMBER);
		
		if(WfUtils.isNotEmpty(nodeTempalateNumber)) {
			QFilter[] filters = new QFilter[]{new QFilter(NUMBER, "=", nodeTempalateNumber)};
			// Only the three columns copied into the form are loaded.
			String fields = String.format("%s,%s,%s", "number","name","groupid");
			List<NodeTemplateEntity> nodeTemplates = this.getRepositoryService().findEntitiesByFilters("wf_nodetemplate", filters, fields, null);
			if(nodeTemplates != null && !nodeTemplates.isEmpty()) {
				// The first match is used; when nothing matches, the form keeps its blank fields.
				NodeTemplateEntity nodeTemplate = nodeTemplates.get(0);
				this.getModel().setValue(NODENUMBER, nodeTemplate.getNumber());
				this.getModel().setValue(NODENAME, nodeTemplate.getName());
				this.getModel().setValue(NODEGROUP, nodeTemplate.getGroupId());
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		if(CONFIRM.equals(key)) {
			
			// The permission is checked before any validation, so a user without it sees only this
			// message; confirmCallBack checks it again before returning data.
			if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_nodetemplate", "0=KX5+QVF5+R")) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("您没有保存的权限。", "WorkflowNodeTemplatePlugin_1", "bos-wf-formplugin", new Object[]{}));
				return;	
			}
			String nodeNumber = (String) this.getModel().getValue(NODENUMBER);
			ILocaleString nodeName = (ILocaleString) this.getModel().getValue(NODENAME);
			DynamicObject nodeGroupDynamicObject = (DynamicObject) this.getModel().getValue(NODEGROUP);
			
			// Any single missing value blocks the copy; the name is a localized string and the
			// group a basedata object.
			if(WfUtils.isEmpty(nodeNumber) || WfUtils.isEmpty(nodeName) || nodeGroupDynamicObject==null) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("节点编码，节点名称，所属分组均不可为空。", "NodeTemplateCopyBasicInfoPlugin_1", "bos-wf-formplugin", new Object[]{}));
				return;
			}
			// The number must start with a letter, then letters, digits or underscores:
			// "approve_1" and even "a" pass, while "1approve" and "node-a" fail.
			if (!nodeNumber.matches("^[A-Za-z][A-Za-z0-9_]*$")) {
				this.getView().showErrorNotification(ResManager.loadKDString("节点编码只能包含字母、数字、下划线，且必须以字母开头。",
						"NodeTemplateCopyBasicInfoPlugin_3", "bos-wf-formplugin", new Object[] {}));
				return;
			}
			
			FormShowParameter parameter = this.getView().getFormShowParameter();
			// The opener must supply isNewAdd; the cast unboxes it to a primitive boolean.
			boolean isNewAdd = (boolean)parameter.getCustomParam(ISNEWADD);
			if(isNewAdd) {
				// Duplicate checks run only for a new addition; otherwise the code goes straight
				// to the confirm box.
				QFilter[] numberFilters = new QFilter[] {new QFilter(NUMBER, "=", nodeNumber)};
				boolean existNodeTemplateNumber = QueryServiceHelper.exists("wf_nodetemplate", numberFilters);
				if (existNodeTemplateNumber) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("当前编码已存在。", "NodeTemplateCopyBasicInfoPlugin_4", "bos-wf-formplugin", new Object[]{}));
					return;
				}
				// entityNumber is optional; when it is present, the name must also be unique among
				// templates of that entity.
				String entityNumber = (String) parameter.getCustomParam("entityNumber");
				if(WfUtils.isNotEmpty(entityNumber)) {
					QFilter entityNumberAndNameFilter1 =new QFilter("name", "=", nodeName.toString());
					QFilter entityNumberAndNameFilter2 =new QFilter("entityid", "=", entityNumber);
					QFilter[] entityNumberAndNameFilters = new QFilter[] {entityNumberAndNameFilter1,entityNumberAndNameFilter2};
					boolean existNodeTemplateName = QueryServiceHelper.exists("wf_nodetemplate", entityNumberAndNameFilters);
					if(existNodeTemplateName) {
						this.getView().showErrorNotification(ResManager.loadKDString("同一个实体，不允许节点模板的名称相同。",
								"NodeTemplateCopyBasicInfoPlugin_6", "bos-wf-formplugin", new Object[] {}));
						return;
					}
				}
				
				
				// Name uniqueness within the chosen group applies whether or not an entity was
				// passed, keyed by the group's id.
				QFilter groupAndNameFilter1 =new QFilter("name", "=", nodeName.toString());
				QFilter groupAndNameFilter2 =new QFilter("groupid", "=", nodeGroupDynamicObject.getLong("id"));
				QFilter[] groupAndNameFilters = new QFilter[] {groupAndNameFilter1,groupAndNameFilter2};
				boolean existNodeTemplateName = QueryServiceHelper.exists("wf_nodetemplate", groupAndNameFilters);
				if(existNodeTemplateName) {
					this.getView().showErrorNotification(ResManager.loadKDString("同一个分组下，不允许节点模板的名称相同。",
							"NodeTemplateCopyBasicInfoPlugin_5", "bos-wf-formplugin", new Object[] {}));
					return;
				}
			}
			
			// Yes keeps the bill-related attributes, No clears them and Cancel does nothing; the
			// answer arrives in confirmCallBack under the NODETEMPLATECOPY id.
			this.getView().showConfirm(
					ResManager.loadKDString("选择【否】，在保存时将清除节点上单据相关的属性，此节点模板可在任意流程中使用；选择【是】，在保存时将保留节点上单据相关的属性，在使用此节点模板时需保证节点上单据与流程上单据一致。", "NodeTemplateCopyBasicInfoPlugin_2", "bos-wf-formplugin", new Object[] {}),
					MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener(NODETEMPLATECOPY));

		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Yes and No both continue and differ only in isRetainBillInfo; Cancel and other callback
		// ids are ignored.
		if(NODETEMPLATECOPY.equals(callBackId) && !MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
			
			if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_nodetemplate", "0=KX5+QVF5+R")) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("您没有保存的权限。", "WorkflowNodeTemplatePlugin_1", "bos-wf-formplugin", new Object[]{}));
				return;	
			}
			String nodeNumber = (String) this.getModel().getValue(NODENUMBER);
			ILocaleString nodeName = (ILocaleString) this.getModel().getValue(NODENAME);
			DynamicObject nodeGroupDynamicObject = (DynamicObject) this.getModel().getValue(NODEGROUP);
			// The group is returned as its id string and the creator as its Long id.
			String nodeGroup = nodeGroupDynamicObject.getString("id");
			DynamicObject creatorDynamicObject = (DynamicObject) this.getModel().getValue(CREATOR);
			Long creator = creatorDynamicObject.getLong("id");
			
			// Keys match the field keys, plus isNewAdd and isRetainBillInfo, so the parent reads
			// values by the same names.
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put(NODENUMBER, nodeNumber);
			resultMap.put(NODENAME, nodeName);
			resultMap.put(NODEGROUP, nodeGroup);
			resultMap.put(CREATOR, creator);
			FormShowParameter parameter = this.getView().getFormShowParameter();
			boolean isNewAdd = (boolean)parameter.getCustomParam(ISNEWADD);
			resultMap.put(ISNEWADD, isNewAdd);
			// A No answer leaves the flag false; only Yes sets it true.
			Boolean isRetainBillInfo = false;
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				isRetainBillInfo = true;
			}
			resultMap.put("isRetainBillInfo", isRetainBillInfo);
			
			// Data is returned before the view closes, so the parent receives the map from this
			// dialog.
			this.getView().returnDataToParent(resultMap);
			this.getView().close();
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		List<QFilter> customQFilters = new ArrayList<QFilter>();
		// The group whose number is nodeTemplate_SystemNode is excluded from the group picker.
		QFilter qFilter1 = new QFilter(NUMBER, "!=", "nodeTemplate_SystemNode");
		customQFilters.add(qFilter1);
		
		event.setCustomQFilters(customQFilters);
	}
	
}
