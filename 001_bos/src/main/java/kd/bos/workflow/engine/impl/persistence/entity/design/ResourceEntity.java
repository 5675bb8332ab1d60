package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A stored model text, one per language in its content.
 */
public interface ResourceEntity extends Entity {

    ILocaleString getContent();

    void setContent(ILocaleString content);

    /**
     * The content in the current language (the default one when none is set).
     */
    String getData();

    void setData(String data);

    String getCurrentLanguage();

    void setCurrentLanguage(String lang);

    void setName(String name);

    void setDeploymentId(Long deploymentId);

    void setGenerated(boolean generated);

}
