/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

/** A column of a list: its key, field, entity, caption, width, order and how it shows. */
public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private String entityName;
    private String className;
    private String parentViewKey;
    private String textAlign;
    private LocaleString caption;
    private LocaleString width;
    private Container parent;
    private int seq;
    private int visible;
    private boolean hyperlink;
    private boolean columnOrderAndFilter;
    private boolean blankFieldCanOrderAndFilter;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    @Override
    public void setParent(Container parent) {
        this.parent = parent;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** 0 hides the column; other values are the bit set of the places it shows in. */
    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    @Override
    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    @Override
    public void setBlankFieldCanOrderAndFilter(boolean can) {
        this.blankFieldCanOrderAndFilter = can;
    }

    @Override
    public String toString() {
        return key + "(" + (caption == null ? "" : caption.getLocaleValue()) + ", " + entityName + "." + fieldName
                + ", seq " + seq + ", visible " + visible + (hyperlink ? ", link" : "")
                + (columnOrderAndFilter ? ", order" : "") + (blankFieldCanOrderAndFilter ? ", blank" : "")
                + (width == null ? "" : ", width " + width.getLocaleValue())
                + (textAlign == null ? "" : ", " + textAlign) + (className == null ? "" : ", " + className)
                + (parentViewKey == null ? "" : ", in " + parentViewKey)
                + (parent == null ? "" : ", under " + parent.getKey()) + ")";
    }
}
