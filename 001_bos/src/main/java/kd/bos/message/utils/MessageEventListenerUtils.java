/*
 * The plugin needs a public no-argument constructor and a public method named after the event that
 * takes one Map. A new plugin instance is made for every call.
 */
package kd.bos.message.utils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.HashMap;

/**
 * Calls the events of the business plugins registered for messages: the plugin class is loaded by
 * name and its method named after the event is called with the parameters.
 */
public class MessageEventListenerUtils {

    private MessageEventListenerUtils() {
    }

    /**
     * The message content (title, content, ...) the business plugin works out for the parameters.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> calculateMessageContent(String pluginName, Map<String, Object> params) {
        try {
            Class<?> pluginClass = Class.forName(pluginName);
            Method method = pluginClass.getMethod(MessageEventType.CALCULATEMESSAGECONTENT.getNumber(), Map.class);
            return (Map<String, Object>) method.invoke(pluginClass.getDeclaredConstructor().newInstance(), params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("message plugin " + pluginName + " failed: " + e.getMessage(), e);
        }
    }
}
