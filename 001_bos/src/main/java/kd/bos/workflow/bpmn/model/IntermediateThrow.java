/*
 * Getter and setter pairs for a compensation trigger flag and a string of mapped throwable codes.
 */
package kd.bos.workflow.bpmn.model;

/** A node that can trigger compensation and map thrown codes. */
public interface IntermediateThrow {


    boolean isTriggerCompensation();

    void setTriggerCompensation(boolean triggerCompensation);

    String getMapperThrowableCodes();

    void setMapperThrowableCodes(String mapperThrowableCodes);
}
