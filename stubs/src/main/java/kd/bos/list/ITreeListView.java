/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

/** The tree beside a list. */
public interface ITreeListView {
    ITreeModel getTreeModel();

    void refreshTreeView();
}
