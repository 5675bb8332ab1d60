/*
 * Confirms an abandon dialog. When the OK button is clicked, it may first check a specific
 * permission for the current user, then passes the form's message value back to the parent view
 * and closes the dialog.
 */
package kd.bos.workflow.runtime.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AdminAbandonOptionForAPIPlugin extends AbstractFormPlugin {
	private static final String BTNOK = "btnok";
	
	private static Log log = LogFactory.getLog(AdminAbandonOptionForAPIPlugin.class);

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
		// The permission check runs only when the opener passed the custom parameter "permission"
		// with exactly "wfexecution"; any other value, or none, goes straight to returning the
		// message.
		String permission = (String) this.getView().getFormShowParameter().getCustomParam("permission");
		if("wfexecution".equals(permission)) {
			boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(
		            Long.parseLong(RequestContext.get().getUserId()),
		            "a479ec06000000ac",
		            "wf_execution", "/8M3RG6213GO");
			if(!hasPermission) {
			    this.getView().showTipNotification(
			    		ResManager.loadKDString("您没有强制终止流程的权限！", "WorkflowProcessInstancePlugin_10",
								"bos-wf-formplugin", new Object[0]));
			    // Returning here leaves the dialog open and sends nothing to the parent.
			    return;
			}
		}

		Object msg = getModel().getValue("message"); //map
		this.getView().returnDataToParent(msg);
		
		this.getView().close();
	}
}
