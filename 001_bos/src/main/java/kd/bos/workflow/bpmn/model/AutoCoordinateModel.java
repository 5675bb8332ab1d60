/*
 * Pairs one AutoCoordinate with the autoCoordianteFieldModify flag. The coordinate stays null
 * until set.
 */
package kd.bos.workflow.bpmn.model;

public class AutoCoordinateModel extends BaseElement {

    protected AutoCoordinate autoCoordinate;

    public AutoCoordinate getAutoCoordinate() {
        return autoCoordinate;
    }

    protected boolean autoCoordianteFieldModify;

    public boolean isAutoCoordianteFieldModify() {
        return autoCoordianteFieldModify;
    }

}
