/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Default;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
