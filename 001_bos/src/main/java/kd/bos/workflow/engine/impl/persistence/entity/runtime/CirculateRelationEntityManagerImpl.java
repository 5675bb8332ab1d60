/*
 * Creates and stores the circulation relation records that track which flow element a
 * business-flow bill has reached. recordCirculateRelationShip builds a new entity from the
 * execution's bill and process ids and looks up a source bill through the
 * ExeConversionEntityManager. It marks the entity underway and of business-flow type, with the
 * current user as creator and modifier, and inserts it at once. The other overrides tell
 * AbstractEntityManager which class, entity name and column list to use.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * @see CirculateRelationEntity
 */
public class CirculateRelationEntityManagerImpl extends AbstractEntityManager<CirculateRelationEntity>
        implements CirculateRelationEntityManager {

    public CirculateRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends CirculateRelationEntity> getManagedEntityClass() {
        return CirculateRelationEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.BILLCIRCULATERELATION;
    }

    @Override
    public String getSelectFields() {
        // The columns read for these records; a new field that the entity accesses belongs in this
        // list as well.
        return "id,entitynumber,businesskey,billno,sourceid,biztraceno,procinstid,parentprocinstid,executionid,"
                + "actinstid,activityid,acttype,bizeventid,biztracedesc,status,type,procidentifier,bizidentifier,"
                + "creatorid,modifierid";
    }

    @Override
    public CirculateRelationEntity recordCirculateRelationShip(ExecutionEntity execution, FlowElement element) {
        CirculateRelationEntity relation = create();
        relation.setEntityNumber(execution.getEntityNumber());
        relation.setBusinessKey(execution.getBusinessKey());
        relation.setBillNo(execution.getBillNo());
        relation.setBizTraceNo(execution.getBizTraceNo());
        relation.setProcinstId(execution.getProcessInstanceId());
        relation.setExecutionId(execution.getId());
        relation.setActInstId(execution.getCurrentActInstId());
        // a bill the flow converted comes from the bill its conversion was made from
        List<ExeConversionEntity> sources = processEngineConfiguration.getExeConversionEntityManager()
                .getSourceExeConversionEntities(execution.getProcessInstanceId(), execution.getEntityNumber(), execution.getBusinessKey());
        // Only the first source counts: with several conversions, sources.get(0) decides the
        // source bill id, and with none the field stays unset.
        if (!sources.isEmpty()) {
            relation.setSourceBillId(sources.get(0).getSrcBusinesskey());
        }
        // A null element still produces a row, only without activity id and type.
        if (element != null) {
            relation.setActivityId(element.getId());
            relation.setActivityType(element.getType());
        }
        relation.setStatus(BillCirculateRelationConstants.STATUS_UNDERWAY);
        relation.setType(BillCirculateRelationConstants.TYPE_BIZFLOW);
        Long userId = WfUtils.getCurrentUser();
        relation.setCreatorId(userId);
        relation.setModifierId(userId);
        // The row is passed to insert before returning, so callers receive an entity that is
        // already inserted rather than one they must save.
        insert(relation);
        return relation;
    }
}
