/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/** A text in several languages, keyed by the language's name ("zh_CN", "en_US", ...). */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            map.forEach((k, v) -> ls.put(k, v == null ? null : v.toString()));
        }
        return ls;
    }

    public String getLocaleValue() {
        String value = get(Lang.get().name());
        return value != null ? value : getDefaultItem();
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.name());
    }

    public String getLocaleValue_en() {
        return get(Lang.en_US.name());
    }

    public String getLocaleValue_zh_TW() {
        return get(Lang.zh_TW.name());
    }

    public void setLocaleValue_zh_CN(String value) {
        put(Lang.zh_CN.name(), value);
    }

    public void setLocaleValue_en(String value) {
        put(Lang.en_US.name(), value);
    }

    public void setLocaleValue_zh_TW(String value) {
        put(Lang.zh_TW.name(), value);
    }

    public String getDefaultItem() {
        String value = get(Lang.defaultLang().name());
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
