/*
 * Collects extra properties from listeners before an add-sign is confirmed. The map starts empty
 * and mutable, so listeners can put entries without a null check.
 */
package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

/**
 * Event arguments for the "addSignconfirm" custom event, fired before an add-sign is confirmed:
 * plugins put extra properties here, and they are handed to the add-sign with its other data.
 */
public class BeforeAddSignConfirmCustomEvent extends CustomEventArgs {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> extProps = new HashMap<>();

	public BeforeAddSignConfirmCustomEvent(Object source, String key, String eventName, String text) {
		super(source, key, eventName, text);
	}

	public Map<String, Object> getExtProps() {
		return extProps;
	}

	/**
	 * Replaces the whole map; after a null is set, getExtProps returns null.
	 */
	public void setExtProps(Map<String, Object> extProps) {
		this.extProps = extProps;
	}
}
