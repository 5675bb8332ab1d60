/*
 * A plain bean of three strings, each null until set: the event name, the implementation type and
 * the implementation text, which is read according to that type. Nothing here checks that the
 * three agree.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;
import java.io.Serializable;

/**
 * A listener of the process: the event it listens to and what it runs (an operation or a class, given as JSON).
 */
public class WFListener {

    private String event;
    private String implementationType;
    private String implementation;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getImplementationType() {
        return implementationType;
    }

    public void setImplementationType(String implementationType) {
        this.implementationType = implementationType;
    }

    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    private static final long serialVersionUID = 1L;

}
