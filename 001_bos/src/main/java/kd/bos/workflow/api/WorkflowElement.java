/*
 * Exposes five read-only String getters and no setters, so code holding only this interface cannot
 * change an element.
 */
package kd.bos.workflow.api;

/**
 * A node of a process as plugins and API callers see it.
 */
public interface WorkflowElement {
    String getId();

    String getNumber();

    String getName();

    String getType();

    String getBizIdentifyKey();
}
