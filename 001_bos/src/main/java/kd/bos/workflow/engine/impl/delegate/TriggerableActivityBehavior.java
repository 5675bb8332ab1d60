/*
 * Adds trigger, called later with a signal name and data to move the waiting execution on.
 */
package kd.bos.workflow.engine.impl.delegate;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * A behaviour that waits at its node until it is triggered (a task completed, an event received).
 */
public interface TriggerableActivityBehavior extends ActivityBehavior {

    void trigger(DelegateExecution execution, String signalName, Object signalData);
}
