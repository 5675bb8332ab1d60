/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Creates classes by name and keeps one instance of each. */
public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
