/*
 * Walks every flow node of every process in a model, including nested ones because of the true
 * flag to findFlowElementsOfType, and sets a behaviour on each node that has none. createBehavior
 * picks the behaviour by testing the node's class, then for events by their first event
 * definition. After that, join nodes are wrapped in the gateway wrapper behaviour. Running parse
 * twice leaves existing behaviours as they are, and wrappers are not wrapped again.
 */
package kd.bos.workflow.engine.impl.bpmn.parser;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.Event;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.EventGateway;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.ThrowEvent;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ActivityBehaviorFactory;

/**
 * Gives every flow node of a process model the behaviour the engine runs for it, made by the
 * configuration's behaviour factory. A node of no kind the factory serves (a plain gateway, a
 * plain throw event) keeps none and is passed straight through. A joint approval node runs an
 * approval task per participant, one after another when it signs in series ("serialAudit"), else
 * all at once. Boundary events interrupt the activity they are attached to. A node flagged as join
 * gets its behaviour wrapped in the join behaviour, which waits for the node's branches.
 */
public class BpmnBehaviorParser {

    /**
     * Every behaviour object comes from this factory, so replacing it changes the behaviour of
     * every node kind handled here.
     */
    private final ActivityBehaviorFactory factory;

    public BpmnBehaviorParser(ActivityBehaviorFactory factory) {
        this.factory = factory;
    }

    public void parse(BpmnModel bpmnModel) {
        for (Process process : bpmnModel.getProcesses()) {
            for (FlowNode flowNode : process.findFlowElementsOfType(FlowNode.class, true)) {
                // Nodes that already hold a behaviour, from an earlier run or set elsewhere, are
                // left alone.
                if (flowNode.getBehavior() == null) {
                    flowNode.setBehavior(createBehavior(flowNode));
                }
                // The join check runs on every node after its behaviour is set, so the wrapper
                // factory gets the node with its behaviour in place; the instanceof test stops a
                // second parse from wrapping twice.
                if (ForkJoinUtils.isJoinNode(flowNode)
                        && !(flowNode.getBehavior() instanceof WarpGatewayActivityBehavior)) {
                    flowNode.setBehavior(factory.createWarpGatewayActivitybehavior(flowNode));
                }
            }
        }
    }

