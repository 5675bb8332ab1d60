/*
 * Defines the catalogue of workflow engine event types, each pairing a string code with a
 * multilingual display text held in a MultiLangEnumBridge. getName(String) turns a stored code
 * back into localized text by scanning every constant, and getTypesFromString turns a
 * comma-separated list of constant names into an array, rejecting any unknown name. Both lookups
 * are linear scans over values(), and both results preserve no state between calls. The shared
 * EMPTY_ARRAY is both the typed seed for list-to-array conversion and the result returned for
 * empty input.
 */
package kd.bos.workflow.engine.delegate.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.MultiLangEnumBridge;
import kd.bos.workflow.exception.WFIllegalArgumentException;

import org.apache.commons.lang.StringUtils;

/**
 * Event types, each with a code and a localized display text.
 */
public enum ActivitiEventType {

    /**
     * Every constant below passes a code identical to its own constant name, so lookups by code
     * and by name() agree; a new constant must keep that pairing or getName(String) and
     * getTypesFromString will disagree about it.
     */
    ENTITY_CREATED("ENTITY_CREATED", new MultiLangEnumBridge("创建新实体","ActivitiEventType_1","bos-wf-engine")),
    ENTITY_INITIALIZED("ENTITY_INITIALIZED", new MultiLangEnumBridge("实体初始化","ActivitiEventType_2","bos-wf-engine")),
    ENTITY_UPDATED("ENTITY_UPDATED", new MultiLangEnumBridge("实体更新","ActivitiEventType_3","bos-wf-engine")),
    ENTITY_DELETED("ENTITY_DELETED", new MultiLangEnumBridge("实体删除","ActivitiEventType_4","bos-wf-engine")),
    ENTITY_SUSPENDED("ENTITY_SUSPENDED", new MultiLangEnumBridge("实体挂起","ActivitiEventType_5","bos-wf-engine")),
    ENTITY_ACTIVATED("ENTITY_ACTIVATED", new MultiLangEnumBridge("实体激活","ActivitiEventType_6","bos-wf-engine")),

    TIMER_SCHEDULED("TIMER_SCHEDULED", new MultiLangEnumBridge("定时调度准备","ActivitiEventType_7","bos-wf-engine")),
    TIMER_FIRED("TIMER_FIRED", new MultiLangEnumBridge("定时触发","ActivitiEventType_8","bos-wf-engine")),
    /**
     * The default texts of the job events carry two %s placeholders; getName returns the pattern
     * unformatted, so whoever displays it must supply both arguments.
     */
    JOB_ILLEGAL("JOB_ILLEGAL", new MultiLangEnumBridge("消息[%s][%s]校验失败","ActivitiEventType_9","bos-wf-engine")),
    JOB_CREATE("JOB_CREATE",new MultiLangEnumBridge("消息[%s][%s]创建成功","ActivitiEventType_10","bos-wf-engine")),
    JOB_SCHEDULE("JOB_SCHEDULE",new MultiLangEnumBridge("消息[%s][%s]准备发送MQ","ActivitiEventType_11","bos-wf-engine")),
    JOB_SENDED("JOB_SENDED",new MultiLangEnumBridge("消息[%s][%s]已经发送","ActivitiEventType_12","bos-wf-engine")),
    JOB_PREPAREHANDLE("JOB_PREPAREHANDLE",new MultiLangEnumBridge("消息[%s][%s]从MQ接收,准备执行","ActivitiEventType_13","bos-wf-engine")),
    JOB_EXECUTIONING("JOB_EXECUTIONING",new MultiLangEnumBridge("消息[%s][%s]执行中","ActivitiEventType_14","bos-wf-engine")),
    JOB_EXECUTION_SUCCESS("JOB_EXECUTION_SUCCESS",new MultiLangEnumBridge("消息[%s][%s]执行成功","ActivitiEventType_15","bos-wf-engine")),
    JOB_EXECUTION_FAILURE("JOB_EXECUTION_FAILURE",new MultiLangEnumBridge("消息[%s][%s]执行失败","ActivitiEventType_16","bos-wf-engine")),
    JOB_MOVEFROMJOBTOTIMERJOB("JOB_MOVEFROMJOBTOTIMERJOB",new MultiLangEnumBridge("消息[%s][%s]移动到重试表","ActivitiEventType_17","bos-wf-engine")),
    JOB_MOVEFROMTIMERJOBTOJOB("JOB_MOVEFROMTIMERJOBTOJOB",new MultiLangEnumBridge("消息[%s][%s]激活重试","ActivitiEventType_18","bos-wf-engine")),
    JOB_MOVETODEADLETTERJOB("JOB_MOVETODEADLETTERJOB",new MultiLangEnumBridge("消息[%s][%s]移动到异常中心","ActivitiEventType_19","bos-wf-engine")),
    JOB_MOVEFROMDEADLETTERTOJOB("JOB_MOVEFROMDEADLETTERTOJOB",new MultiLangEnumBridge("消息[%s][%s]从异常中心激活","ActivitiEventType_20","bos-wf-engine")),
    JOB_MOVETOSUSPENDJOB("JOB_MOVETOSUSPENDJOB",new MultiLangEnumBridge("消息[%s][%s]挂起","ActivitiEventType_21","bos-wf-engine")),
    JOB_MOVESUSPENDJOBTOJOB("JOB_MOVESUSPENDJOBTOJOB",new MultiLangEnumBridge("消息[%s][%s]从挂起状态激活","ActivitiEventType_22","bos-wf-engine")),
    JOB_CANCELED("JOB_CANCELED",new MultiLangEnumBridge("消息[%s][%s]删除","ActivitiEventType_23","bos-wf-engine")),
    JOB_UPDATEOWNER("JOB_UPDATEOWNER",new MultiLangEnumBridge("消息[%s][%s]未发送，更新锁定者","ActivitiEventType_24","bos-wf-engine")),
    JOB_EXECUTION_FINISH("JOB_EXECUTION_FINISH", new MultiLangEnumBridge("消息完成","ActivitiEventType_25","bos-wf-engine")),

