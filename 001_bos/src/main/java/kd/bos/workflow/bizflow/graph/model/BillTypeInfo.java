package kd.bos.workflow.bizflow.graph.model;

public class BillTypeInfo {

    private String layout;

    public String getLayout() {
        return layout;
    }

    private String name;

    public String getName() {
        return name;
    }
}
