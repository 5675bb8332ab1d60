/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

public interface IListColumn {
    String getKey();

    void setHyperlink(boolean hyperlink);

    void setBlankFieldCanOrderAndFilter(boolean can);

    void setParentViewKey(String parentViewKey);
}
