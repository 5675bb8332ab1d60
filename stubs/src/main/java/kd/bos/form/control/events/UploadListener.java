/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

/** Told when files are uploaded to or removed from a control. */
public interface UploadListener {
    default void upload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }
}
