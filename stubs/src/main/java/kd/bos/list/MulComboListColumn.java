/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

/** A list column of a multi-choice field: shows its choices as text (0) or as tags (1). */
public class MulComboListColumn extends ListColumn {
    private int showStyle;

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    @Override
    public String toString() {
        return super.toString() + (showStyle == 1 ? " as tags" : "");
    }
}
