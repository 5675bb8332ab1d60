/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree: id, parent id, text and children. */
public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** The node of the id in this subtree, searched down to the given depth. */
    private String longNumber;

    /** The node's full path of numbers (such as "entity.entry.field"). */
    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return id + ":" + text + (children == null ? "" : children.toString());
    }

    private Object data;

    /** What the node stands for (any value its creator keeps with it). */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

}
