/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.orm;

import kd.bos.lang.Lang;

/** Settings for the queries of one ORM: the language multi-language texts are read in. */
public class ORMHint {
    private Lang lang;

    public Lang getLang() {
        return lang == null ? Lang.get() : lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
