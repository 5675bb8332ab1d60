/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

/** Asked for the children of a tree node when it opens. */
public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
