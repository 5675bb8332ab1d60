/*
 * Bean for a free flow node's button setting: the list of FreeFlowBtnButtonInfo and the match
 * flag, stored without checks.
 */
package kd.bos.workflow.design.demo;

import java.util.List;

/**
 * The button setting of a free flow node: its extra buttons and whether they are shown only when
 * matched (the typed form of the "btnModel" map of the node's extension properties).
 */
public class FreeFlowBtnModel {

    /**
     * This is a primitive, so it stays false until set.
     */
    private boolean extendBtnsWhenMatch;
    /**
     * Null until set; the setter stores the given list and the getter returns that same instance.
     */
    private List<FreeFlowBtnButtonInfo> extendBtns;

    public boolean isExtendBtnsWhenMatch() {
        return extendBtnsWhenMatch;
    }

    public void setExtendBtnsWhenMatch(boolean extendBtnsWhenMatch) {
        this.extendBtnsWhenMatch = extendBtnsWhenMatch;
    }

    public List<FreeFlowBtnButtonInfo> getExtendBtns() {
        return extendBtns;
    }

    public void setExtendBtns(List<FreeFlowBtnButtonInfo> extendBtns) {
        this.extendBtns = extendBtns;
    }
}
