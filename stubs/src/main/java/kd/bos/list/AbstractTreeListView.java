/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

/** Base of the tree beside a list: it knows the list view, its tree control and its model. */
public abstract class AbstractTreeListView implements ITreeListView {
    protected IListView view;
    protected TreeView treeview;
    protected ITreeModel treeModel;

    /** Ties the tree to its list view and tree control. */
    public void initialize(IListView view, TreeView treeview) {
        this.view = view;
        this.treeview = treeview;
    }

    public TreeView getTreeView() {
        return treeview;
    }
}
