/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** One error of an operation: its level and message. */
public class OperateErrorInfo implements IOperateInfo {
    private final ErrorLevel level;
    private final String message;

    public OperateErrorInfo(ErrorLevel level, String message) {
        this.level = level;
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