    JOB_FINISH_DOTESTINGPLAN("JOB_FINISH_DOTESTINGPLAN", new MultiLangEnumBridge("job完成执行测试计划","ActivitiEventType_26","bos-wf-engine")),

    // 自定义事件
    CUSTOM("CUSTOM", new MultiLangEnumBridge("自定义","ActivitiEventType_27","bos-wf-engine")),

    ENGINE_CREATED("ENGINE_CREATED", new MultiLangEnumBridge("引擎启动","ActivitiEventType_28","bos-wf-engine")),
    ENGINE_CLOSED("ENGINE_CLOSED", new MultiLangEnumBridge("引擎关闭","ActivitiEventType_29","bos-wf-engine")),

    /**
     * Activity, sequence-flow, process and business texts carry one or two %s placeholders in the
     * same way, and the argument count differs per constant, e.g. ACTIVITY_SIGNALED takes two
     * while ACTIVITY_STARTED takes one.
     */
    ACTIVITY_STARTED("ACTIVITY_STARTED", new MultiLangEnumBridge("节点[%s]开始执行","ActivitiEventType_30","bos-wf-engine")),
    ACTIVITY_COMPLETED("ACTIVITY_COMPLETED", new MultiLangEnumBridge("节点[%s]执行完成","ActivitiEventType_31","bos-wf-engine")),
    ACTIVITY_CANCELLED("ACTIVITY_CANCELLED", new MultiLangEnumBridge("节点[%s]取消执行","ActivitiEventType_32","bos-wf-engine")),
    ACTIVITY_SIGNALED("ACTIVITY_SIGNALED", new MultiLangEnumBridge("%s激活信号[%s]","ActivitiEventType_33","bos-wf-engine")),
    ACTIVITY_COMPENSATE("ACTIVITY_COMPENSATE", new MultiLangEnumBridge("节点[%s]补偿","ActivitiEventType_34","bos-wf-engine")),
    ACTIVITY_MESSAGE_RECEIVED("ACTIVITY_MESSAGE_RECEIVED", new MultiLangEnumBridge("%s激活消息[%s]","ActivitiEventType_35","bos-wf-engine")),
    ACTIVITY_ERROR_RECEIVED("ACTIVITY_ERROR_RECEIVED", new MultiLangEnumBridge("节点[%s]错误接受","ActivitiEventType_36","bos-wf-engine")),

