/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

/** Told when a tree node is dragged. */
public interface TreeNodeDragListener {
    void treeNodeDragged(TreeNodeDragEvent dragEvent);
}
