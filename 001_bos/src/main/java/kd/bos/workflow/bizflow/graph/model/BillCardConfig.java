package kd.bos.workflow.bizflow.graph.model;

public class BillCardConfig {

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
