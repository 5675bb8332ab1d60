/*
 * Contract for one node of the process category tree: name, number, description, owning
 * application and whether the node is a leaf. Name and description are plain strings here, not
 * localized values.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A node of the process category tree; an application's categories hang under its root.
 */
public interface ProcessCategoryEntity extends Entity {

    String getName();

    void setName(String name);

    String getNumber();

    void setNumber(String number);

    String getDescription();

    void setDescription(String description);

    String getApplicationId();

    void setApplicationId(String applicationId);

    boolean isLeaf();

    void setLeaf(boolean leaf);
}
