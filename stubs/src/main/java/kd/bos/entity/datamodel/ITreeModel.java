/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/** The model behind a list's tree: its root and the filter the tree puts on the list. */
public interface ITreeModel {
    void setRoot(TreeNode root);

    TreeNode getRoot();

    QFilter getListFilter();
}
