/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field.events;

/** Told when a base data field found rows for the text typed in it. */
public interface BasedataFuzzySearchListener {
    void beforeFuzzySearchReturn(BasedataFuzzySearchEvent event);
}
