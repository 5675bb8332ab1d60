/*
 * Stores and loads audit points as AuditPointInstanceEntityImpl. It names their table and columns,
 * and adds a task-scoped query sorted by sequence.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads and writes the audit points of tasks.
 */
public class AuditPointInstanceEntityManagerImpl extends AbstractEntityManager<AuditPointInstanceEntity>
        implements AuditPointInstanceEntityManager {

    public AuditPointInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends AuditPointInstanceEntity> getManagedEntityClass() {
        return AuditPointInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        // Must match AuditPointInstanceEntityImpl.getDynObjTypeName so that queries and entities
        // use the same type.
        return "wf_auditpointinstance";
    }

    @Override
    public String getSelectFields() {
        // Lists every property the entity reads or writes, including the write-only location and
        // condition columns; a property missing here is not part of the select.
        return "id,auditpointseq,processinstanceid,executionid,activityinstanceid,taskid,actid,assigneeid,assigneename,"
                + "entitynumber,businesskey,type,condition,display,displayname,descriptionexpression,description,"
                + "businessrule,failedreasonexpression,checkresult,failedreason,immediately,needmark,needreason";
    }

    @Override
    public List<AuditPointInstanceEntity> findAuditPointInstancesByTaskId(Long taskId) {
        // Filters on taskid equal to the argument and orders by auditpointseq. For example, points
        // of task 42 stored with sequences 3, 1 and 2 come back in the order 1, 2, 3. A task with
        // no points yields an empty list.
        return findByQueryFilters(new QFilter[] {new QFilter("taskid", "=", taskId)}, getSelectFields(), "auditpointseq");
    }
}
