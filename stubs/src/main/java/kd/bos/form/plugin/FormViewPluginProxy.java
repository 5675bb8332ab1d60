/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CustomEventArgs;

/** The plugins of a page, in order. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins = new ArrayList<>();

    public void registerPlugin(IFormPlugin plugin) {
        plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugIns() {
        return plugins;
    }

    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }

    public void fireCustomEvent(CustomEventArgs e) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.customEvent(e);
        }
    }
}
