/*
 * Singleton factory that returns a fresh ITaskExtendFieldsDataSource on every call for the
 * requested source kind; no instance is cached.
 */
package kd.bos.workflow.feature.taskfield;

import kd.bos.workflow.feature.taskfield.datasource.ITaskExtendFieldsDataSource;
import kd.bos.workflow.feature.taskfield.datasource.TaskExtendFieldsFromDynamicObject;

/**
 * Hands out the source a task's extended fields are read from, by its kind; "dynobject" reads
 * them from the business object.
 */
public class TaskExtendFieldsFactory {

    private static final TaskExtendFieldsFactory INSTANCE = new TaskExtendFieldsFactory();

    private TaskExtendFieldsFactory() {
    }

    public static TaskExtendFieldsFactory getInstance() {
        return INSTANCE;
    }

    public ITaskExtendFieldsDataSource createTaskExtendFieldsDataSource(String type) {
        // The constant is compared first, so a null type falls through to the exception below
        // instead of causing a NullPointerException.
        if ("dynobject".equals(type)) {
            return new TaskExtendFieldsFromDynamicObject();
        }
        // Any other kind, null included, fails at once, and the message names the value that was
        // passed in.
        throw new IllegalArgumentException("unknown task extend fields source: " + type);
    }
}