    SEQUENCEFLOW_TAKEN("SEQUENCEFLOW_TAKEN", new MultiLangEnumBridge("线[%s]流转","ActivitiEventType_37","bos-wf-engine")),
    UNCAUGHT_BPMN_ERROR("UNCAUGHT_BPMN_ERROR", new MultiLangEnumBridge("模型异常","ActivitiEventType_38","bos-wf-engine")),

    /**
     * Task texts take two placeholders, except TASK_DELEGATE, TASK_DELEGATERESUME and the withdraw
     * and auto-audit constants, whose texts take none.
     */
    TASK_CREATED("TASK_CREATED", new MultiLangEnumBridge("任务[%s][%s]已创建","ActivitiEventType_39","bos-wf-engine")),
    /**
     * TASK_ASSIGN reuses the resource key of TASK_CREATED, so under a language that loads by key
     * it shows the same text as TASK_CREATED.
     */
    TASK_DELETED("TASK_DELETED", new MultiLangEnumBridge("任务[%s][%s]已删除","ActivitiEventType_TASK_DELETED","bos-wf-engine")),
    TASK_ASSIGN("TASK_ASSIGN", new MultiLangEnumBridge("任务[%s][%s]已分配","ActivitiEventType_39","bos-wf-engine")),
    TASK_COMPLETED("TASK_COMPLETED", new MultiLangEnumBridge("任务[%s][%s]已完成","ActivitiEventType_40","bos-wf-engine")),
    TASK_TRANSFER("TASK_TRANSFER", new MultiLangEnumBridge("任务[%s][%s]已转交","ActivitiEventType_41","bos-wf-engine")),
    TASK_WITHDRAWTRANSFER("TASK_WITHDRAWTRANSFER", new MultiLangEnumBridge("任务[%s][%s]已撤销转交","ActivitiEventType_42","bos-wf-engine")),
    TASK_SKIP("TASK_SKIP", new MultiLangEnumBridge("任务[%s][%s]已跳过","ActivitiEventType_43","bos-wf-engine")),
    TASK_COORDINATE("TASK_COORDINATE", new MultiLangEnumBridge("任务[%s][%s]已协办","ActivitiEventType_44","bos-wf-engine")),
    TASK_DELEGATE("TASK_DELEGATE", new MultiLangEnumBridge("任务委托关系分配","ActivitiEventType_54","bos-wf-engine")),
    TASK_DELEGATERESUME("TASK_DELEGATERESUME", new MultiLangEnumBridge("任务委托关系收回","ActivitiEventType_54","bos-wf-engine")),
    TASKWITHDRAW_DELETE("TASKWITHDRAW_DELETE", new MultiLangEnumBridge("任务撤回时执行删除当前任务","ActivitiEventType_55","bos-wf-engine")),
    TASKWITHDRAW_RESTORE("TASKWITHDRAW_RESTORE", new MultiLangEnumBridge("任务撤回时执行恢复历史任务","ActivitiEventType_56","bos-wf-engine")),
    TASK_AUTOAUDIT("TASK_AUTOAUDIT", new MultiLangEnumBridge("任务自动审批","ActivitiEventType_57","bos-wf-engine")),

    NODE_ENTERBOUNDARYERROR("NODE_ENTERBOUNDARYERROR", new MultiLangEnumBridge("进入异常边界节点[%s][%s]","ActivitiEventType_46","bos-wf-engine")),


    PROCESS_STARTED("PROCESS_STARTED", new MultiLangEnumBridge("流程实例[%s]启动","ActivitiEventType_47","bos-wf-engine")),
    PROCESS_DELETE("PROCESS_DELETE", new MultiLangEnumBridge("流程实例[%s]删除","ActivitiEventType_57","bos-wf-engine")),
    PROCESS_COMPLETED("PROCESS_COMPLETED", new MultiLangEnumBridge("流程实例[%s]完成","ActivitiEventType_48","bos-wf-engine")),
    PROCESS_COMPLETED_WITH_ERROR_END_EVENT("PROCESS_COMPLETED_WITH_ERROR_END_EVENT", new MultiLangEnumBridge("流程实例[%s]异常结束","ActivitiEventType_49","bos-wf-engine")),
    PROCESS_CANCELLED("PROCESS_CANCELLED", new MultiLangEnumBridge("流程实例[%s]终止","ActivitiEventType_50","bos-wf-engine")),

