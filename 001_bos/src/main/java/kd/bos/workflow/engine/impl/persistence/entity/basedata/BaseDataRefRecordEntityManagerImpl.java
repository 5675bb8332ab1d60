/*
 * Manages the base data reference records through the common entity manager, with a fixed list of
 * columns to read and a lookup by type and base data id built from two equality filters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class BaseDataRefRecordEntityManagerImpl extends AbstractEntityManager<BaseDataRefRecordEntity>
        implements BaseDataRefRecordEntityManager {

    public BaseDataRefRecordEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends BaseDataRefRecordEntity> getManagedEntityClass() {
        return BaseDataRefRecordEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Fields read for every entity this manager loads.
        return "id,procnum,procdefid,schemeid,value,type,activityid,property";
    }

    /**
     * The value column holds the base data id as text.
     */
    @Override
    public List<BaseDataRefRecordEntity> findByTypeAndValue(String type, Long value) {
        // The id is compared as text: type "workflowRole" with value 1001 matches rows whose value
        // column is "1001"; a null value becomes the text "null".
        return findByQueryFilters(new QFilter[] {new QFilter("type", "=", type),
            new QFilter("value", "=", String.valueOf(value))});
    }
}
