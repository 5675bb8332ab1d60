package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

public class WFListener implements Serializable {

    private static final long serialVersionUID = 1L;
    private String event;
    private String implementation;
    private String implementationType;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    public String getImplementationType() {
        return implementationType;
    }

    public void setImplementationType(String implementationType) {
        this.implementationType = implementationType;
    }
}
