/*
 * Holds two plugin names for a bill card, one for push status and one for permissions, as plain
 * settable Strings that stay null until set.
 */
package kd.bos.workflow.bizflow.graph.model;

public class BillCardPlugin {

    private String pushStatusPlugin;

    public String getPushStatusPlugin() {
        return pushStatusPlugin;
    }

    public void setPushStatusPlugin(String pushStatusPlugin) {
        this.pushStatusPlugin = pushStatusPlugin;
    }

    private String permissionsPlugin;

    public String getPermissionsPlugin() {
        return permissionsPlugin;
    }

    public void setPermissionsPlugin(String permissionsPlugin) {
        this.permissionsPlugin = permissionsPlugin;
    }
}
