/*
 * A one-method hook taking no arguments and returning nothing.
 */
package kd.bos.workflow.engine.impl.agenda.callback;

/**
 * Work an operation runs once it has finished its own steps.
 */
public interface OperationCallback {

    void callback();
}
