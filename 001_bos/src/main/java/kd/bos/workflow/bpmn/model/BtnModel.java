/*
 * Button settings: the extendBtnsWhenMatch flag and the list of ExtendBtn entries, which starts
 * null.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class BtnModel extends BaseElement {

    protected boolean extendBtnsWhenMatch;

    public boolean isExtendBtnsWhenMatch() {
        return extendBtnsWhenMatch;
    }

    protected List<ExtendBtn> extendBtns;

    public List<ExtendBtn> getExtendBtns() {
        return extendBtns;
    }

}
