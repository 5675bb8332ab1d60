/*
 * Names suspension kinds by the code text stored for them; getCode gives that text, for example
 * "manualSuspend" for MANUALSUSPEND.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * Why a process or task was suspended, as kept in the type of its duration detail rows; a manual
 * suspension (by an administrator) is the one the monitors look for.
 */
public enum SuspendType {

    MANUALSUSPEND("manualSuspend");

    private final String code;

    SuspendType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
