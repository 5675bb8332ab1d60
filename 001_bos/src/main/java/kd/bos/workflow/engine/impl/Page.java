/*
 * Stores the two numbers given to the constructor without checking them, so negative or zero
 * values reach whatever query reads the window.
 */
package kd.bos.workflow.engine.impl;

/**
 * A window of query results: the first row and the row count.
 */
public class Page {

    protected int firstResult;
    protected int maxResults;

    public Page(int firstResult, int maxResults) {
        this.firstResult = firstResult;
        this.maxResults = maxResults;
    }

    public int getFirstResult() {
        return firstResult;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
