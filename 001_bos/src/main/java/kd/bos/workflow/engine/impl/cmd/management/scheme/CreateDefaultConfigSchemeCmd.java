/*
 * Builds and inserts the default dynamic configuration scheme of a process definition. The key,
 * version, name and resource id are all read from the definition row. DeployCmd runs this once for
 * each newly deployed definition, passing enable as true, and the inserted scheme is returned to
 * the caller.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * Creates the default scheme of a process definition: it is named after the process, numbered
 * "key_version", and holds the definition's own model resource in full.
 */
public class CreateDefaultConfigSchemeCmd implements Command<DynamicConfigSchemeEntity>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long procDefId;
    /**
     * Chooses the stored state: "enable" when true, else "disable", the value
     * GetDynamicConfigSchemesByProcDefId filters out.
     */
    private boolean enable;

    public CreateDefaultConfigSchemeCmd(Long procDefId, boolean enable) {
        this.procDefId = procDefId;
        this.enable = enable;
    }

    @Override
    public DynamicConfigSchemeEntity execute(CommandContext commandContext) {
        // The definition must exist, since every field below is read from it without a check.
        ProcessDefinitionEntity procDef = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
        DynamicConfigSchemeEntityManager schemeManager = commandContext.getDynamicConfigSchemeEntityManager();
        DynamicConfigSchemeEntity scheme = schemeManager.create();
        scheme.setProcDefId(procDefId);
        // Key and version joined by an underscore; e.g. key "leave" at version 3 gives "leave_3".
        scheme.setNumber(String.format("%s_%s", procDef.getKey(), procDef.getVersion()));
        scheme.setName(procDef.getName());
        // Marks the scheme as default: DeleteDynamicConfigSchemeCmd refuses it, and
        // UpdateDynamicConfigSchemeCmd stores its model in full instead of as a patch.
        scheme.setAcquiescence(true);
        scheme.setState(enable ? "enable" : "disable");
        // The scheme gets the definition's own resource id rather than a new row, so saving the
        // default scheme's model rewrites that resource.
        scheme.setJsonResourceId(procDef.getResourceId());
        schemeManager.insert(scheme);
        // Returned after the insert, so the caller can use its id.
        return scheme;
    }
}
