/*
 * An activity that holds its own flow elements, both in a map by id for lookup and in a list that
 * keeps their order. addFlowElement keeps the two in step. The lookup and the type search can both
 * descend into nested sub-processes.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SubProcess extends Activity {

    protected String subProcessId;

    public String getSubProcessId() {
        return subProcessId;
    }

    protected List<FlowElement> flowElementList = new ArrayList<>();

    protected Map<String, FlowElement> flowElementMap = new LinkedHashMap<>();

    /**
     * An element whose id is already present replaces the old one: put returns the old element,
     * which is taken out of the list, and the new one goes to the end. For example, adding A, then
     * B, then a new A leaves the list as B, A.
     */
    public void addFlowElement(FlowElement element) {
        FlowElement old = flowElementMap.put(element.getId(), element);
        if (old != null) {
            flowElementList.remove(old);
        }
        flowElementList.add(element);
    }

    /**
     * Checks this level first. Only on a miss, and only when searchRecursive is set, does it walk
     * the nested sub-processes in list order and return the first hit. It returns null if nothing
     * matches.
     */
    public FlowElement getFlowElement(String elementId, boolean searchRecursive) {
        FlowElement element = flowElementMap.get(elementId);
        if (element == null && searchRecursive) {
            for (FlowElement e : flowElementList) {
                if (e instanceof SubProcess) {
                    element = ((SubProcess) e).getFlowElement(elementId, true);
                    if (element != null) {
                        break;
                    }
                }
            }
        }
        return element;
    }

    /**
     * Works depth-first. Each element is tested, and then a sub-process's matches come right after
     * it, so nested hits follow their container in list order.
     */
    public <T extends FlowElement> List<T> findFlowElementsOfType(Class<T> type, boolean goIntoSubprocesses) {
        List<T> found = new ArrayList<>();
        for (FlowElement element : flowElementList) {
            if (type.isInstance(element)) {
                found.add(type.cast(element));
            }
            if (goIntoSubprocesses && element instanceof SubProcess) {
                found.addAll(((SubProcess) element).findFlowElementsOfType(type, true));
            }
        }
        return found;
    }

}
