/*
 * Builds event service plugins from a subscription's plugin config and asks them for the links of
 * an event or of its bills. Both pluginCalculator methods go through getPlugin, which reads the
 * class name from the "class" entry.
 */
package kd.bos.bec.engine.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

public class BecUtils {
    private static Log logger = LogFactory.getLog(BecUtils.class);
    private static final String CLASS = "class";

    private BecUtils() {
    }

    /** The link a subscription's plugin builds for the event of the dispatch. */
    public static String pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext) {
        return getPlugin(pluginMap).buildUrl(edContext.getEvent());
    }

    /** The links the subscription's plugin builds for the bills of the event, by business key. */
    public static Map<String, String> pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext,
            List<String> businesskeys) {
        // A null map from the plugin becomes an empty one. Business keys with no link are only
        // logged and stay absent from the result, so callers must allow for missing keys.
        Map<String, String> urls = getPlugin(pluginMap).buildBillUrl(edContext.getEvent());
        if (urls == null) {
            urls = new HashMap<>();
        }
        for (String businesskey : businesskeys) {
            if (!urls.containsKey(businesskey)) {
                logger.info(String.format("plugin %s built no link for %s", pluginMap.get(CLASS), businesskey));
            }
        }
        return urls;
    }

    /** The plugin class is given by name, or as {"type":"class","value":name}. */
    public static IEventServicePlugin getPlugin(Map<String, Object> pluginMap) {
        // trim removes spaces around the text before the JSON check, so a padded JSON object is
        // still recognised.
        String className = String.valueOf(pluginMap.get(CLASS)).trim();
        if (WfUtils.isJSONObject(className)) {
            className = JSONObject.parseObject(className).getString("value");
        }
        // The cast fails with ClassCastException when the named class does not implement
        // IEventServicePlugin.
        return (IEventServicePlugin) TypesContainer.createInstance(className);
    }
}
