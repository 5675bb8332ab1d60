/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent evt) {
    }
}
