/*
 * Engine exception tagged with the RPA type; the cause-taking constructor also replaces the
 * parent's error-code-based hint with advice to check RPA parameters and configuration.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class WFRPAException extends WFEngineException {

    public WFRPAException(ErrorCode errorCode, Object[] params) {
        super(errorCode, params);
        this.type = EXCEPTION_TYPE_RPA;
    }

    public WFRPAException(Throwable th, ErrorCode errorCode, Object... objects) {
        super(th, errorCode, objects);
        this.type = EXCEPTION_TYPE_RPA;
        this.solution = ResManager.loadKDString("请根据异常信息检查RPA流程参数配置或RPA配置（路径：【RPA服务云】-【RPA设计器】/【RPA控制台】）。", "WFRPAException_1", "bos-wf-engine");
    }



}
