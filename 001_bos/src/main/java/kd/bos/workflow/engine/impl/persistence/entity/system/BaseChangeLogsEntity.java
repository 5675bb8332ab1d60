/*
 * Declares only setters for a base-data change log. Code holding this type can fill in a record's
 * form id, type, operation, texts and modifier, but cannot read them back.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One change log of base data (a workflow role, a process administrator).
 */
public interface BaseChangeLogsEntity extends Entity {

    void setBaseFormId(Long baseFormId);

    void setType(String type);

    void setOp(String op);

    void setTitle(ILocaleString title);

    void setDetail(ILocaleString detail);

    void setShowDetail(ILocaleString showDetail);

    void setModifier(String modifier);
}
