package kd.bos.workflow.bpmn.converter.util;

import java.util.List;
import java.util.Objects;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.workflow.bpmn.model.ActivitiListener;

public class ModelConfigUtil {

    /** The cache key of the application an entity belongs to, within the current account. */
    public static String getEntityNumberKey(String entityNumber) {
        return CacheKeyUtil.getAcctId() + ".wf.entityNumberAppId." + entityNumber;
    }

    /**
     * Adds the listeners of the source that the target does not hold yet: a listener counts as
     * held when one with the same event, implementation type and implementation is there.
     */
    public static void addUniqueListeners(List<ActivitiListener> listeners, List<ActivitiListener> toAdd) {
        if (listeners == null || toAdd == null) {
            return;
        }
        for (ActivitiListener candidate : toAdd) {
            boolean held = false;
            for (ActivitiListener listener : listeners) {
                if (Objects.equals(listener.getEvent(), candidate.getEvent())
                        && Objects.equals(listener.getImplementationType(), candidate.getImplementationType())
                        && Objects.equals(listener.getImplementation(), candidate.getImplementation())) {
                    held = true;
                    break;
                }
            }
            if (!held) {
                listeners.add(candidate);
            }
        }
    }
}
