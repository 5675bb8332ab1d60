/*
 * Filters chain, since addFilter returns the query, before singleResult.
 */
package kd.bos.workflow.engine.task;

/**
 * Looks up running tasks by field values; the filters are joined with "and".
 */
public interface TaskQuery {
    TaskQuery addFilter(String property, Object value);

    Task singleResult();
}
