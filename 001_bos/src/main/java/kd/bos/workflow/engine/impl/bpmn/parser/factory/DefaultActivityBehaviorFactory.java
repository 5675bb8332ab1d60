/*
 * Creates a new behaviour object for each kind of BPMN model element, passing in whatever model
 * data that behaviour needs, such as the event definition, a resolved Signal or a boundary event's
 * interrupting flag. No state is kept between calls, so every call yields a fresh instance that no
 * other node shares. Two kinds of method decorate a behaviour instead of building one from
 * scratch. The multi-instance methods wrap the inner behaviour the caller hands in. The
 * wrap-gateway method wraps the behaviour already set on the node, so it must be called after that
 * node's own behaviour exists.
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
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaSequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaTaskActivityBehavior;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;

/**
 * The engine's behaviour factory: each model element gets the behaviour class of its kind, made
 * from the element (and the event definition or wrapped behaviour that goes with it); the
 * instances of a joint approval node run by the joint approval's own multi-instance behaviours.
 */
public class DefaultActivityBehaviorFactory implements ActivityBehaviorFactory {

    /**
     * Every call returns a new no-argument start behaviour, so two start events never share one
     * instance.
     */
    @Override
    public NoneStartEventActivityBehavior createNoneStartEventActivityBehavior(StartEvent startEvent) {
        return new NoneStartEventActivityBehavior();
    }

    /**
     * A plain task gets a no-argument TaskActivityBehavior, built the same way as the start,
     * event-gateway, none-end and terminate-end behaviours.
     */
    @Override
    public TaskActivityBehavior createTaskActivityBehavior(Task task) {
        return new TaskActivityBehavior();
    }

    /**
     * The behaviour is built around the UserTask model element itself, so it reads the node's
     * settings from that element.
     */
    @Override
    public UserTaskActivityBehavior createUserTaskActivityBehavior(UserTask userTask) {
        return new UserTaskActivityBehavior(userTask);
    }

    @Override
    public EventBasedGatewayActivityBehavior createEventBasedGatewayActivityBehavior(EventGateway eventGateway) {
        return new EventBasedGatewayActivityBehavior();
    }

