/*
 * Manages historic delegate-setting rows on top of AbstractEntityManager, adding only the entity
 * class and the column list. The columns match those of the live delegate setting plus delegateid,
 * with delegatetodo placed before status.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricDelegateSettingEntityManagerImpl extends AbstractEntityManager<HistoricDelegateSettingEntity> implements HistoricDelegateSettingEntityManager {

    public HistoricDelegateSettingEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricDelegateSettingEntity> getManagedEntityClass() {
        return HistoricDelegateSettingEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // The string parts are joined directly, so each continuation begins with a comma.
        return "id,delegateid,assignorid,trusteeid,scope,processdefinitionid,delegatenodeid,delegatenodename,entrabillid"
            + ",delegaterule,delegateexpression,deleruleshowtext,sendmsgtoassignor,receivetodotask,delegatetodo,status,createdate"
            + ",creatorid,modifydate,modifierid,starttime,endtime";
    }

}
