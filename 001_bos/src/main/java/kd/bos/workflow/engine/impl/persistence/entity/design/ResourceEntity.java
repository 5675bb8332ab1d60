/*
 * Name, deployment id and generated flag can be set through this interface but have no getters
 * here, so code holding only this type cannot read them back.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A stored model text (its data); its content holds, per language, the words extracted from it.
 */
public interface ResourceEntity extends Entity {

    ILocaleString getContent();

    void setContent(ILocaleString content);

    String getData();

    void setData(String data);

    String getCurrentLanguage();

    void setCurrentLanguage(String lang);

    void setName(String name);

    void setDeploymentId(Long deploymentId);

    void setGenerated(boolean generated);

}
