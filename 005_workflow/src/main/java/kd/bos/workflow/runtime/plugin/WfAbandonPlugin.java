/*
 * Handles the dialog's two buttons: cancel just closes, and OK reads the instance id from the show
 * parameter and the cause from the message field, then calls the management service. The dialog
 * returns the id to its parent and closes only when that call succeeds. On failure it logs the
 * stack trace, shows the error and stays open, so the user can try again or cancel.
 */
package kd.bos.workflow.runtime.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The force terminate dialog (wf_abandon) that ProcessInstancePluginUtil.abandonBill opens on an instance: OK force
 * terminates the instance with the cause entered and returns to the caller, which shows its success; cancel closes
 * with nothing returned.
 */
public class WfAbandonPlugin extends AbstractFormPlugin {
	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";

	private static Log log = LogFactory.getLog(WfAbandonPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		// Both buttons must be registered here, or click never receives their events.
		this.addClickListeners(new String[]{BTNOK, BTNCANCEL});
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (BTNOK.equals(key)) {
			confirm();
		} else if (BTNCANCEL.equals(key)) {
			this.getView().close();
		}
	}

	private void confirm() {
		Long procInstId = (Long) this.getView().getFormShowParameter().getCustomParam("processInstanceId");
		// The message field holds a map from locale to text, which is copied entry by entry into a
		// LocaleString.
		Object msg = getModel().getValue("message"); //map
		ManagementService managementService = ServiceFactory.getService(WorkflowService.class).getManagementService();
		try {
			// Without a message, the other service call terminates the instance without a cause.
			if (msg != null) {
				ILocaleString cause = new LocaleString();
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) msg;
				for (Map.Entry<String, String> entry : map.entrySet()) {
					cause.put(entry.getKey(), entry.getValue());
				}
				managementService.abandonProcessInstance(procInstId, cause);
			} else {
				managementService.abandonProInstance(procInstId);
			}
		} catch (Exception e) {
			// Returning here skips returnDataToParent, so the caller's success handling does not
			// run.
			log.error(WfUtils.getExceptionStacktrace(e));
			this.getView().showErrorNotification(e.getMessage());
			return;
		}
		// Reached only after a successful call; the parent gets the instance id as the returned
		// data.
		this.getView().returnDataToParent(procInstId);
		this.getView().close();
	}
}
