/*
 * Contract for a stored process model. It combines the designer view (resource and owning entity)
 * with the repository Model, and adds accessors for every stored column. Category and description
 * each have two setters: one taking the stored form and one taking a convenience form that is
 * converted before storing.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.repository.Model;

/**
 * A process model as the designer edits it; its diagram is the BPMN XML resource.
 */
public interface ModelEntity extends DesignerEntity, Model {

    /**
     * Plain string key; nothing in this interface checks it for uniqueness.
     */
    String getKey();

    void setKey(String key);

    ILocaleString getName();

    void setName(ILocaleString name);

    ILocaleString getDescription();

    /**
     * Takes a plain string while getDescription returns an ILocaleString, so implementations
     * convert the value.
     */
    void setDescription(String description);

    String getVersion();

    void setVersion(String version);

    String getType();

    void setType(String type);

    String getCategory();

    void setCategory(String category);

    String getOperation();

    void setOperation(String operation);

    String getEntraBill();

    void setEntraBill(String entraBill);

    String getEntraBillId();

    void setEntraBillId(String entraBillId);

    String getBusinessId();

    void setBusinessId(String businessId);

    String getApplicationId();

    void setApplicationId(String applicationId);

    Long getOrgUnitId();

    void setOrgUnitId(Long orgUnitId);

    Long getDeploymentId();

    void setDeploymentId(Long deploymentId);

    /**
     * Id of the BPMN XML resource; ModelEntityImpl also returns it from getResourceId.
     */
    Long getBPMNXMLID();

    void setBPMNXMLID(Long bPMNXMLID);

    /**
     * Has a setter while isDiscard does not, so this interface can publish a model but not discard
     * or restore it.
     */
    boolean isPublish();

    void setPublish(boolean publish);

    /** A discarded model stays in the list but may not be published until it is restored. */
    boolean isDiscard();

    /**
     * Creator and modifier are ids only; their dates are set through setCreateDate and
     * setModifyDate below.
     */
    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Long getModifierId();

    void setModifierId(Long modifierId);

    /**
     * Convenience overload of setName(ILocaleString) that takes plain text.
     */
    void setName(String name);

    void setCreateDate(Date createDate);

    void setModifyDate(Date modifyDate);

    /** Sets the category by the id of its process category record. */
    void setCategory(Long categoryId);
}
