/*
 * Builder-style query: addFilter returns the query so calls can chain, and singleResult runs it.
 */
package kd.bos.workflow.engine.history;

/**
 * Looks up historic tasks by field values; the filters are joined with "and".
 */
public interface HistoricTaskInstanceQuery {
    HistoricTaskInstanceQuery addFilter(String property, Object value);

    HistoricTaskInstance singleResult();
}
