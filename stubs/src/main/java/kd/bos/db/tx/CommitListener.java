/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.db.tx;

public interface CommitListener {
    void onCommitted();

    default void onRollbacked() {
    }
}
