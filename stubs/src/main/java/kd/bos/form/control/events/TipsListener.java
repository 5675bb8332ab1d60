/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

public interface TipsListener {
    default void beforeShowTips(BeforeShowTipsEvent evt) {
    }

    default void afterShowTips(AfterShowTipsEvent evt) {
    }
}
