/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** One transaction scope: commits on close unless marked for rollback. */
public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private final boolean owner;
    private final TXHandle outer;
    private boolean rollback;
    private boolean closed;
    final List<CommitListener> listeners;

    TXHandle(Connection connection, boolean owner, TXHandle outer) {
        this.connection = connection;
        this.owner = owner;
        this.outer = outer;
        this.listeners = owner ? new ArrayList<>() : outer.listeners;
    }

    Connection getConnection() {
        return connection;
    }

    TXHandle getOuter() {
        return outer;
    }

    public void markRollback() {
        rollback = true;
        if (!owner && outer != null) {
            outer.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    /** Ends the scope: same as close(). */
    public void end() {
        close();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (!owner) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("db.error", e.getMessage()));
        }
        for (CommitListener l : listeners) {
            l.onEnded(rollback);
        }
    }
}
