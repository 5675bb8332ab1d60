/*
 * Every default body is empty, so a plugin that implements the interface without overrides ignores
 * every event.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

/**
 * The approval page's extension points. A page template dispatches its custom events here; a
 * plugin overrides only the events it handles, the others do nothing.
 */
public interface IApproverPageEventListener {

	default void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
	}

	default void afterCreatNewDataForCoordinateCustomEvent(AfterCreatNewDataForCoordinateCustomEvent e) {
	}

	/**
	 * Receives the handled-page arguments, even though the method name adds "Approval".
	 */
	default void afterCreatNewDataForHandledApprovalCustomEvent(AfterCreatNewDataForHandledCustomEvent e) {
	}

	default void beforeSubmitCustomEvent(BeforeSubmitCustomEvent e) {
	}

	default void afterSubmitCustomEvent(AfterSubmitCustomEvent e) {
	}
}
