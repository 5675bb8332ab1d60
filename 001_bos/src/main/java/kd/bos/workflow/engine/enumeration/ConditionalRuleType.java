/*
 * Lists the places where a conditional rule can be used. Each constant carries a Chinese caption
 * and a resource id, which ResManager uses to load the localized caption from the bos-wf-engine
 * project. A stored type string is matched against the constant name.
 */
package kd.bos.workflow.engine.enumeration;

import kd.bos.dataentity.resource.ResManager;

/** Where a conditional rule is used; the name is what the rule's "type" keeps. */
public enum ConditionalRuleType {

    processStartUp("流程启动条件", "ConditionalRuleType_1"),
    bpmProcStartUp("业务流启动条件", "ConditionalRuleType_2"),
    eventStartUp("事件启动条件", "ConditionalRuleType_3"),
    sequenceFlow("连线条件", "ConditionalRuleType_4"),
    skip("跳过条件", "ConditionalRuleType_5"),
    participant("参与人条件", "ConditionalRuleType_6"),
    autoApproval("自动审批条件", "ConditionalRuleType_7"),
    batchOpRule("批量操作条件", "ConditionalRuleType_8"),
    msgSendRule("消息发送条件", "ConditionalRuleType_9"),
    taskCloseRule("任务关闭条件", "ConditionalRuleType_10"),
    timingWait("定时等待条件", "ConditionalRuleType_11"),
    taskCenter("任务中心规则", "ConditionalRuleType_12"),
    configScheme("配置方案条件", "ConditionalRuleType_13");

    private final String caption;
    private final String resourceId;

    ConditionalRuleType(String caption, String resourceId) {
        this.caption = caption;
        this.resourceId = resourceId;
    }

    /** The caption of the type with this name; an unknown name is given back as it is. */
    public static String getTypeName(String type) {
        // Scans the constants by name. For example, "skip" yields the localized skip caption,
        // while "foo" or null is returned unchanged.
        for (ConditionalRuleType value : values()) {
            if (value.name().equals(type)) {
                return ResManager.loadKDString(value.caption, value.resourceId, "bos-wf-engine");
            }
        }
        return type;
    }

    public String getName() {
        // Loads the caption on each call instead of caching it in the constant.
        return ResManager.loadKDString(caption, resourceId, "bos-wf-engine");
    }

}
