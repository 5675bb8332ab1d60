/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.db.tx;

/** Told when the transaction it was added to has ended, and whether it was rolled back. */
public interface CommitListener {
    void onEnded(boolean rollbacked);
}
