/*
 * Immutable holder for a handled task page's after-create event. It stores the task context and
 * node next to the standard custom event fields. The listener method that receives it is named
 * afterCreatNewDataForHandledApprovalCustomEvent.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;

/**
 * Event arguments for the "afterCreatNewDataForHandledCustomEvent" custom event, fired once
 * a handled task page has loaded. Carries the task context and the node.
 */
public class AfterCreatNewDataForHandledCustomEvent extends CustomEventArgs {

	private static final long serialVersionUID = 1L;

	private AgentTaskHandleContext context;

	private FlowElement flowElement;

	public AfterCreatNewDataForHandledCustomEvent(Object source, String key, String eventName, String text,
			AgentTaskHandleContext context, FlowElement flowElement) {
		super(source, key, eventName, text);
		this.context = context;
		this.flowElement = flowElement;
	}

	public AgentTaskHandleContext getContext() {
		return context;
	}

	public FlowElement getFlowElement() {
		return flowElement;
	}
}
