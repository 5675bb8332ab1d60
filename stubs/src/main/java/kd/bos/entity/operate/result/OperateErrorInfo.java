/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** One error of an operation: its level and message. */
public class OperateErrorInfo implements IOperateInfo {
    private final ErrorLevel level;
    private final String title;
    private final String message;

    public OperateErrorInfo(ErrorLevel level, String message) {
        this(level, null, message);
    }

    public OperateErrorInfo(ErrorLevel level, String title, String message) {
        this.level = level;
        this.title = title;
        this.message = message;
    }

    /** What the message is about (such as the bill or the operation), or null. */
    @Override
    public String getTitle() {
        return title;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
