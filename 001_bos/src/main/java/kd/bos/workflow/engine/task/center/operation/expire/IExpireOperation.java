/*
 * Contract for what happens to a task when a time control falls due: execute acts on the task's
 * operation context using the configured params, and getOperationMeta supplies the matching
 * number.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.Map;

import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * What is done with a task when one of its time controls falls due; params is the operation's
 * configuration.
 */
public interface IExpireOperation {

    void execute(OperationContext context, Map<String, Object> params);

    /**
     * The operation's description; its "value" is the operation number time controls match on.
     */
    Map<String, Object> getOperationMeta();
}
