/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper;

import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

/**
 * Calls a service method by name: platform services come from kd.bos.service.ServiceFactory, a
 * business application's services from its factory kd.<cloud>.<app>.servicehelper.ServiceFactory.
 */
public class DispatchServiceHelper {
    private static final String BOS_FACTORY = "kd.bos.service.ServiceFactory";

    protected DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return ServiceLookup.lookup(DispatchService.class, appId).invoke(BOS_FACTORY, serviceName, methodName, params);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        String serviceAppId = ServiceLookup.getServiceAppId(appId);
        return ServiceLookup.lookup(DispatchService.class, serviceAppId).invoke(BOS_FACTORY, serviceName, methodName, params);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String factory = "kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory";
        return ServiceLookup.lookup(DispatchService.class, appId).invoke(factory, serviceName, methodName, params);
    }
}
