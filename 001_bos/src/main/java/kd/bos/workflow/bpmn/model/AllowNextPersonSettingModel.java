/*
 * Pairs the allowNextPersonWhenMatch flag with one AllowNextPersonSetting, which stays null until
 * set, for example by BaseElement.setValues.
 */
package kd.bos.workflow.bpmn.model;

public class AllowNextPersonSettingModel extends BaseElement {

    protected boolean allowNextPersonWhenMatch;

    public boolean isAllowNextPersonWhenMatch() {
        return allowNextPersonWhenMatch;
    }

    protected AllowNextPersonSetting allowNextPersonSetting;

    public AllowNextPersonSetting getAllowNextPersonSetting() {
        return allowNextPersonSetting;
    }

}
