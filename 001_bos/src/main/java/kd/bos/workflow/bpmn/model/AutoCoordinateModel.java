package kd.bos.workflow.bpmn.model;

public class AutoCoordinateModel extends BaseElement {

    protected String autoCoordinate;

    public String getAutoCoordinate() {
        return autoCoordinate;
    }

    protected boolean autoCoordianteFieldModify;

    public boolean isAutoCoordianteFieldModify() {
        return autoCoordianteFieldModify;
    }

}
