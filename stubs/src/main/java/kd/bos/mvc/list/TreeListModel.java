/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.list;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

/** The tree model of a list page: the root is kept by the model, the list filter in the page cache. */
public class TreeListModel implements ITreeModel {
    static final String LIST_FILTER = "treelistfilter";
    private final String pageId;
    private final IDataEntityType entityType;
    private IPageCache cache;
    private TreeNode root;

    public TreeListModel(String pageId, IDataEntityType entityType) {
        this.pageId = pageId;
        this.entityType = entityType;
    }

    public void setCache(IPageCache cache) {
        this.cache = cache;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    /** The filter the tree puts on the list, kept in the page cache; none without one. */
    @Override
    public QFilter getListFilter() {
        String text = cache == null ? null : cache.get(LIST_FILTER);
        return text == null ? null : QFilter.fromSerializedString(text);
    }

    @Override
    public String toString() {
        return "tree of " + (entityType == null ? "?" : entityType.getName()) + " on page " + pageId + ", root " + root;
    }
}
