/*
 * A serializable result bean with plain accessors. toString shows the type and desc but leaves out
 * the throwable, so logging the result does not print the error.
 */
package kd.bos.bec.engine.pojo;

import java.io.Serializable;

/**
 * What triggering an event returns to its caller: "success" or "fail", a description and the error
 * that made it fail.
 */
public class TriggerEventResult implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Meant to hold "success" or "fail"; nothing here checks the value.
     */
    private String type;
    private String desc;
    private Throwable throwable;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        return "TriggerEventResult [type=" + type + ", desc=" + desc + "]";
    }
}
