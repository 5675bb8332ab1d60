/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The focused, selected and checked nodes of a tree. */
public class TreeState {
    private String focusNodeId;
    private final List<Map<String, Object>> selectedNodes = new ArrayList<>();
    private final List<String> checkedNodeIds = new ArrayList<>();

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void setFocusNodeId(String focusNodeId) {
        this.focusNodeId = focusNodeId;
    }

    public List<Map<String, Object>> getSelectedNodes() {
        return selectedNodes;
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }
}
