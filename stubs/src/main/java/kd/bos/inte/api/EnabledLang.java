/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.inte.api;

/** A language enabled in the environment: its number (such as zh_CN). */
public class EnabledLang {
    private final String number;

    public EnabledLang(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
