/*
 * Declares a process configuration scheme as get/set pairs plus the model-modify-log contract. Its
 * ids link it to a process definition, a parent scheme, a JSON resource and a condition. The
 * modify date has only a getter because the manager stamps it on every insert and update.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;

/**
 * A configuration scheme of a process: its condition, its resource and whether it is the default one.
 */
public interface DynamicConfigSchemeEntity extends Entity, IModelModifyLog {

    String getNumber();

    void setNumber(String number);

    String getState();

    void setState(String state);

    Long getProcDefId();

    void setProcDefId(Long procDefId);

    Long getParentSchemeId();

    void setParentSchemeId(Long parentSchemeId);

    Long getJsonResourceId();

    void setJsonResourceId(Long jsonResourceId);

    Long getConditionId();

    void setConditionId(Long conditionId);

    boolean isAcquiescence();

    void setAcquiescence(boolean acquiescence);

    ILocaleString getName();

    void setName(ILocaleString name);

    ILocaleString getDescription();

    void setDescription(ILocaleString description);

    ILocaleString getConditionText();

    void setConditionText(ILocaleString conditionText);

    /**
     * Read-only here; DynamicConfigSchemeEntityManagerImpl sets it on each write.
     */
    Date getModifyDate();
}
