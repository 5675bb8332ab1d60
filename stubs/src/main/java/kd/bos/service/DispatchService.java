/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.service;

/** Calls a method of a service that a factory class hands out by name. */
public interface DispatchService {
    Object invoke(String factoryQualifiedName, String serviceName, String methodName, Object... params);
}
