/*
 * Lists the kinds of task listener events. Each constant carries a string code that getCode
 * returns, such as "TaskTransferEvent" for TASK_TRANSFER_EVENT.
 */
package kd.bos.workflow.engine.task;

/**
 *
 * 任务监听体系-单据监听器功能类型
 */
public enum TaskEventTypeEnum {
    /**
     * 任务转办事件
     */
    TASK_TRANSFER_EVENT("TaskTransferEvent"),
    
    /**
     * 撤回转办任务
     */
    TASK_WITHDRAW_TRANSFER_EVENT("TaskWithdrawTransferEvent"),
    
    /**
     * 任务创建事件
     */
    TASK_CREATE_EVENT("TaskCreateEvent"),
    /**
     * 任务撤回事件
     */
    TASK_WITHDRAE_EVENT("TaskWithdrawEvent"),
    /**
     * 任务请求会签事件
     */
    TASK_COORDINATE_REQ_EVENT("TaskCoordinateReqEvent"),
    
    /**
     * 撤回会签请求
     */
    TASK_COORDINATE_REQ_WITHDRAW_EVENT("TaskCoordinateReqWithdrawEvent"),
    
    /**
     * 任务会签回复事件
     */
    TASK_COORNATE_REPLY_EVENT("TaskCoordinateReplyEvent"),
    
    /**
     * 撤回会签回复
     */
    COORNARTE_TASK_REPLY_WITHDRAW_EVENT("CoordinateTaskReplyWithdrawEvent"),
    
    /**
     * 任务催办
     */
    TASK_REMINDER_EVENT("TaskRemindEvent"),
    
    /**
     * 任务传阅
     */
    TASk_CIRCULATE_EVENT("TaskCirculateEvent"),
    
    /**
     * 任务完成事件
     */
    COMPLATE_TASK_EVENT("CompleteTaskEvent"),
    
    /**
     * 任务参与人信息变更事件
     */
    UPDATE_TASK_PARTICIPANT_EVENT("UpdateTaskParticipantEvent");
    
    /**
     * Set once per constant by the constructor, but it is not final.
     */
    private String code;

    private TaskEventTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Returns the code currently held, which may differ from the constructor value if setCode has
     * been called.
     */
    public String getCode() {
        return code;
    }

    /**
     * Enum constants are single JVM-wide instances. Changing the code here changes it for every
     * caller of getCode on that constant.
     */
    public void setCode(String code) {
        this.code = code;
    }
}
