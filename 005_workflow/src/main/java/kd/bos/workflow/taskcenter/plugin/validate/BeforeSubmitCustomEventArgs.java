/*
 * Holds what listeners see and change before a submit. The next nodes, bill identify key and
 * variables are fixed at construction and have no setters. Cancel and showConfirmTips start false,
 * and dynNodeInfo and customVariables start as empty maps. All four can be changed or replaced by
 * listeners.
 */
package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

/**
 * Event arguments for the custom event fired before a task is submitted from the approval page.
 * Plugins read the next nodes, the bill's identify key and the submit variables; they can cancel,
 * ask for the confirm tips, give dynamic node info (node id to its participants) and add their
 * own variables, which the page merges into the submit.
 */
public class BeforeSubmitCustomEventArgs extends CustomEventArgs {

	private static final long serialVersionUID = 1L;

	private List<NextUserTaskNode> nextUserTaskNodes;

	private String bizIdentifyKey;

	/**
	 * Kept by reference, so putting entries here changes the caller's map directly;
	 * customVariables is a separate map.
	 */
	private Map<String, Object> variables;

	/**
	 * Stays false unless a listener sets it.
	 */
	private boolean cancel = false;

	private boolean showConfirmTips = false;

	/**
	 * Starts empty and mutable; a listener can fill it in place or replace it, null included.
	 */
	private Map<String, Object> dynNodeInfo = new HashMap<>();

	private Map<String, Object> customVariables = new HashMap<>();

	public BeforeSubmitCustomEventArgs(Object source, String key, String eventName, String text,
			List<NextUserTaskNode> nextUserTaskNodes, String bizIdentifyKey, Map<String, Object> variables) {
		super(source, key, eventName, text);
		this.nextUserTaskNodes = nextUserTaskNodes;
		this.bizIdentifyKey = bizIdentifyKey;
		this.variables = variables;
	}

	public List<NextUserTaskNode> getNextUserTaskNodes() {
		return nextUserTaskNodes;
	}

	public String getBizIdentifyKey() {
		return bizIdentifyKey;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isShowConfirmTips() {
		return showConfirmTips;
	}

	public void setShowConfirmTips(boolean showConfirmTips) {
		this.showConfirmTips = showConfirmTips;
	}

	public Map<String, Object> getDynNodeInfo() {
		return dynNodeInfo;
	}

	public void setDynNodeInfo(Map<String, Object> dynNodeInfo) {
		this.dynNodeInfo = dynNodeInfo;
	}

	public Map<String, Object> getCustomVariables() {
		return customVariables;
	}

	public void setCustomVariables(Map<String, Object> customVariables) {
		this.customVariables = customVariables;
	}
}
