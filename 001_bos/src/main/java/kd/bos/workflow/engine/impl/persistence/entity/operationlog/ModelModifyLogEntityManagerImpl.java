/*
 * Builds model change log rows from a change description and finds a scheme's next revision.
 * generateEntity fills a row from create(), writes the columns that lack entity accessors straight
 * into the backing object, and leaves saving to the caller.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

/**
 * Makes and reads the change log rows of process models and configuration schemes.
 */
public class ModelModifyLogEntityManagerImpl extends AbstractEntityManager<ModelModifyLogEntity> implements ModelModifyLogEntityManager {

    public ModelModifyLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ModelModifyLogEntity> getManagedEntityClass() {
        return ModelModifyLogEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,resourceid,procdefid,schemeid,processnumber,elementid,elementname,groupname,propertyname,content,oldval,revision,modifierid,modifytime";
    }

    /**
     * The revision after the scheme's highest logged one; 1 for a scheme without log rows.
     */
    @Override
    public Integer generateLatestVersion(Long schemeId) {
        // Sorted newest revision first, so the first row holds the scheme's highest revision; only
        // id and revision are read.
        List<ModelModifyLogEntity> logs = findByQueryFilters(new QFilter[] {new QFilter("schemeid", "=", schemeId)},
                "id,revision", "revision desc");
        // Example: rows with revisions 1, 2 and 5 give 5 + 1 = 6; a scheme with no rows gives 1.
        return logs.isEmpty() ? 1 : logs.get(0).getDynamicObject().getInt("revision") + 1;
    }

    /**
     * A new, unsaved log row for the change the param describes ("flowElementId", "elementName",
     * "groupName", "propertyName", "newValue", "oldValue", "revision") on the entity's model.
     */
    @Override
    public ModelModifyLogEntity generateEntity(ResourceEntity resource, IModelModifyLog entity, Process process,
            Map<String, Object> param) {
        ModelModifyLogEntity log = create();
        if (resource != null) {
            log.getDynamicObject().set("resourceid", resource.getId());
        }
        // Checked before the Entity branch, so a scheme stores its own id as schemeid together
        // with its process definition id; any other Entity stores its own id as procdefid, and
        // anything else stores neither.
        if (entity instanceof DynamicConfigSchemeEntity) {
            log.getDynamicObject().set("schemeid", ((DynamicConfigSchemeEntity) entity).getId());
            log.getDynamicObject().set("procdefid", ((DynamicConfigSchemeEntity) entity).getProcDefId());
        } else if (entity instanceof Entity) {
            log.getDynamicObject().set("procdefid", ((Entity) entity).getId());
        }
        if (process != null) {
            log.getDynamicObject().set("processnumber", process.getId());
        }
        // param must not be null; a missing key gives a null field, and any other value is stored
        // as its toString().
        String elementId = toText(param.get("flowElementId"));
        String elementName = toText(param.get("elementName"));
        log.setElementId(elementId);
        // E.g. flowElementId "UserTask1" without elementName stores "UserTask1" as the element
        // name too.
        log.setElementName(elementName == null ? elementId : elementName);
        log.setGroupName(toText(param.get("groupName")));
        log.setPropertyName(toText(param.get("propertyName")));
        log.setContent(toText(param.get("newValue")));
        log.setOldval(toText(param.get("oldValue")));
        // Set only when given, so otherwise the row keeps its default revision.
        if (param.get("revision") != null) {
            log.getDynamicObject().set("revision", param.get("revision"));
        }
        String userId = RequestContext.get().getUserId();
        // An absent or empty user id leaves modifierid unset; non-numeric text makes Long.valueOf
        // throw NumberFormatException.
        if (userId != null && !userId.isEmpty()) {
            log.getDynamicObject().set("modifierid", Long.valueOf(userId));
        }
        // The time the row is built, not the time it is saved.
        log.getDynamicObject().set("modifytime", new Date());
        return log;
    }

    private static String toText(Object value) {
        return value == null ? null : value.toString();
    }
}
