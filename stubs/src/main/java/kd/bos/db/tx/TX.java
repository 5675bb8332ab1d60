/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** Transactions per thread: each new one has its own connection, an inner "required" joins the current one. */
public class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle requiresNew() {
        return begin(true);
    }

    public static TXHandle requiresNew(String name) {
        return begin(true);
    }

    public static TXHandle beginNew() {
        return begin(true);
    }

    public static TXHandle beginNew(String name) {
        return begin(true);
    }

    public static TXHandle required() {
        return begin(false);
    }

    public static TXHandle required(String name) {
        return begin(false);
    }

    private static TXHandle begin(boolean isNew) {
        TXHandle outer = CURRENT.get();
        TXHandle h;
        if (isNew || outer == null) {
            try {
                Connection c = DB.newConnection();
                c.setAutoCommit(false);
                h = new TXHandle(c, true, outer);
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("db.error", e.getMessage()));
            }
        } else {
            h = new TXHandle(outer.getConnection(), false, outer);
        }
        CURRENT.set(h);
        return h;
    }

    static void pop(TXHandle h) {
        if (CURRENT.get() == h) {
            CURRENT.set(h.getOuter());
        }
    }

    /** The connection of the current transaction, or null outside one. */
    public static Connection currentConnection() {
        TXHandle h = CURRENT.get();
        return h == null ? null : h.getConnection();
    }

    /** Tells the listener when the current transaction ends (at once outside one). */
    public static void addCommitListener(CommitListener listener) {
        TXHandle h = CURRENT.get();
        if (h == null) {
            listener.onEnded(false);
        } else {
            h.listeners.add(listener);
        }
    }
}
