/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class OpenStyle {
    private StyleCss inlineStyleCss;
    private final Map<String, String> custParam = new LinkedHashMap<>();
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

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public Map<String, String> getCustParam() {
        return custParam;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam.clear();
        if (custParam != null) {
            this.custParam.putAll(custParam);
        }
    }
}
