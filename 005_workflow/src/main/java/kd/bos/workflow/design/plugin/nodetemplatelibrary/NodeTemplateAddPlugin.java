/*
 * Edits the basic information of one node template: its number, localized name and group. When the
 * form is created it reads the "number" custom parameter and locks fields according to the open
 * status. It then loads the matching template and fills the form model from it. On OK it checks a
 * specific permission and runs verifyData before anything is saved. Only if every check passes
 * does updateBasicInfo send the map from getBasicInformation to the repository service, log it,
 * notify the parent view and close. The "id" custom parameter is the template being edited, and
 * both checking and saving rely on it.
 */
package kd.bos.workflow.design.plugin.nodetemplatelibrary;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;

public class NodeTemplateAddPlugin extends AbstractWorkflowPlugin {

	private static final String WF_NODETEMPLATE = "wf_nodetemplate";
	private static final String BTNOK = "btnok";
	private static final String NODENUMBER = "nodenumber";
	private static final String NODENAME = "nodename";
	private static final String INHERITNODE = "inheritnode";
	private static final String NODEGROUP = "nodegroup";
	private static final String CREATOR = "creator";
	private static final String ATTRIBUTEEXPEND = "attributeexpend";
	private static final String PLUGINEXPEND = "pluginexpend";

	/**
	 * 注册UI界面监听
	 */
	@Override
	public void registerListener(EventObject e) {
		// Only the OK button is registered, so click() sees no other control keys.
		this.addClickListeners(new String[] { BTNOK });
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String number = (String) formShowParameter.getCustomParam("number");

		// Both expand panels are hidden in every status, before any lookup happens.
		getView().setVisible(Boolean.FALSE, new String[] { ATTRIBUTEEXPEND, PLUGINEXPEND });

		OperationStatus status = formShowParameter.getStatus();
		// VIEW disables all five fields. EDIT locks only the inherited node and the creator, so
		// number, name and group stay editable. Any other status leaves everything enabled.
		if (OperationStatus.VIEW.equals(status)) {
			getView().setEnable(Boolean.FALSE, new String[] { NODENUMBER, NODENAME, INHERITNODE, NODEGROUP, CREATOR });
		} else if (OperationStatus.EDIT.equals(status)) {
			getView().setEnable(Boolean.FALSE, new String[] { INHERITNODE, CREATOR });
		}

		// 根据复制的节点的编码，来填充节点名称以及节点编码
		QFilter[] filters = new QFilter[] { new QFilter("number", "=", number) };
		DynamicObject nodetemplate = BusinessDataServiceHelper.loadSingle(WF_NODETEMPLATE,
				"number,name,stenciltype,groupid,appid,creator", filters);

		// With no template for the given number, the status-based locking above still applies but
		// every field stays blank.
		if (nodetemplate == null) {
			return;
		}

		getModel().setValue(NODENUMBER, nodetemplate.getString("number"));
		getModel().setValue(NODENAME, nodetemplate.getLocaleString("name"));

		// 获取继承节点
		QFilter[] stencilTypeFilters = new QFilter[] {
				new QFilter("number", "=", nodetemplate.getString("stenciltype")) };

		// The inherited node is found by looking up the template whose number equals this
		// template's stenciltype. With no match the field is set to 0.
		DynamicObject stencilTypeNodetemplate = QueryServiceHelper.queryOne(WF_NODETEMPLATE, "id", stencilTypeFilters);
		long stencilTypeId = stencilTypeNodetemplate == null ? 0 : stencilTypeNodetemplate.getLong("id");
		getModel().setValue(INHERITNODE, stencilTypeId);

		getModel().setValue(NODEGROUP, nodetemplate.getLong("groupid.id"));

		// creator may come back as a raw Long id or as a referenced DynamicObject, and both are
		// reduced to an id. Any other value leaves 0.
		Object creator = nodetemplate.get("creator");
		Long creatorValue = 0L;
		if (creator instanceof Long) {
			creatorValue = (Long) creator;
		} else if (creator instanceof DynamicObject) {
			creatorValue = ((DynamicObject) creator).getLong("id");
		}

		getModel().setValue(CREATOR, creatorValue);
	}
	/**
	 * 点击事件监听
	 */
	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (BTNOK.equals(key)) {
			// The current user id is parsed from the request context. Without the permission an
			// error is shown and nothing is saved.
			if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
					"a479ec06000000ac", "wf_nodetemplate", "4715a0df000000ac")) {
				getView()
						.showErrorNotification(
								ResManager.loadKDString("您没有修改的权限。", "NodeTemplateLibraryTablePlugin_11",
										"bos-wf-formplugin"));
				return;
			}
			updateBasicInfo();
		}
	}


	/**
	 * Any exception from checking, saving or logging is logged with its stack trace and shown with
	 * its message. The dialog then stays open, so the user can correct the input and retry.
	 */
	private void updateBasicInfo() {
		try {
			if (!verifyData()) {
				return;
			}

			Map<String, Object> basicInformationMap = getBasicInformation();
			getRepositoryService().updateNodeTemplateBaiscInfo(basicInformationMap);
			// The success notice goes to the parent view for 3000 ms, because this view is closed
			// immediately afterwards.
			getView().getParentView()
					.showSuccessNotification(ResManager.loadKDString("修改成功。", "NodeTemplateAddPlugin_1",
							"bos-wf-formplugin"), 3000);

			WfUtils.addLog(WF_NODETEMPLATE,
					ResManager.loadKDString("修改基本信息", "NodeTemplateAddPlugin_3", "bos-wf-formplugin"),
					String.format(
							ResManager.loadKDString("新信息为：%s", "NodeTemplateAddPlugin_4",
									"bos-wf-formplugin"),
							basicInformationMap.toString()));

			// Data is returned to the parent before close() so the parent's callback runs for this
			// edit.
			getView().returnDataToParent(null);
			getView().close();
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			getView().showErrorNotification(
					String.format(ResManager.loadKDString("修改失败，原因为:%s", "NodeTemplateAddPlugin_2",
							"bos-wf-formplugin"), e.getMessage()));
		}
	}

	/**
	 * Checks run in a fixed order, and the first failure shows its own notification and returns
	 * false. The cheap field checks come before the database queries.
	 */
	private boolean verifyData() {
		boolean result = true;
		IDataModel model = getModel();

		String nodeNumber = (String) model.getValue(NODENUMBER);
		ILocaleString nodeName = (ILocaleString) model.getValue(NODENAME);
		Object nodeGroupObject = model.getValue(NODEGROUP);

		// The empty checks must come before the pattern match, since calling matches() on a null
		// number would throw.
		if (WfUtils.isEmpty(nodeNumber) || WfUtils.isEmpty(nodeName) || nodeGroupObject == null) {
			getView().showErrorNotification(ResManager.loadKDString("节点编码，节点名称，所属分组均不可为空。",
					"NodeTemplateCopyBasicInfoPlugin_1", "bos-wf-formplugin"));
			return false;
		}

		// The group id stays 0 unless the group value is a DynamicObject.
		Long nodeGroupId = 0L;
		if (model.getValue(NODEGROUP) instanceof DynamicObject) {
			DynamicObject nodeGroup = (DynamicObject) nodeGroupObject;
			nodeGroupId = nodeGroup.getLong("id");
		}
		// 检验是否包含非法字符
		if (!nodeNumber.matches("^[A-Za-z][A-Za-z0-9_]*$")) {
			getView().showErrorNotification(ResManager.loadKDString("节点编码只能包含字母、数字、下划线，且必须以字母开头。",
					"NodeTemplateCopyBasicInfoPlugin_3", "bos-wf-formplugin"));
			return false;
		}

		FormShowParameter parameter = getView().getFormShowParameter();
		String id = (String) parameter.getCustomParam("id");
		// 检验节点编码
		QFilter numberFilter1 = new QFilter("number", "=", nodeNumber);
		// Excluding the edited template's own id lets a user save without changing the number and
		// not collide with the template itself.
		QFilter numberFilter2 = new QFilter("id", "!=", Long.valueOf(id));
		QFilter[] numberFilters = { numberFilter1, numberFilter2 };
		boolean existNodeTemplateNumber = QueryServiceHelper.exists(WF_NODETEMPLATE, numberFilters);
		if (existNodeTemplateNumber) {
			getView().showErrorNotification(ResManager.loadKDString("当前编码已存在。", "NodeTemplateCopyBasicInfoPlugin_4",
					"bos-wf-formplugin"));
			return false;
		}

		// 检验节点名称是否重名
		NodeTemplateEntity nodeTemplate = (NodeTemplateEntity) getRepositoryService().findEntityById(Long.valueOf(id),
				WF_NODETEMPLATE);

		// The per-entity name check runs only when the stored template has an entity id.
		String entityNumber = nodeTemplate == null ? null : nodeTemplate.getEntityId();
		if (WfUtils.isNotEmpty(entityNumber)) {
			QFilter entityNumberAndNameFilter1 = new QFilter("name", "=", nodeName.toString());
			QFilter entityNumberAndNameFilter2 = new QFilter("entityid", "=", entityNumber);
			QFilter[] entityNumberAndNameFilters = { entityNumberAndNameFilter1, entityNumberAndNameFilter2,
					numberFilter2 };
			boolean existNodeTemplateName = QueryServiceHelper.exists(WF_NODETEMPLATE,
					entityNumberAndNameFilters);
			if (existNodeTemplateName) {
				getView().showErrorNotification(ResManager.loadKDString("同一个实体，不允许节点模板的名称相同。",
						"NodeTemplateCopyBasicInfoPlugin_6", "bos-wf-formplugin"));
				return false;
			}
		}

		// The per-group name check always runs, and it also excludes the template's own id through
		// numberFilter2.
		QFilter groupAndNameFilter1 = new QFilter("name", "=", nodeName.toString());
		QFilter groupAndNameFilter2 = new QFilter("groupid", "=", nodeGroupId);
		QFilter[] groupAndNameFilters = { groupAndNameFilter1, groupAndNameFilter2, numberFilter2 };
		boolean existNodeTemplateName = QueryServiceHelper.exists(WF_NODETEMPLATE, groupAndNameFilters);
		if (existNodeTemplateName) {
			getView().showErrorNotification(ResManager.loadKDString("同一个分组下，不允许节点模板的名称相同。",
					"NodeTemplateCopyBasicInfoPlugin_5", "bos-wf-formplugin"));
			return false;
		}

		return result;
	}

	/**
	 * Builds the map passed to updateNodeTemplateBaiscInfo, which has at most four entries. "id"
	 * is the raw custom parameter, and "nodeGroup" is added as a string id only when the group
	 * value is a DynamicObject.
	 */
	private Map<String, Object> getBasicInformation() {
		Map<String, Object> basicInformationMap = new HashMap<>(6);
		IDataModel model = getModel();

		FormShowParameter parameter = getView().getFormShowParameter();
		basicInformationMap.put("id", parameter.getCustomParam("id"));
		basicInformationMap.put("nodeNumber", (String) model.getValue(NODENUMBER));
		basicInformationMap.put("nodeName", (ILocaleString) model.getValue(NODENAME));

		if (model.getValue(NODEGROUP) instanceof DynamicObject) {
			DynamicObject nodeGroup = (DynamicObject) model.getValue(NODEGROUP);
			String nodeGroupId = nodeGroup.getString("id");
			basicInformationMap.put("nodeGroup", nodeGroupId);
		}

		return basicInformationMap;
	}
}
