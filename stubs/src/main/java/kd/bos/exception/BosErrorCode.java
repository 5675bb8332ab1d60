/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode filterSqlBuilder = new ErrorCode("bos.filterSqlBuilder", "%s");
}
