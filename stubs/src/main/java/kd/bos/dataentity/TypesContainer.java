/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Loads classes by name and keeps one shared instance of each class asked for as a singleton. */
public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> getOrRegister(String className) {
        try {
            return (Class<T>) Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class not found: " + className, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        return (T) createInstance(TypesContainer.<Object>getOrRegister(className));
    }

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
    }
}
