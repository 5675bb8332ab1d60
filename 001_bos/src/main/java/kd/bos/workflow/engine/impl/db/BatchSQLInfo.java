/*
 * An immutable holder for a statement, its parameter rows and the batch size; the list is kept as
 * given, so later changes by the caller show through.
 */
package kd.bos.workflow.engine.impl.db;

import java.util.List;

/**
 * One statement with its rows of parameters, to be run as a batch of at most batchCount rows at a
 * time.
 */
public class BatchSQLInfo {

    private final String sql;
    private final List<Object[]> paramsList;
    private final int batchCount;

    public BatchSQLInfo(String sql, List<Object[]> paramsList, int batchCount) {
        this.sql = sql;
        this.paramsList = paramsList;
        this.batchCount = batchCount;
    }

    public String getSql() {
        return sql;
    }

    public List<Object[]> getParamsList() {
        return paramsList;
    }

    public int getBatchCount() {
        return batchCount;
    }
}
