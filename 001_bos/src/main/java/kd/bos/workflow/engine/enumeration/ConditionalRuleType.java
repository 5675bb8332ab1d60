package kd.bos.workflow.engine.enumeration;

import kd.bos.dataentity.resource.ResManager;

/**
 * What a conditional rule is for; the enum name is the type kept on the rule.
 */
public enum ConditionalRuleType {

    participant("Participant condition", "ConditionalRuleType_0"),
    sequenceFlow("Sequence flow condition", "ConditionalRuleType_1"),
    skip("Skip condition", "ConditionalRuleType_2"),
    autoApproval("Auto approval condition", "ConditionalRuleType_3"),
    processStartUp("Process start condition", "ConditionalRuleType_4"),
    bpmProcStartUp("Business flow start condition", "ConditionalRuleType_5"),
    eventStartUp("Event start condition", "ConditionalRuleType_6"),
    configScheme("Config scheme condition", "ConditionalRuleType_7"),
    taskCenter("Task center rule", "ConditionalRuleType_8"),
    taskCloseRule("Task close rule", "ConditionalRuleType_9"),
    batchOpRule("Batch operation rule", "ConditionalRuleType_10"),
    msgSendRule("Message send rule", "ConditionalRuleType_11"),
    timingWait("Timing wait condition", "ConditionalRuleType_12");

    private final String name;
    private final String resKey;

    ConditionalRuleType(String name, String resKey) {
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "bos-wf-engine", new Object[0]);
    }

    /**
     * The shown name of a rule type; a type this enum does not know is shown as it is.
     */
    public static String getTypeName(String type) {
        for (ConditionalRuleType ruleType : values()) {
            if (ruleType.name().equals(type)) {
                return ruleType.getName();
            }
        }
        return type;
    }
}
