/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
