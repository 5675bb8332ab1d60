/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode filterSqlBuilder = new ErrorCode("bos.filterSqlBuilder", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "%s");
}
