/*
 * Read-only view of a key auditor record, exposing only its localized name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 关键审核人
 */
public interface KeyAuditorEntity extends Entity {

    ILocaleString getName();
}
