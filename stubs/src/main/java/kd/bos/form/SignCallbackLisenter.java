/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

/** Told when the client answers a request to sign. */
public interface SignCallbackLisenter {
    default void signCallback(SignCallbackEvent evt) {
    }
}
