/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** A failure of the data layer. */
public class OrmException extends KDException {
    private static final long serialVersionUID = 1L;

    public OrmException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public OrmException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