    /**
     * The first matching instanceof wins, so the order of the branches decides a node's behaviour.
     * The generic Task branch comes after every specific task kind, so it only catches tasks none
     * of them matched.
     */
    private Object createBehavior(FlowNode node) {
        if (node instanceof YunzhijiaTask) {
            YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) node;
            YunzhijiaTaskActivityBehavior inner = factory.createYunzhijiaTaskActivityBehavior(yunzhijiaTask);
            // Any sign type other than "serialAudit", including null, gives the parallel variant;
            // calling equals on the literal avoids a null check.
            return "serialAudit".equals(yunzhijiaTask.getSignType())
                    ? factory.createSequentialMultiInstanceBehavior(yunzhijiaTask, inner)
                    : factory.createParallelMultiInstanceBehavior(yunzhijiaTask, inner);
        } else if (node instanceof AuditTask) {
            return factory.createAuditTaskActivityBehavior((AuditTask) node);
        } else if (node instanceof BillTask) {
            // The bill task's embedded call activity gets a call activity behaviour here, unless
            // it already has one, before the bill task itself gets its own.
            CallActivity callActivity = ((BillTask) node).getCallActivity();
            if (callActivity != null && callActivity.getBehavior() == null) {
                callActivity.setBehavior(factory.createCallActivityBehavior(callActivity));
            }
            return factory.createBillTaskActivityBehavior((BillTask) node);
        } else if (node instanceof UserTask) {
            return factory.createUserTaskActivityBehavior((UserTask) node);
        } else if (node instanceof AutoTask) {
            return factory.createAutoTaskActivityBehavior((AutoTask) node);
        } else if (node instanceof RPATask) {
            return factory.createRPATaskActivityBehavior((RPATask) node);
        } else if (node instanceof WaitTask) {
            return factory.createWaitTaskActivityBehavior((WaitTask) node);
        } else if (node instanceof BroadcastTask) {
            return factory.createBroadcastTaskActivityBehavior((BroadcastTask) node);
        } else if (node instanceof NotifyTask) {
            return factory.createNotifyActivityBehavior((NotifyTask) node);
        } else if (node instanceof CompensateTask) {
            return factory.createCompensateTaskActivityBehavior((CompensateTask) node);
        } else if (node instanceof Task) {
            return factory.createTaskActivityBehavior((Task) node);
        } else if (node instanceof CallActivity) {
            return factory.createCallActivityBehavior((CallActivity) node);
        } else if (node instanceof SubProcess) {
            return factory.createSubprocessActivityBehavior((SubProcess) node);
        } else if (node instanceof StartEvent) {
            return createStartEventBehavior((StartEvent) node);
        } else if (node instanceof EndEvent) {
            // Only the first definition is looked at. An error definition gives the error end
            // behaviour with that definition; any other first definition, or none, gives the plain
            // end behaviour.
            EventDefinition definition = firstDefinition((EndEvent) node);
            return definition instanceof ErrorEventDefinition
                    ? factory.createErrorEndEventActivityBehavior((EndEvent) node, (ErrorEventDefinition) definition)
                    : factory.createNoneEndEventActivityBehavior((EndEvent) node);
        } else if (node instanceof ThrowEvent) {
            // A null here is set on the node as its behaviour, so the node stays without one and a
            // later parse tries again.
            EventDefinition definition = firstDefinition((ThrowEvent) node);
            return definition instanceof CompensateEventDefinition
                    ? factory.createIntermediateThrowCompensationEventActivityBehavior((ThrowEvent) node,
                            (CompensateEventDefinition) definition)
                    : null;
        } else if (node instanceof BoundaryEvent) {
            return createBoundaryEventBehavior((BoundaryEvent) node);
        } else if (node instanceof EventGateway) {
            return factory.createEventBasedGatewayActivityBehavior((EventGateway) node);
        }
        return null;
    }

    private Object createStartEventBehavior(StartEvent startEvent) {
        // An error or message definition marks the start of an event subprocess; a timer, signal
        // or no definition falls through to the plain start behaviour.
        EventDefinition definition = firstDefinition(startEvent);
        if (definition instanceof ErrorEventDefinition) {
            return factory.createEventSubProcessErrorStartEventActivityBehavior(startEvent);
        } else if (definition instanceof MessageEventDefinition) {
            return factory.createEventSubProcessMessageStartEventActivityBehavior(startEvent,
                    (MessageEventDefinition) definition);
        }
        return factory.createNoneStartEventActivityBehavior(startEvent);
    }

    private Object createBoundaryEventBehavior(BoundaryEvent boundaryEvent) {
        // Cancel is the only kind built from its definition alone, without the boundary event or
        // the true flag. An error definition, or none, falls to the generic boundary behaviour;
        // ErrorPropagation finds error boundaries by their definition instead.
        EventDefinition definition = firstDefinition(boundaryEvent);
        if (definition instanceof TimerEventDefinition) {
            return factory.createBoundaryTimerEventActivityBehavior(boundaryEvent, (TimerEventDefinition) definition, true);
        } else if (definition instanceof SignalEventDefinition) {
            return factory.createBoundarySignalEventActivityBehavior(boundaryEvent, (SignalEventDefinition) definition,
                    null, true);
        } else if (definition instanceof MessageEventDefinition) {
            return factory.createBoundaryMessageEventActivityBehavior(boundaryEvent,
                    (MessageEventDefinition) definition, true);
        } else if (definition instanceof CompensateEventDefinition) {
            return factory.createBoundaryCompensateEventActivityBehavior(boundaryEvent,
                    (CompensateEventDefinition) definition, true);
        } else if (definition instanceof CancelEventDefinition) {
            return factory.createBoundaryCancelEventActivityBehavior((CancelEventDefinition) definition);
        }
        return factory.createBoundaryEventActivityBehavior(boundaryEvent, true);
    }

    /**
     * Null and empty definition lists both give null, which every caller treats as the plain case;
     * definitions after the first are never looked at.
     */
    private static EventDefinition firstDefinition(Event event) {
        return event.getEventDefinitions() == null || event.getEventDefinitions().isEmpty() ? null
                : event.getEventDefinitions().get(0);
    }
}
