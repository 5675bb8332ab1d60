/*
 * Exposes a bill's business key and the number of the entity it belongs to.
 */
package kd.bos.workflow.engine.impl.el;

public interface IBusinessModel {

    String getBusinessKey();

    String getEntityNumber();
}
