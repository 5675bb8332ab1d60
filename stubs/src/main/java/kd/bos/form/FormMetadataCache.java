/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/** Form settings by form number, as registered by the host. */
public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static void putFormConfig(String number, FormConfig config) {
        CONFIGS.put(number, config);
    }

    public static FormConfig getFormConfig(String number) {
        FormConfig config = CONFIGS.get(number);
        if (config == null) {
            throw new KDBizException("form not found: " + number);
        }
        return config;
    }

    /** The numbers of the registered forms, in order. */
    public static Set<String> getFormNumbers() {
        return new TreeSet<>(CONFIGS.keySet());
    }
}
