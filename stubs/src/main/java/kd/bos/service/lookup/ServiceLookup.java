/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.service.lookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.service.DispatchService;

/**
 * Finds the service of an application. The stand-in runs every application in this one process,
 * so each application is served here and a dispatch call is a local reflective call.
 */
public class ServiceLookup {
    private static final DispatchService LOCAL = new LocalDispatchService();

    private ServiceLookup() {
    }

    /** The application that serves the given one: each serves itself here. */
    public static String getServiceAppId(String appId) {
        return appId;
    }

    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> serviceClass, String appId) {
        if (serviceClass != DispatchService.class) {
            throw new IllegalArgumentException("No remote service " + serviceClass.getName());
        }
        return (T) LOCAL;
    }

    private static final class LocalDispatchService implements DispatchService {
        @Override
        public Object invoke(String factoryQualifiedName, String serviceName, String methodName, Object... params) {
            Object[] args = params == null ? new Object[0] : params;
            try {
                Class<?> factory = Class.forName(factoryQualifiedName);
                Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
                if (service == null) {
                    throw new IllegalArgumentException("No service " + serviceName + " in " + factoryQualifiedName);
                }
                return find(service.getClass(), methodName, args).invoke(service, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot call " + serviceName + "." + methodName + ": " + e, e);
            }
        }

        private static Method find(Class<?> type, String methodName, Object[] args) throws NoSuchMethodException {
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) {
                    return m;
                }
            }
            throw new NoSuchMethodException(type.getName() + "." + methodName + " for " + args.length + " arguments");
        }

        private static boolean accepts(Class<?>[] types, Object[] args) {
            if (types.length != args.length) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                    return false;
                }
                if (args[i] == null && types[i].isPrimitive()) {
                    return false;
                }
            }
            return true;
        }

        private static Class<?> box(Class<?> type) {
            if (!type.isPrimitive()) {
                return type;
            }
            if (type == int.class) {
                return Integer.class;
            }
            if (type == long.class) {
                return Long.class;
            }
            if (type == boolean.class) {
                return Boolean.class;
            }
            if (type == double.class) {
                return Double.class;
            }
            if (type == char.class) {
                return Character.class;
            }
            if (type == byte.class) {
                return Byte.class;
            }
            return type == short.class ? Short.class : Float.class;
        }
    }
}
