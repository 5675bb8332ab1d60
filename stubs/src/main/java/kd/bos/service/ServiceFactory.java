/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;

/**
 * The platform's services by name (the simple name of their interface). The implementation classes
 * are data: every META-INF/bos-services.properties on the class path maps a name to a class.
 */
public class ServiceFactory {
    private static final Map<String, String> SERVICES = load();

    private ServiceFactory() {
    }

    private static Map<String, String> load() {
        Map<String, String> services = new ConcurrentHashMap<>();
        try {
            Enumeration<URL> urls = ServiceFactory.class.getClassLoader().getResources("META-INF/bos-services.properties");
            while (urls.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(in);
                }
                p.forEach((k, v) -> services.put(k.toString().trim(), v.toString().trim()));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return services;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T) getService(serviceClass.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("No service registered under the name " + serviceName);
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
