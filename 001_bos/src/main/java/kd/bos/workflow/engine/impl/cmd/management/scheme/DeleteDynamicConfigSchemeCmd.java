/*
 * Deletes a non-default configuration scheme together with the condition rule and the model
 * resource it points to. The scheme is loaded first. A missing one ends quietly and a default one
 * throws, both before anything is removed. The rule and resource are deleted only when their ids
 * are set, and the scheme row goes last.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.exception.WFException;

/**
 * Deletes a scheme with its condition rule and its model patch. The default scheme, which holds
 * the process's model, is refused.
 */
public class DeleteDynamicConfigSchemeCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long schemeId;

    public DeleteDynamicConfigSchemeCmd(Long schemeId) {
        this.schemeId = schemeId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        DynamicConfigSchemeEntityManager schemeManager = commandContext.getDynamicConfigSchemeEntityManager();
        DynamicConfigSchemeEntity scheme = schemeManager.findById(schemeId);
        // A missing scheme is not an error, so deleting twice is harmless.
        if (scheme == null) {
            return null;
        }
        // The default scheme's resource id is the definition's own resource, so removing it would
        // take the definition's model along. The check comes before any delete, so a refused
        // scheme keeps its rule and resource.
        if (scheme.isAcquiescence()) {
            throw new WFException(String.format("The default scheme %s cannot be deleted.", scheme.getNumber()));
        }
        // A scheme without a condition rule skips this step.
        if (scheme.getConditionId() != null) {
            commandContext.getConditionalRuleEntityManager().delete(scheme.getConditionId());
        }
        // For a non-default scheme this resource holds only its own patch against the parent's
        // model, so no other row points to it.
        if (scheme.getJsonResourceId() != null) {
            commandContext.getResourceEntityManager().delete(scheme.getJsonResourceId());
        }
        // The scheme row is removed last, after the rows it points to.
        schemeManager.delete(schemeId);
        return null;
    }
}
