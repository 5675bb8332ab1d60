/*
 * Declares the factory that turns each parsed BPMN model element into the runtime behavior object
 * that executes it. Each method takes one model element, sometimes with its event definition, a
 * resolved Signal or an interrupting flag, and returns a behavior typed to that element kind, so
 * callers get a concrete type without casting. The two multi-instance methods take a behavior that
 * has already been built and wrap it, so the inner behavior must be created first. The interface
 * holds no state of its own, so any sharing or caching is up to implementations.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.factory;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.EventGateway;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.bpmn.model.Signal;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.ThrowEvent;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.bpmn.behavior.AbstractBpmnActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.AdhocSubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.AuditTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.AutoTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BillTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryCancelEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryCompensateEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryMessageEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundarySignalEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryTimerEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BroadcastTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.CallActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.CompensateTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.ErrorEndEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.EventBasedGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.EventSubProcessErrorStartEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.EventSubProcessMessageStartEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.IntermediateThrowCompensationEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.NoneEndEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.NoneStartEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.RPATaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.TerminateEndEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WaitTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaNotifyActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaTaskActivityBehavior;

/**
 * Every implementing class must provide each creation method, so adding a new node kind means
 * adding a method here and to each implementation.
 */
public interface ActivityBehaviorFactory {

	/**
	 * Returns the ActivityBehavior that implements the semantics of a bpmn 2.0 none start event.
	 */
	NoneStartEventActivityBehavior createNoneStartEventActivityBehavior(StartEvent startEvent);

	/**
	 * Returns the ActivityBehavior that implements the semantics of a bpmn 2.0 Task.
	 */
	TaskActivityBehavior createTaskActivityBehavior(Task task);

	/**
	 * Returns the ActivityBehavior that implements the semantics of a bpmn 2.0 User Task.
	 */
	UserTaskActivityBehavior createUserTaskActivityBehavior(UserTask userTask);

	/**
	 * Builds the behavior for an event-based gateway from its EventGateway node; other gateway
	 * nodes go through createWarpGatewayActivitybehavior, which accepts any FlowNode.
	 */
	EventBasedGatewayActivityBehavior createEventBasedGatewayActivityBehavior(EventGateway eventGateway);

