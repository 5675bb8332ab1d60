/*
 * Each constant carries a one-character code from "0" to "7". getDescription turns a raw code, not
 * a constant, into localised text from the bos-wf-engine resources. Every is... predicate tests
 * for one constant, and canNewProcessInstance is true only for NOPROCESS; WAITING and each running
 * or suspended state return false.
 */
package kd.bos.workflow.service;

import kd.bos.dataentity.resource.ResManager;

/**
 * Where a bill stands with the workflow when a message for it arrives: not in a process, in a
 * process waiting at a node, or with an earlier message of the process, of its start or of its
 * addressing still running or stopped on an error.
 */
public enum ProcessStatusEnum {
    /**
     * Codes run from 0 to 7 in declaration order. getDescription's switch repeats them as
     * literals, so a changed or added code has to be changed there as well.
     */
    NOPROCESS("0"), WAITING("1"), FLOWMSGRUNNING("2"), FLOWMSGSUSPEND("3"), STARTINGMSGRUNNING("4"),
    STARTINGMSGSUSPEND("5"), ADDRESSMSGRUNNING("6"), ADDRESSMSGSUSPEND("7");

    private final String code;

    ProcessStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean canNewProcessInstance() {
        return this == NOPROCESS;
    }

    public boolean isWaiting() {
        return this == WAITING;
    }

    public boolean isFowMsgRunning() {
        return this == FLOWMSGRUNNING;
    }

    public boolean isFlowMsgSuspend() {
        return this == FLOWMSGSUSPEND;
    }

    public boolean isStartingMsgRunning() {
        return this == STARTINGMSGRUNNING;
    }

    public boolean isStartingMsgSuspend() {
        return this == STARTINGMSGSUSPEND;
    }

    public boolean isAddressMsgRunning() {
        return this == ADDRESSMSGRUNNING;
    }

    public boolean isAddressMsgSuspend() {
        return this == ADDRESSMSGSUSPEND;
    }

    /**
     * Takes a raw code so that stored status strings can be described without first mapping them
     * to a constant. A null code throws NullPointerException, because a switch on a null String
     * does.
     */
    public static String getDescription(String code) {
        switch (code) {
            case "0":
                return ResManager.loadKDString("不在流程中", "ProcessStatusEnum_0", "bos-wf-engine");
            case "1":
                return ResManager.loadKDString("流程等待中", "ProcessStatusEnum_1", "bos-wf-engine");
            case "2":
                return ResManager.loadKDString("流程消息执行中", "ProcessStatusEnum_2", "bos-wf-engine");
            case "3":
                return ResManager.loadKDString("流程消息已挂起", "ProcessStatusEnum_3", "bos-wf-engine");
            case "4":
                return ResManager.loadKDString("流程启动中", "ProcessStatusEnum_4", "bos-wf-engine");
            case "5":
                return ResManager.loadKDString("流程启动出错", "ProcessStatusEnum_5", "bos-wf-engine");
            case "6":
                return ResManager.loadKDString("寻址消息执行中", "ProcessStatusEnum_6", "bos-wf-engine");
            case "7":
                return ResManager.loadKDString("寻址消息出错", "ProcessStatusEnum_7", "bos-wf-engine");
            // Unknown codes come back unchanged; for example "9" returns "9" rather than a
            // localised text.
            default:
                return code;
        }
    }
}
