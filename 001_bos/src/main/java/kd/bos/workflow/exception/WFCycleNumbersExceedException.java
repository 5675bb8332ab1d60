/*
 * Reports an engine failure tagged with type "cycleNumbersExceed", a fixed localized solution
 * text, and needsRetry returning false.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 
 * 流程中循环逻辑次数超过上限时的引擎异常。
 *
 */
public class WFCycleNumbersExceedException extends WFEngineException {
    /**
     * The type and solution are assigned after super returns, so they replace any values the
     * parent constructor set.
     */
    public WFCycleNumbersExceedException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
        this.type = "cycleNumbersExceed";
        this.solution = ResManager.loadKDString("循环次数超出限制，请手动检查流程配置。",
            "WFCycleNumbersExceedException_1", "bos-wf-engine", new Object[0]);
    }

    @Override
    public boolean needsRetry() {
        // 循环次数超限，不重试。
        return false;
    }
}
