/*
 * Carries only the standard custom event fields, so listeners get no task data with it, just the
 * source, key, event name and text.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import kd.bos.form.events.CustomEventArgs;

/**
 * Event arguments for the custom event fired after a task was submitted from an approval page.
 */
public class AfterSubmitCustomEvent extends CustomEventArgs {

	private static final long serialVersionUID = 1L;

	public AfterSubmitCustomEvent(Object source, String key, String eventName, String text) {
		super(source, key, eventName, text);
	}
}
