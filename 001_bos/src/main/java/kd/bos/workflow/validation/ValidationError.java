package kd.bos.workflow.validation;

public class ValidationError {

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

    private String objName;

    public void setObjName(String objName) {
        this.objName = objName;
    }
}
