package kd.bos.workflow.validation;

public class ValidationInfo {

    private String info;

    public void setInfo(String info) {
        this.info = info;
    }

    private String objType;

    public void setObjType(String objType) {
        this.objType = objType;
    }

    private String infoType;

    public void setInfoType(String infoType) {
        this.infoType = infoType;
    }

    public String getInfo() {
        return info;
    }

    private String defaultDescription;

    public String getDefaultDescription() {
        return defaultDescription;
    }

    private String title;

    public String getTitle() {
        return title;
    }

    private String secondTitle;

    public String getSecondTitle() {
        return secondTitle;
    }

    private String objName;

    public String getObjName() {
        return objName;
    }

    public String getObjType() {
        return objType;
    }

    public String getInfoType() {
        return infoType;
    }
}
