/*
 * Handles the OK button of an abandon dialog with the same optional permission check as the API
 * variant, then picks one of two paths. If the custom parameter "api" is set, it abandons the
 * instance named by "executionId" itself. Otherwise it returns the message to the parent. In both
 * cases the dialog closes, unless the permission check fails.
 */
package kd.bos.workflow.runtime.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class AdminAbandonOptionPlugin extends AbstractFormPlugin {
	private static final String BTNOK = "btnok";
	
	private static Log log = LogFactory.getLog(AdminAbandonOptionPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[]{BTNOK});
	}
	
	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control)evt.getSource();
		if (BTNOK.equals(ctrl.getKey())) {
			confirm();
		}
	}
	
	private void confirm() {
		String permission = (String) this.getView().getFormShowParameter().getCustomParam("permission");
		// A failed check returns before close(), so the dialog stays open and nothing is abandoned
		// or returned.
		if("wfexecution".equals(permission)) {
			boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(
		            Long.parseLong(RequestContext.get().getUserId()),
		            "a479ec06000000ac",
		            "wf_execution", "/8M3RG6213GO");
			if(!hasPermission) {
			    this.getView().showTipNotification(
			    		ResManager.loadKDString("您没有强制终止流程的权限！", "WorkflowProcessInstancePlugin_10",
								"bos-wf-formplugin", new Object[0]));
			    return;
			}
		}
		
		Object msg = getModel().getValue("message"); //map
		// Only the exact string "api" takes the direct path; any other value, including null,
		// falls through to returnDataToParent in the else branch.
		if ("api".equals(this.getView().getFormShowParameter().getCustomParam("api"))) {
			// The cast expects the opener to store executionId as a Long. If it is empty, nothing
			// is abandoned, no notification is shown, and the dialog still closes.
			Long pk = (Long) this.getView().getFormShowParameter().getCustomParam("executionId");
			if(WfUtils.isNotEmpty(pk)) {
				WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
				try {
					// A non-null message is treated as a map of keys to text and copied entry by
					// entry into a LocaleString, which is passed along with the id; a null message
					// uses the overload that takes only the id.
					if(msg != null) {
						ILocaleString data = new LocaleString();
						@SuppressWarnings("unchecked")
						Map<String, String> map = (Map<String, String>) msg;
						for (Map.Entry<String, String> entry : map.entrySet()) {
							data.put(entry.getKey(), entry.getValue());
						}
						wfService.getManagementService().abandonProcessInstance(pk, data);
					}else {
						wfService.getManagementService().abandonProInstance(pk);
					}
					// Notifications target the parent view because this dialog closes right after.
					this.getView().getParentView().showSuccessNotification(
							ResManager.loadKDString("强制终止成功。", "ProcessInstancePluginUtil_28",
									"bos-wf-formplugin", new Object[0]), 3000);
				} catch (Exception e) {
					// The exception is logged and shown on the parent but not rethrown, so close()
					// below still runs after a failure.
					log.error(WfUtils.getExceptionStacktrace(e));
					this.getView().getParentView().showErrorNotification(e.getMessage());
				}
			}
		} else {
			this.getView().returnDataToParent(msg);
		}
		
		this.getView().close();
	}
}
