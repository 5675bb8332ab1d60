/*
 * Specializes AbstractEntityManager for start configurations by fixing the entity class, entity
 * name and selected columns. It wraps insert and update so the engine clock sets the dates before
 * the base class saves. updateProcessConfigEnableState loads matching rows with findByQueryFilters
 * and sends each one through update.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads and writes the start configurations of processes; each write stamps the modify date
 * that the configuration screens compare to find concurrent changes.
 */
public class ProcessConfigEntityManagerImpl extends AbstractEntityManager<ProcessConfigEntity>
        implements ProcessConfigEntityManager {

    public ProcessConfigEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessConfigEntity> getManagedEntityClass() {
        return ProcessConfigEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.PROCESSCONFIG;
    }

    @Override
    public String getSelectFields() {
        return "id,procdefid,entitynumber,operation,allowstart,batchnumber,batchnumname,startcondition,condruleid,"
                + "starttype,eventnumber,enable,isallownextperson,processtype,createdate,modifydate";
    }

    @Override
    public void insert(ProcessConfigEntity entity) {
        // One clock reading serves both dates, so a new row starts with createdate equal to
        // modifydate.
        Date now = getClock().getCurrentTime();
        entity.getDynamicObject().set("createdate", now);
        entity.getDynamicObject().set("modifydate", now);
        super.insert(entity);
    }

    @Override
    public ProcessConfigEntity update(ProcessConfigEntity entity) {
        // Stamped before delegating, so the saved row carries the new time; createdate is left
        // unchanged.
        entity.getDynamicObject().set("modifydate", getClock().getCurrentTime());
        return super.update(entity);
    }

    /**
     * Sets the enable flag of the start configurations of one process definition; for a business
     * flow only the configurations of that process type are touched.
     */
    @Override
    public void updateProcessConfigEnableState(boolean bizFlow, Long procDefId, boolean enable) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("procdefid", "=", procDefId));
        if (bizFlow) {
            // Narrows the match to rows whose processtype equals the enum name of
            // ModelType.BizFlow; without bizFlow, every type under the definition is switched.
            filters.add(new QFilter("processtype", "=", ModelType.BizFlow.name()));
        }
        // Each row goes through update rather than one bulk statement, so each gets its own modify
        // date; if nothing matches, nothing is written.
        for (ProcessConfigEntity config : findByQueryFilters(filters.toArray(new QFilter[0]))) {
            config.setEnable(enable);
            update(config);
        }
    }
}