    /**
     * Chooses the parallel multi-instance behaviour. A YunzhijiaTask activity gets the Yunzhijia
     * variant, which the return type shows to be a ParallelMultiInstanceBehavior; every other
     * activity gets the plain one. The inner behaviour, which each instance runs, is passed
     * through unchanged.
     */
    @Override
    public ParallelMultiInstanceBehavior createParallelMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
        // The test is on the activity's runtime class, so a subclass of YunzhijiaTask also takes
        // this branch.
        if (activity instanceof YunzhijiaTask) {
            return new YunzhijiaParallelMultiInstanceBehavior(activity, innerActivityBehavior);
        }
        return new ParallelMultiInstanceBehavior(activity, innerActivityBehavior);
    }

    /**
     * Makes the same choice as the parallel case, for instances run one after another.
     * YunzhijiaTask activities get the Yunzhijia sequential variant; all others get the plain
     * sequential behaviour around the same inner behaviour.
     */
    @Override
    public SequentialMultiInstanceBehavior createSequentialMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
        if (activity instanceof YunzhijiaTask) {
            return new YunzhijiaSequentialMultiInstanceBehavior(activity, innerActivityBehavior);
        }
        return new SequentialMultiInstanceBehavior(activity, innerActivityBehavior);
    }

    /**
     * Embedded and ad hoc subprocesses both receive the SubProcess element. Nothing here inspects
     * it, so which of the two methods the caller invokes alone decides the node's behaviour.
     */
    @Override
    public SubProcessActivityBehavior createSubprocessActivityBehavior(SubProcess subProcess) {
        return new SubProcessActivityBehavior(subProcess);
    }

    /**
     * The error start of an event subprocess is built without any model data. The message variant
     * below keeps only its MessageEventDefinition, not the start event.
     */
    @Override
    public EventSubProcessErrorStartEventActivityBehavior createEventSubProcessErrorStartEventActivityBehavior(StartEvent startEvent) {
        return new EventSubProcessErrorStartEventActivityBehavior();
    }

    @Override
    public EventSubProcessMessageStartEventActivityBehavior createEventSubProcessMessageStartEventActivityBehavior(StartEvent startEvent, MessageEventDefinition messageEventDefinition) {
        return new EventSubProcessMessageStartEventActivityBehavior(messageEventDefinition);
    }

    @Override
    public AdhocSubProcessActivityBehavior createAdhocSubprocessActivityBehavior(SubProcess subProcess) {
        return new AdhocSubProcessActivityBehavior(subProcess);
    }

    /**
     * The CallActivity element goes into its behaviour as given.
     */
    @Override
    public CallActivityBehavior createCallActivityBehavior(CallActivity callActivity) {
        return new CallActivityBehavior(callActivity);
    }

    /**
     * A thrown compensation event keeps both the throw event and its CompensateEventDefinition.
     */
    @Override
    public IntermediateThrowCompensationEventActivityBehavior createIntermediateThrowCompensationEventActivityBehavior(ThrowEvent throwEvent, CompensateEventDefinition compensateEventDefinition) {
        return new IntermediateThrowCompensationEventActivityBehavior(throwEvent, compensateEventDefinition);
    }

    @Override
    public NoneEndEventActivityBehavior createNoneEndEventActivityBehavior(EndEvent endEvent) {
        return new NoneEndEventActivityBehavior();
    }

    /**
     * Of the three end-event kinds, only the error end event keeps its element, together with the
     * ErrorEventDefinition it throws.
     */
    @Override
    public ErrorEndEventActivityBehavior createErrorEndEventActivityBehavior(EndEvent endEvent, ErrorEventDefinition errorEventDefinition) {
        return new ErrorEndEventActivityBehavior(endEvent, errorEventDefinition);
    }

    @Override
    public TerminateEndEventActivityBehavior createTerminateEndEventActivityBehavior(EndEvent endEvent) {
        return new TerminateEndEventActivityBehavior();
    }

    /**
     * The generic boundary behaviour carries no event definition. The interrupting flag is decided
     * by the caller and passed straight through.
     */
    @Override
    public BoundaryEventActivityBehavior createBoundaryEventActivityBehavior(BoundaryEvent boundaryEvent, boolean interrupting) {
        return new BoundaryEventActivityBehavior(boundaryEvent, interrupting);
    }

    /**
     * The cancel boundary behaviour is built from the CancelEventDefinition alone, with neither
     * the boundary event nor an interrupting flag.
     */
    @Override
    public BoundaryCancelEventActivityBehavior createBoundaryCancelEventActivityBehavior(CancelEventDefinition cancelEventDefinition) {
        return new BoundaryCancelEventActivityBehavior(cancelEventDefinition);
    }

    /**
     * Timer, signal, message and compensate boundary behaviours all take the boundary event, their
     * definition and the interrupting flag.
     */
    @Override
    public BoundaryTimerEventActivityBehavior createBoundaryTimerEventActivityBehavior(BoundaryEvent boundaryEvent, TimerEventDefinition timerEventDefinition, boolean interrupting) {
        return new BoundaryTimerEventActivityBehavior(boundaryEvent, timerEventDefinition, interrupting);
    }

    /**
     * The signal variant also gets the Signal the caller resolved for the definition, beside the
     * definition itself.
     */
    @Override
    public BoundarySignalEventActivityBehavior createBoundarySignalEventActivityBehavior(BoundaryEvent boundaryEvent, SignalEventDefinition signalEventDefinition, Signal signal, boolean interrupting) {
        return new BoundarySignalEventActivityBehavior(boundaryEvent, signalEventDefinition, signal, interrupting);
    }

    @Override
    public BoundaryMessageEventActivityBehavior createBoundaryMessageEventActivityBehavior(BoundaryEvent boundaryEvent, MessageEventDefinition messageEventDefinition, boolean interrupting) {
        return new BoundaryMessageEventActivityBehavior(boundaryEvent, messageEventDefinition, interrupting);
    }

    @Override
    public BoundaryCompensateEventActivityBehavior createBoundaryCompensateEventActivityBehavior(BoundaryEvent boundaryEvent, CompensateEventDefinition compensateEventDefinition, boolean interrupting) {
        return new BoundaryCompensateEventActivityBehavior(boundaryEvent, compensateEventDefinition, interrupting);
    }

    /**
     * A NotifyTask gets the Yunzhijia notify behaviour. It is the only task kind whose behaviour
     * class is not named after its element.
     */
    @Override
    public YunzhijiaNotifyActivityBehavior createNotifyActivityBehavior(NotifyTask task) {
        return new YunzhijiaNotifyActivityBehavior(task);
    }

    /**
     * Each remaining task kind (audit, Yunzhijia, auto, RPA, wait, broadcast, bill, compensate)
     * gets the behaviour of the same name, built around its model element.
     */
    @Override
    public AuditTaskActivityBehavior createAuditTaskActivityBehavior(AuditTask task) {
        return new AuditTaskActivityBehavior(task);
    }

    @Override
    public YunzhijiaTaskActivityBehavior createYunzhijiaTaskActivityBehavior(YunzhijiaTask task) {
        return new YunzhijiaTaskActivityBehavior(task);
    }

    @Override
    public AutoTaskActivityBehavior createAutoTaskActivityBehavior(AutoTask task) {
        return new AutoTaskActivityBehavior(task);
    }

    @Override
    public RPATaskActivityBehavior createRPATaskActivityBehavior(RPATask task) {
        return new RPATaskActivityBehavior(task);
    }

    @Override
    public WaitTaskActivityBehavior createWaitTaskActivityBehavior(WaitTask task) {
        return new WaitTaskActivityBehavior(task);
    }

    @Override
    public BroadcastTaskActivityBehavior createBroadcastTaskActivityBehavior(BroadcastTask task) {
        return new BroadcastTaskActivityBehavior(task);
    }

    @Override
    public BillTaskActivityBehavior createBillTaskActivityBehavior(BillTask task) {
        return new BillTaskActivityBehavior(task);
    }

    @Override
    public CompensateTaskActivityBehavior createCompensateTaskActivityBehavior(CompensateTask task) {
        return new CompensateTaskActivityBehavior(task);
    }

    /**
     * Wraps the node's current behaviour in a WarpGatewayActivityBehavior, so the node must
     * already have its behaviour when this runs.
     */
    @Override
    public WarpGatewayActivityBehavior createWarpGatewayActivitybehavior(FlowNode flowNode) {
        WarpGatewayActivityBehavior behavior = new WarpGatewayActivityBehavior();
        // instanceof is false for null, so a node without a behaviour, or with one that is not an
        // ActivityBehavior, gets a wrapper with nothing set inside, and no exception is thrown.
        if (flowNode.getBehavior() instanceof ActivityBehavior) {
            behavior.setActivityBehavior((ActivityBehavior) flowNode.getBehavior());
        }
        return behavior;
    }
}
