/*
 * Mutable bean describing one validation problem. ValidatorImpl puts the problem key in
 * defaultDescription, the message in info, "error" or "warning" in infoType, the process name in
 * title, and a process or element id in objName. BillValidator additionally fills the
 * business-flow fields for a missing bill. Nothing here checks consistency between fields; the
 * setters store what they are given.
 */
package kd.bos.workflow.validation;

public class ValidationError {

    /**
     * The readable message; BillValidator builds it by appending its not-found text to the info of
     * the collected data.
     */
    private String info;

    private String defaultDescription;

    private String title;

    private String secondTitle;

    private String objName;

    private String objType;

    /**
     * ValidatorImpl sets the literal "error" or "warning" here.
     */
    private String infoType;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public void setDefaultDescription(String defaultDescription) {
        this.defaultDescription = defaultDescription;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSecondTitle() {
        return secondTitle;
    }

    public void setSecondTitle(String secondTitle) {
        this.secondTitle = secondTitle;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getInfoType() {
        return infoType;
    }

    public void setInfoType(String infoType) {
        this.infoType = infoType;
    }

    /** Whether the error is about a bill entity of a business flow's start items. */
    private boolean bizFlowEntityValidError;

    public boolean isBizFlowEntityValidError() {
        return bizFlowEntityValidError;
    }

    /**
     * BillValidator sets this flag first and fills activityId and entityNumber only when it comes
     * out true; otherwise both stay null.
     */
    public void setBizFlowEntityValidError(boolean bizFlowEntityValidError) {
        this.bizFlowEntityValidError = bizFlowEntityValidError;
    }

    /** The node (start item) and the bill entity a business flow entity error is about. */
    private String activityId;

    /**
     * Set by BillValidator to the bill number that was not found.
     */
    private String entityNumber;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
