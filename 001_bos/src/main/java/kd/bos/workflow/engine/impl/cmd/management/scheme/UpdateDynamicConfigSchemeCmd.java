/*
 * Saves a scheme edit in an order that must hold. First the condition rule is saved, so its id and
 * text land on the scheme. Then the model resource is rewritten when it changed. Last the scheme
 * row is updated, carrying whatever the earlier steps set on it. saveModel also clears the cached
 * models and, when the original model is known, inserts the modify log rows
 * CompareVersionDifferenceCmd computes.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.Set;

import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

/**
 * Saves a scheme edited in the scheme designer: its condition rule (when a new one is given), its
 * model and its header. The default scheme keeps its model in full; any other scheme keeps the
 * patch from its parent scheme's model to the edited one. An unchanged model is not written; a
 * changed one is logged against the model it was opened with, the initialised properties left out,
 * and the cached models of the scheme are dropped.
 */
public class UpdateDynamicConfigSchemeCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicConfigSchemeEntity scheme;
    private String modelJson;
    /**
     * The model as it was loaded; equal to modelJson means nothing changed, and empty means no
     * modify log is written.
     */
    private String origModelJson;
    /**
     * Rule JSON from the designer; empty leaves the scheme's rule untouched.
     */
    private String conditionJson;
    /**
     * Passed to CompareVersionDifferenceCmd so these properties are left out of the log.
     */
    private Set<String> initedProps;

    public UpdateDynamicConfigSchemeCmd(DynamicConfigSchemeEntity scheme, String modelJson, String origModelJson,
            String conditionJson, Set<String> initedProps) {
        this.scheme = scheme;
        this.modelJson = modelJson;
        this.origModelJson = origModelJson;
        this.conditionJson = conditionJson;
        this.initedProps = initedProps;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The rule is saved before the scheme update at the end so the new rule id can be stored
        // on the scheme.
        if (WfUtils.isNotEmpty(conditionJson)) {
            ConditionalRuleEntity rule = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(conditionJson);
            if (scheme.getConditionId() != null) {
                // Reusing the existing condition id updates that rule instead of adding a new one
                // on every save.
                rule.setId(scheme.getConditionId());
            }
            rule.setProcdefid(scheme.getProcDefId());
            commandContext.getConditionalRuleEntityManager().saveOrUpdateConditionRule(rule);
            // Set on the scheme object only; the update at the end writes it.
            scheme.setConditionId(rule.getId());
            scheme.setConditionText(rule.getShowtext());
        }
        // An empty modelJson leaves the model untouched, and so does an unchanged one.
        if (WfUtils.isNotEmpty(modelJson) && !modelJson.equals(origModelJson)) {
            saveModel(commandContext);
        }
        // Always runs, even when neither the rule nor the model changed.
        commandContext.getDynamicConfigSchemeEntityManager().update(scheme);
        return null;
    }

    private void saveModel(CommandContext commandContext) {
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        // The scheme must already have a resource, as CreateDefaultConfigSchemeCmd gives the
        // default one.
        ResourceEntity resource = resourceManager.findById(scheme.getJsonResourceId());
        if (scheme.isAcquiescence()) {
            // The default scheme's resource is the definition's own, so this rewrites the
            // definition's model.
            resource.setData(modelJson);
        } else {
            // A non-default scheme must have a parent whose resource holds the model the patch is
            // based on.
            DynamicConfigSchemeEntity parent = commandContext.getDynamicConfigSchemeEntityManager()
                    .findById(scheme.getParentSchemeId());
            String parentJson = resourceManager.findById(parent.getJsonResourceId()).getData();
            // The diff runs from the parent's stored model to the edited one and is stored as a
            // patch, so the stored patch depends on the parent model as it is now.
            resource.setData(BpmnDiffUtil.getBpmnPatch(BpmnDiffUtil.getJsonDiffPatch(parentJson, modelJson)).toString());
        }
        resourceManager.update(resource);
        // the models read before are dropped, so instances started from now on run on the saved one (the
        // default scheme's model is the definition's own)
        DeploymentCache<ProcessDefinitionCacheEntry> cache = commandContext.getProcessEngineConfiguration()
                .getProcessDefinitionCache();
        // Cache entries are keyed by scheme id and, for the default scheme, also by definition id.
        cache.remove(scheme.getId());
        if (scheme.isAcquiescence()) {
            cache.remove(scheme.getProcDefId());
        }
        // The log compares the saved model with the one that was opened, and one row is inserted
        // per entry.
        if (WfUtils.isNotEmpty(origModelJson)) {
            for (ModelModifyLogEntity log : new CompareVersionDifferenceCmd(modelJson, origModelJson, scheme, initedProps)
                    .execute(commandContext)) {
                commandContext.getModifyLogEntityManager().insert(log);
            }
        }
    }
}
