/*
 * Holds one display entry of a bill card (field, aggregate function and show content), fixed at
 * construction because there are no setters; BillCardTpl creates these in addBillCardTplConfig.
 */
package kd.bos.workflow.bizflow.graph.model;

public class BillCardConfig {

    /**
     * The constructor takes the aggregate function before the show content, so callers must keep
     * that argument order.
     */
    public BillCardConfig(String field, String aggregateFunction, String showContent) {
        this.field = field;
        this.aggregateFunction = aggregateFunction;
        this.showContent = showContent;
    }

    private String field;

    public String getField() {
        return field;
    }

    private String showContent;

    public String getShowContent() {
        return showContent;
    }

    private String aggregateFunction;

    public String getAggregateFunction() {
        return aggregateFunction;
    }
}
