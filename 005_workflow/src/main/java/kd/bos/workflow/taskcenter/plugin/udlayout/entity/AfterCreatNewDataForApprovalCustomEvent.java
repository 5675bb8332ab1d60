/*
 * Immutable holder for a to-do page's after-create event. The constructor takes the standard
 * custom event fields plus the three page objects, and only getters expose them, so a listener can
 * read the task context, decisions and node but cannot swap them.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;

/**
 * Event arguments for the "afterCreatNewDataForApprovalCustomEvent" custom event, fired once a
 * to-do task page has loaded. Carries the task context, the node's decisions and the node.
 */
public class AfterCreatNewDataForApprovalCustomEvent extends CustomEventArgs {

	private static final long serialVersionUID = 1L;

	private AgentTaskHandleContext context;

	/**
	 * Kept by reference, not copied, so a listener that edits the list edits the caller's list.
	 */
	private List<DecisionOption> decisionOptionList;

	private FlowElement flowElement;

	public AfterCreatNewDataForApprovalCustomEvent(Object source, String key, String eventName, String text,
			AgentTaskHandleContext context, List<DecisionOption> decisionOptionList, FlowElement flowElement) {
		// The standard fields go to CustomEventArgs; the three page objects are stored as given,
		// null included.
		super(source, key, eventName, text);
		this.context = context;
		this.decisionOptionList = decisionOptionList;
		this.flowElement = flowElement;
	}

	public AgentTaskHandleContext getContext() {
		return context;
	}

	public List<DecisionOption> getDecisionOptionList() {
		return decisionOptionList;
	}

	public FlowElement getFlowElement() {
		return flowElement;
	}
}
