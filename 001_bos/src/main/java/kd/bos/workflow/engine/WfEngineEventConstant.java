/*
 * Holds the string names of the engine events fired after node entry and exit, process start,
 * finish, abort and jump, error or manual suspension and activation, and the two
 * assignment-addition events. Each value equals its event name in camel case, so code that matches
 * events by name relies on these exact strings.
 */
package kd.bos.workflow.engine;

public class WfEngineEventConstant {

	public final static String AFTERNODEENTEREVENT = "AfterNodeEnterEvent";
	public final static String AFTERNODEOUTEVENT = "AfterNodeOutEvent";
	public final static String AFTERPROCESSSTARTEVENT = "AfterProcessStartEvent";
	public final static String AFTERPROCESSFINISHEVENT = "AfterProcessFinishEvent";
	public final static String AFTERPROCESSABORTEVENT = "AfterProcessAbortEvent";
	public final static String AFTERPROCESSERRORSUSPENDEVENT = "AfterProcessErrorSuspendEvent";
	public final static String AFTERPROCESSERRORACTIVATEEVENT = "AfterProcessErrorActivateEvent";
	public final static String AFTERPROCESSMANSUSPENDEVENT = "AfterProcessManSuspendEvent";
	public final static String AFTERPROCESSMANACTIVATEEVENT = "AfterProcessManActivateEvent";
	public final static String AFTERPROCESSJUMPEVENT = "AfterProcessJumpEvent";
	public final static String AFTERADDBEFOREASSIGNEVENT = "AfterAddBeforeAssignEvent";
	public final static String AFTERADDASSIGNEVENT = "AfterAddAssignEvent";
}
