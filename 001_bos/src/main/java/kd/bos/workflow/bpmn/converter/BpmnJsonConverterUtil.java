/*
 * Filters a node's task or execution listeners down to those the process author added. Both public
 * methods pass the node's list to one private filter, which returns a new list and never the
 * node's own. A listener is kept when it is flagged user-defined, or when
 * ExternalInterfaceUtil.isValidValue returns true for its implementation.
 */
package kd.bos.workflow.bpmn.converter;

import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.Activity;
import java.util.List;
import java.util.ArrayList;

public class BpmnJsonConverterUtil {

    /** The listeners the process designer put on the node (user-defined ones). */
    public static List<ActivitiListener> getTaskListenerFromProcess(UserTask userTask) {
        return userDefined(userTask.getTaskListeners());
    }

    public static List<ActivitiListener> getExecutionListenerFromProcess(Activity activity) {
        return userDefined(activity.getExecutionListeners());
    }

    private static List<ActivitiListener> userDefined(List<ActivitiListener> listeners) {
        List<ActivitiListener> result = new ArrayList<>();
        if (listeners != null) {
            for (ActivitiListener listener : listeners) {
                // Boolean.TRUE.equals treats a null flag as not user-defined, where unboxing would
                // throw.
                if (Boolean.TRUE.equals(listener.getUserDefinied())
                        || ExternalInterfaceUtil.isValidValue(listener.getImplementation())) {
                    result.add(listener);
                }
            }
        }
        return result;
    }
}
