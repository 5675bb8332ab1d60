/*
 * Declares a single getter that returns an entity number as a string.
 */
package kd.bos.workflow.bpmn.model;

public interface IEntitySupport {






    String getEntityNumber();
}