	/**
	 * Returns an ActivityBehavior that makes the passed behavior instance 
	 * execute in a parallel multi instance manner.
	 */
	ParallelMultiInstanceBehavior createParallelMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior);

	/**
	 * Returns an ActivityBehavior that makes the passed behavior instance 
	 * execute in a sequential multi instance manner.
	 */
	SequentialMultiInstanceBehavior createSequentialMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior);

	/**
	 * Returns an ActivityBehavior instance that implements the
	 * semantics of a sub process.
	 */
	SubProcessActivityBehavior createSubprocessActivityBehavior(SubProcess subProcess);
	
	/**
	 * Returns an ActivityBehavior instance that implements the
	 * semantics of an event sub process that is triggered by errors.
	 */
	EventSubProcessErrorStartEventActivityBehavior createEventSubProcessErrorStartEventActivityBehavior(StartEvent startEvent);
	
	/**
	 * Returns an ActivityBehavior instance that implements the
	 * semantics of an event sub process that is triggered by messages.
	 */
	EventSubProcessMessageStartEventActivityBehavior createEventSubProcessMessageStartEventActivityBehavior(StartEvent startEvent, MessageEventDefinition messageEventDefinition);

	/**
	 * Returns an ActivityBehavior instance that implements the
	 * semantics of an adhoc sub process.
	 */
	AdhocSubProcessActivityBehavior createAdhocSubprocessActivityBehavior(SubProcess subProcess);
	
	/**
	 * Returns an ActivityBehavior instance that implements the call activity behavior.
	 */
	CallActivityBehavior createCallActivityBehavior(CallActivity callActivity);

	/**
	 * Takes the throw event together with its compensate definition, so the caller must already
	 * know which event definition applies.
	 */
	IntermediateThrowCompensationEventActivityBehavior createIntermediateThrowCompensationEventActivityBehavior(ThrowEvent throwEvent, CompensateEventDefinition compensateEventDefinition);
	
	/**
	 * The none, error and terminate end-event methods all accept an EndEvent, so the signature
	 * cannot tell them apart; the caller chooses the method from the event's definitions.
	 */
	NoneEndEventActivityBehavior createNoneEndEventActivityBehavior(EndEvent endEvent);
	
	/**
	 * The error variant also needs the ErrorEventDefinition that describes the error the end event
	 * raises.
	 */
	ErrorEndEventActivityBehavior createErrorEndEventActivityBehavior(EndEvent endEvent, ErrorEventDefinition errorEventDefinition);
			
	TerminateEndEventActivityBehavior createTerminateEndEventActivityBehavior(EndEvent endEvent);
	
	/**
	 * The general boundary-event method; the flag states whether the event interrupts the activity
	 * it is attached to.
	 */
	BoundaryEventActivityBehavior createBoundaryEventActivityBehavior(BoundaryEvent boundaryEvent, boolean interrupting);

	/**
	 * Unlike the other boundary factories, this one receives only the cancel definition, with no
	 * BoundaryEvent and no interrupting flag.
	 */
	BoundaryCancelEventActivityBehavior createBoundaryCancelEventActivityBehavior(CancelEventDefinition cancelEventDefinition);

	/**
	 * The timer boundary variant takes the event, its timer definition and the interrupting flag
	 * together.
	 */
	BoundaryTimerEventActivityBehavior createBoundaryTimerEventActivityBehavior(BoundaryEvent boundaryEvent, TimerEventDefinition timerEventDefinition, boolean interrupting);

	/**
	 * The Signal is passed separately from its definition, so the caller must resolve the
	 * referenced signal before the behavior is built.
	 */
	BoundarySignalEventActivityBehavior createBoundarySignalEventActivityBehavior(BoundaryEvent boundaryEvent, SignalEventDefinition signalEventDefinition, Signal signal, boolean interrupting);

	/**
	 * The message boundary variant receives the definition that names the message the event waits
	 * for.
	 */
	BoundaryMessageEventActivityBehavior createBoundaryMessageEventActivityBehavior(BoundaryEvent boundaryEvent, MessageEventDefinition messageEventDefinition, boolean interrupting);
	
	/**
	 * The compensation boundary variant follows the same shape as the timer and message variants,
	 * with its own definition type.
	 */
	BoundaryCompensateEventActivityBehavior createBoundaryCompensateEventActivityBehavior(BoundaryEvent boundaryEvent, CompensateEventDefinition compensateEventDefinition, boolean interrupting);

    /**
     * A NotifyTask node maps to YunzhijiaNotifyActivityBehavior; neither the method name nor the
     * parameter type mentions that behavior type.
     */
    YunzhijiaNotifyActivityBehavior createNotifyActivityBehavior(NotifyTask task);
    /**
     * Each of the custom task kinds declared here maps one model class to its own behavior class.
     * An implementation that adds a task kind must keep that one-to-one pairing.
     */
    AuditTaskActivityBehavior createAuditTaskActivityBehavior(AuditTask task);
    YunzhijiaTaskActivityBehavior createYunzhijiaTaskActivityBehavior(YunzhijiaTask task);
    AutoTaskActivityBehavior createAutoTaskActivityBehavior(AutoTask task);
    RPATaskActivityBehavior createRPATaskActivityBehavior(RPATask task);
    WaitTaskActivityBehavior createWaitTaskActivityBehavior(WaitTask task);
    BroadcastTaskActivityBehavior createBroadcastTaskActivityBehavior(BroadcastTask task);
    BillTaskActivityBehavior createBillTaskActivityBehavior(BillTask task);
    
	/**
	 * Builds the behavior for a compensate task node, which is separate from the compensation
	 * throw and boundary events above.
	 */
	CompensateTaskActivityBehavior createCompensateTaskActivityBehavior(CompensateTask task);
    /**
     * Accepts any FlowNode rather than a specific gateway class, so the signature does not check
     * the element kind. The method name ends in a lowercase "behavior", unlike the other methods.
     */
    WarpGatewayActivityBehavior createWarpGatewayActivitybehavior(FlowNode flowNode);
}
