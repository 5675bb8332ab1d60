/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        Lang lang = RequestContext.get().getLang();
        return lang == null ? defaultLang() : lang;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public static Lang from(String name) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(name)) {
                return lang;
            }
        }
        return defaultLang();
    }

    public Locale getLocale() {
        String[] parts = name().split("_");
        return new Locale(parts[0], parts[1]);
    }
}
