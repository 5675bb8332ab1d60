/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Which plugin hears that a child form closed, and under which action id. */
public class CloseCallBack {
    private String className;
    private IFormPlugin plugin;
    private String actionId;
    private String controlKey;

    public CloseCallBack() {
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }
}
