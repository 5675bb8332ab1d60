/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.db.tx;

/** A transaction scope; the in-memory store writes at once, a rollback mark is kept for the caller. */
public class TXHandle implements AutoCloseable {
    private final String name;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
