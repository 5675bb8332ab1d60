/*
 * Carries a workflow engine failure together with the context needed to handle it: a type tag,
 * process instance and definition ids, business key, element id, a resolution hint and optional
 * extra context. The varargs constructor picks the hint from the error code, and getSolution
 * appends contextMsg when one is set. needsRetry and needsSuspendProinstance tell the caller
 * whether to retry the work and whether to suspend the instance. The context fields start null and
 * are filled through setters after construction.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class WFEngineException extends WFException {

    private static final long serialVersionUID = 1L;

    // 异常类型
    public final static String EXCEPTION_TYPE_SYSTEM = "system";// 系统异常
    public final static String EXCEPTION_TYPE_BUSINESS = "business";// 业务异常
    public final static String EXCEPTION_TYPE_SUBPROCESS = "subProcess";// 子流程异常
    public final static String EXCEPTION_TYPE_ENGINE = "engine";// 引擎异常
    public final static String EXCEPTION_TYPE_RPA = "rpa";// RPA异常
    public final static String EXCEPTION_TYPE_OUTSET = "outSet";// 数据回写异常
    public final static String EXCEPTION_TYPE_MODELDEF = "modelDefine";// 流程模型定义异常
    public final static String EXCEPTION_TYPE_NULLPARTICI = "nullParticipant";// 参与人为空异常
    public final static String EXCEPTION_TYPE_CONDITIONPARSE = "conditionParse";// 分支条件解析异常
    public final static String EXCEPTION_TYPE_NOTFINDSUBPROCESS = "notFindSubprocess";// 当前版本无可用的子流程
    public final static String EXCEPTION_TYPE_MESSAGESERVICE = "messageService";// 消息服务抛异常
    public final static String EXCEPTION_TYPE_HTTPREQUEST = "httpRequest";// http消息发送异常
    public final static String EXCEPTION_TYPE_CONFIGURATION = "configuration";// 流程配置异常（如策略）
    public final static String EXCEPTION_TYPE_CIRCULATEPARSER = "circulateParse";// 抄送解析异常
    public final static String EXCEPTION_TYPE_JOINTAUDITRESULT = "jointAuditResult";// 会签审批结果异常
    public final static String EXCEPTION_TYPE_BILLCALC = "billCalc";// 返写计算异常
    public final static String EXCEPTION_TYPE_MOUNT = "mountBiz";// 挂载点异常
    public final static String EXCEPTION_TYPE_CYCLENUMBERSEXCEED = "cycleNumbersExceed";// 流程实例顺序多次兜底回环超过上限

    // 异常类型
    protected String type = "engine";
    // 流程实例ID
    protected Long processInstanceId;

    /**
     * Resolution hint for the failure; of this class's constructors only the varargs one fills it,
     * and the others leave it null until setSolution is called.
     */
    protected String solution;
    // 实例对应流程版本
    protected Long processDefId;
    //异常流程业务单号
    protected String businessKey;
    // 节点ID
    protected String elementId;
    // 补充上下文信息
    private String contextMsg;

    /**
     * Chooses the hint by comparing errorCode with two known codes. Configuration errors point to
     * the configuration center, unknown job errors suggest manual reactivation, and any other code
     * gets the advice to change and republish the process.
     */
    public WFEngineException(Throwable th, ErrorCode errorCode, Object... objects) {
        super(th, errorCode, objects);
        if (WFErrorCode.configurationError().equals(errorCode)) {
            solution = ResManager.loadKDString("请到配置中心检查并修改相关配置信息！", "WFEngineException_1", "bos-wf-engine");
        } else if (WFErrorCode.jobUnKnowError().equals(errorCode)) {
            solution = ResManager.loadKDString("未知异常,可能后台调度或MQ出现异常，导致无法处理，请尝试手工激活异常。",
                    "JobEntityManagerImpl_1", "bos-wf-engine");
        } else {
            solution = ResManager.loadKDString("请修改流程，修改流程且发布后，可以废弃且自动重新激活流程！",
                    "WFEngineException_2", "bos-wf-engine");
        }
    }



    /**
     * Leaves the cause null and the solution unset.
     */
    public WFEngineException(ErrorCode errorCode, Object[] params) {
        super(null, errorCode, params);
    }

    /**
     * Wraps cause under the generic engine error code, passing message as the error code argument.
     */
    public WFEngineException(String message, Throwable cause) {
        super(cause, WFErrorCode.engineError(), message);
    }

    /**
     * Passes a freshly created Exception as the cause, so the recorded stack starts where this
     * exception is built.
     */
    public WFEngineException(String message) {
        super(new Exception(), WFErrorCode.engineError(), message);
    }

    /**
     * Defaults to "engine", the same text as EXCEPTION_TYPE_ENGINE; subclasses overwrite it in
     * their constructors.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * When contextMsg is set, the solution and the context are placed into a localized template
     * whose first slot takes the solution and whose second takes contextMsg.
     */
    public String getSolution() {
        if (contextMsg != null) {
            return String.format(
                    ResManager.loadKDString("%1$s 相关信息：%2$s", "WFEngineException_3", "bos-wf-engine"),
                    solution, contextMsg);
        }
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

    public Long getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(Long processDefId) {
        this.processDefId = processDefId;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public void setElementId(String actId) {
        this.elementId = actId;
    }

    public String getElementId() {
        return elementId;
    }

    /**
     * Read by getSolution, which appends it to the hint.
     */
    public void setContextMsg(String msg) {
        contextMsg = msg;
    }

    public String getContextMsg() {
        return contextMsg;
    }

    /**
     * Returns false when errorCode matches either license error, or when its code equals the
     * no-outgoing-sequence code ignoring case; a null errorCode skips that last comparison. Every
     * other error counts as retryable.
     */
    public boolean needsRetry() {
        return !WFErrorCode.licenseVerifyException().equals(errorCode)
                && !WFErrorCode.licenseExceedLimitException().equals(errorCode)
                && (errorCode == null || !WFErrorCode.noOutgoingSequenceError()
                        .getCode().equalsIgnoreCase(errorCode.getCode()));
    }

    /**
     * True at this level; subclasses can override it to leave the process instance running.
     */
    public boolean needsSuspendProinstance() {
        return true;
    };
}
