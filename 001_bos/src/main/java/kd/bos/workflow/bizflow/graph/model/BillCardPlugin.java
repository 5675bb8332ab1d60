package kd.bos.workflow.bizflow.graph.model;

public class BillCardPlugin {

    private String pushStatusPlugin;

    public String getPushStatusPlugin() {
        return pushStatusPlugin;
    }

    private String permissionsPlugin;

    public String getPermissionsPlugin() {
        return permissionsPlugin;
    }
}
