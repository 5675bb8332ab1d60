/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/** A tree: its root nodes and state; fires its click and check listeners. */
public class TreeView extends Control {
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public void deleteAllNodes() {
        roots.clear();
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node.getId());
        treeState.getSelectedNodes().clear();
        Map<String, Object> selected = new LinkedHashMap<>();
        selected.put("id", node.getId());
        selected.put("parentid", node.getParentid() == null ? "" : node.getParentid());
        selected.put("text", node.getText());
        treeState.getSelectedNodes().add(selected);
        treeState.focusNode = selected;
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            if (node != null && !treeState.getCheckedNodeIds().contains(node.getId())) {
                treeState.getCheckedNodeIds().add(node.getId());
            }
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.getCheckedNodeIds().removeAll(nodeIds);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    private TreeNode find(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user clicks a node: it gets the focus, then the listeners hear it. */
    public void treeNodeClick(String nodeId) {
        TreeNode node = find(nodeId);
        treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }

    /** A click on the node of this id under this parent: it gets the focus, then the listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = find(nodeId);
        if (node != null) {
            focusNode(node);
        }
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(evt);
        }
    }

    /** The user checks or unchecks a node. */
    public void treeNodeCheck(String nodeId, boolean checked) {
        if (checked) {
            checkNodes(List.of(new TreeNode(null, nodeId, null)));
        } else {
            uncheckNodes(List.of(nodeId));
        }
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, nodeId, checked);
        for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
            listener.treeNodeCheck(evt);
        }
    }

    /** The focused, selected and checked nodes of a tree. */
    public static class TreeState {
        private String focusNodeId;
        private Map<String, Object> focusNode;
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();
        private final List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        /** The focused node: its id, parent id and text. */
        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        roots.addAll(nodes);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** A node opens: the listeners add its children. */
    public void queryTreeNodeChildren(String parentNodeId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
            listener.queryTreeNodeChildren(evt);
        }
    }
}
