/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();

    String getLocaleValue_zh_TW();

    void setLocaleValue_zh_CN(String value);

    void setLocaleValue_en(String value);

    void setLocaleValue_zh_TW(String value);

    String getDefaultItem();

    String getItem(String lang);

    void setItem(String lang, String value);
}
