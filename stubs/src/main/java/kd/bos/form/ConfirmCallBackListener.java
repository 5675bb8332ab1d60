/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Which plugin hears the answer to a confirm, and under which call-back id. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
