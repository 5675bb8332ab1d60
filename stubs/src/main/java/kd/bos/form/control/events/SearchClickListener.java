/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

/** Hears the search of a filter panel. */
public interface SearchClickListener {

    void search(SearchClickEvent event);
}
