/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree control: id, parent id, text, open state and children.
 */
public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children;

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

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