    BUSINESS_EXECUTE_SUCCESS("BUSINESS_EXECUTE_SUCCESS", new MultiLangEnumBridge("业务[%s]执行成功","ActivitiEventType_51","bos-wf-engine")),
    BUSINESS_EXECUTE_FAIL("BUSINESS_EXECUTE_FAIL", new MultiLangEnumBridge("业务[%s]执行失败,失败原因[%s]","ActivitiEventType_52","bos-wf-engine"));

    /**
     * Set once by the constructor and matched exactly and case-sensitively by getName(String).
     */
    private String code;

    public String getCode() {
        return code;
    }

    /**
     * Returns null both for a null code and for a code no constant carries, so callers cannot tell
     * the two cases apart from the result.
     */
    public static  String getName(String code) {
    	if( code == null) {
    		return null;
    	}
		// The first constant whose code equals the argument wins; since each code is distinct
		// here, at most one can match, e.g. "TIMER_FIRED" yields the localized text of
		// TIMER_FIRED.
		for(ActivitiEventType event : ActivitiEventType.values()) {
			if( code.equals( event.getCode())) {
				return event.getName();
			}
		}
		return null;
	}

    /**
     * 将逗号分隔的事件类型名称解析为事件类型数组
     */
    public static ActivitiEventType[] getTypesFromString(String jsonString) {
        // Accepts null or "" and returns the shared EMPTY_ARRAY instance rather than a fresh
        // array.
        List<ActivitiEventType> eventTypes = new ArrayList<ActivitiEventType>();
        if (jsonString == null || jsonString.isEmpty()) {
            return eventTypes.toArray(EMPTY_ARRAY);
        }

        // Commons-lang split merges adjacent commas and drops empty tokens but does not trim, so
        // "TASK_CREATED,,TASK_COMPLETED" gives two tokens while "TASK_CREATED, TASK_COMPLETED"
        // yields the token " TASK_COMPLETED", which matches nothing and throws.
        String[] tokenizedTypes = StringUtils.split(jsonString, ",");
        for (String token : tokenizedTypes) {
            boolean validType = false;
            for (ActivitiEventType type : ActivitiEventType.values()) {
                // Matches against the constant name, not the code field; repeated tokens are each
                // added, so "TIMER_FIRED,TIMER_FIRED" returns a two-element array in input order.
                if (token.equals(type.name())) {
                    eventTypes.add(type);
                    validType = true;
                    break;
                }
            }

            // Parsing stops at the first unknown token and no partial result is returned, e.g.
            // "TASK_CREATED,task_completed" throws because matching is case-sensitive.
            if (!validType) {
                throw new WFIllegalArgumentException("Invalid event-type: " + token);
            }
        }

        // ArrayList.toArray allocates a new array sized to the list whenever it holds elements; if
        // every token was dropped by split, as with ",,", the list is empty and the shared
        // EMPTY_ARRAY itself comes back.
        return eventTypes.toArray(EMPTY_ARRAY);
    }

    /**
     * Holds the default text, resource key and project name for this constant; getName consults it
     * on every call and nothing is cached in the enum.
     */
    private MultiLangEnumBridge bridge = null;

    /**
     * Used by every constant declared above; both fields are assigned here and never changed
     * afterwards.
     */
    ActivitiEventType(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * 获取名称
     */
    public String getName() {
        // Resolves the display text through the bridge at call time, so the result can depend on
        // the language active when it is called rather than when the enum was loaded.
        return this.bridge.loadKDString();
    }

    /**
     * 空对象
     */
    private ActivitiEventType() {

    }

    /**
     * 空对象数组
     */
    public static final ActivitiEventType[] EMPTY_ARRAY = new ActivitiEventType[0];

}
