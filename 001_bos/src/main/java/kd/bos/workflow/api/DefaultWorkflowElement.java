/*
 * Holds the identity of one workflow element (id, number, name, type and business identify key)
 * behind the WorkflowElement getters. It also holds two form keys and a finished flag that only
 * this class exposes. Every field starts as null or false and is filled one setter at a time, so
 * an instance built piecemeal can still return nulls.
 */
package kd.bos.workflow.api;
import java.io.Serializable;

/**
 * A workflow element (task, node) as the API hands it out. Smallest form for the task handle
 * context; the API's full class replaces it.
 */
public class DefaultWorkflowElement implements WorkflowElement, Serializable {

    /**
     * Fixed at 1, so serialized instances read back as long as the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;

    private String number;

    private String name;

    private String type;

    private String bizIdentifyKey;

    private String formKey;

    private String mobileFormKey;

    /**
     * Stays false until setFinished is called.
     */
    private boolean finished;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    /**
     * The form keys and the finished flag are not part of WorkflowElement, so a caller holding
     * only the interface cannot reach them.
     */
    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getMobileFormKey() {
        return mobileFormKey;
    }

    public void setMobileFormKey(String mobileFormKey) {
        this.mobileFormKey = mobileFormKey;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

}
