/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

import kd.bos.form.container.Container;

public interface IListColumn {
    String getKey();

    void setHyperlink(boolean hyperlink);

    void setBlankFieldCanOrderAndFilter(boolean can);

    void setParentViewKey(String parentViewKey);

    String getListFieldKey();

    void setColumnOrderAndFilter(boolean columnOrderAndFilter);

    void setParent(Container parent);

    void setVisible(int visible);
}
