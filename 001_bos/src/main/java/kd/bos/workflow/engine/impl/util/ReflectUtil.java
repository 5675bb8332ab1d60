/*
 * Loads classes by name, preferring the current thread's context class loader, and creates
 * instances through their no-argument constructor. Every loading or construction failure becomes a
 * WFException.
 */
package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Loads classes named in process models and settings (plugins, parsers, handlers) and creates
 * their instances.
 */
public class ReflectUtil {

    private ReflectUtil() {
    }

    public static Class<?> loadClass(String className) {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The true argument runs the class's static initialisers; a failure there is a
            // LinkageError and is reported as not found as well.
            return Class.forName(className, true, contextLoader != null ? contextLoader : ReflectUtil.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new WFException(e, WFErrorCode.engineError(), "class " + className + " not found");
        }
    }

    /**
     * Loads a class named by an event-center setting (a plugin or a service of an event).
     */
    public static Class<?> loadClassForEvent(String className) {
        return loadClass(className);
    }

    public static Object instantiate(String className) {
        Class<?> clazz = loadClass(className);
        try {
            // This needs an accessible no-argument constructor; a missing or inaccessible
            // constructor, or an exception thrown by it, ends in the WFException below.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new WFException(e, WFErrorCode.engineError(), "cannot create an instance of " + className);
        }
    }
}
