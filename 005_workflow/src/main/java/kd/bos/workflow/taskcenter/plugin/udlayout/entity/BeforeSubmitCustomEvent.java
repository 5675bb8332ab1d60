/*
 * Carries the data of a before-submit custom event: the process variables, scene and decision
 * option given at construction, plus values that receivers can set on the same object, such as the
 * cancel flag, a confirmation tip, verification text and a dynamic participant list. The three
 * constructors differ only in how many fields they fill. Any field they leave out stays null, or
 * false for the two flags, until its setter is called.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;

public class BeforeSubmitCustomEvent extends CustomEventArgs {

	private static final long serialVersionUID = 1L;

	/**
	 * Public key and event-name strings; the constructors do not apply them and take key and event
	 * name as their own arguments.
	 */
	public static final String KEYFORAPPOINTBEFORESUBMIT = "keyForAppointBeforeSubmit";

	public static final String EVENTNAME = "beforeSubmitCustomEvent";

	/**
	 * Each entry is a string-to-string map; the class never reads or checks these entries.
	 */
	private List<Map<String, String>> dynParticipantList;

	private DecisionOption decisionOption;

	private Map<String, Object> variables;

	private String scene;
	
	/**
	 * Starts false; only setShowConfirmTips changes it, and the tip text is kept separately in
	 * confirmTips.
	 */
	private boolean showConfirmTips = false;
	
	private String confirmTips;

	/**
	 * Starts false; only setCancel changes it, so an event is uncancelled unless a receiver sets
	 * it.
	 */
	private boolean cancel = false;
	
	private String verifyInformation;

	private FlowElement flowElement;

	/**
	 * Leaves variables, scene, decision option and flow element null; they can be filled later
	 * through the setters.
	 */
	public BeforeSubmitCustomEvent(Object source, String key, String EventName, String text) {
		super(source, key, EventName, text);
	}

	public BeforeSubmitCustomEvent(Object source, String key, String EventName, String text,
			Map<String, Object> variables, String scene, DecisionOption decisionOption) {
		super(source, key, EventName, text);
		this.variables=variables;
		this.scene=scene;
		this.decisionOption=decisionOption;
	}

	/**
	 * Same as the previous constructor, but also records the flow element that getFlowElement
	 * returns.
	 */
	public BeforeSubmitCustomEvent(Object source, String key, String EventName, String text,
			Map<String, Object> variables, String scene, DecisionOption decisionOption, FlowElement flowElement) {
		super(source, key, EventName, text);
		this.variables = variables;
		this.scene = scene;
		this.decisionOption = decisionOption;
		this.flowElement = flowElement;
	}

	public DecisionOption getDecisionOption() {
		return decisionOption;
	}

	public void setDecisionOption(DecisionOption decisionOption) {
		this.decisionOption = decisionOption;
	}

	public boolean isShowConfirmTips() {
		return showConfirmTips;
	}

	public void setShowConfirmTips(boolean showConfirmTips) {
		this.showConfirmTips = showConfirmTips;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getScene() {
		return scene;
	}

	public void setScene(String scene) {
		this.scene = scene;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	public List<Map<String, String>> getDynParticipantList() {
		return dynParticipantList;
	}

	public void setDynParticipantList(List<Map<String, String>> dynParticipantList) {
		this.dynParticipantList = dynParticipantList;
	}

	public String getConfirmTips() {
		return confirmTips;
	}

	public void setConfirmTips(String confirmTips) {
		this.confirmTips = confirmTips;
	}

	public String getVerifyInformation() {
		return verifyInformation;
	}

	public void setVerifyInformation(String verifyInformation) {
		this.verifyInformation = verifyInformation;
	}

	public FlowElement getFlowElement() {
		return flowElement;
	}

	public void setFlowElement(FlowElement flowElement) {
		this.flowElement = flowElement;
	}
}
