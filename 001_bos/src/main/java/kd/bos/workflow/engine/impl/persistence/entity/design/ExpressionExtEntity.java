/*
 * Contract for an expression extension row; the only field it exposes is the preinstalled flag.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * An expression extension: a number that process expressions use and the class that parses it.
 */
public interface ExpressionExtEntity extends Entity {

    boolean getIsPreinsData();
}
