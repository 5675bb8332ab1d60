/*
 * Maps service names to implementation class names and returns instances resolved through
 * TypesContainer by class name. The map is filled once in the static initializer. Callers ask
 * either by interface type, whose simple name is the key, or by the name itself. An unregistered
 * name fails with a localized RuntimeException.
 */
package kd.bos.workflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 获取类型实例工厂类
 */
public class ServiceFactory {

    /**
     * Keys are simple interface names and values are fully qualified implementation class names.
     */
    private static Map<String, String> serviceMap = new HashMap<String, String>();

    static {
    	serviceMap.put("WorkflowService", "kd.bos.workflow.service.impl.WorkflowServiceImpl");
    	serviceMap.put("MessageCenterService", "kd.bos.workflow.message.service.impl.MessageCenterServiceImpl");

        serviceMap.put("WorkflowUserService", "kd.bos.workflow.service.impl.WorkflowUserServiceImpl");
        serviceMap.put("MessageArchiveService", "kd.bos.message.archive.service.impl.MessageArchiveServiceImpl");

        // Both this key and MessageArchiveService resolve to the same implementation class name.
        serviceMap.put("ArchiveService", "kd.bos.message.archive.service.impl.MessageArchiveServiceImpl");
        serviceMap.put("ArchiveFormService", "kd.bos.workflow.service.archive.ArchiveFormServiceImpl");

        serviceMap.put("WorkflowFormService", "kd.bos.workflow.form.operate.WorkflowFormServiceImpl");
        serviceMap.put("WorkflowDevopsService", "kd.bos.workflow.engine.impl.WorkflowDevopsServiceImpl");
    }

    /**
     * 返回某一接口的单例实现
     *
     * @param clazz 接口类型，按简单类名查找
     * @return 单例实现
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        // Only the simple name is used, so interfaces with the same simple name in different
        // packages resolve to the same entry.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_1", "bos-wf-engine", new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
