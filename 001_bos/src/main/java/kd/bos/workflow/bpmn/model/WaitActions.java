/*
 * Groups what ends a wait: the closing event and a list of operations, each named by its number.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class WaitActions extends BaseElement {

    protected WaitCloseEvent closeEvent;

    public WaitCloseEvent getCloseEvent() {
        return closeEvent;
    }

    protected List<WaitCloseOperation> operations;

    public List<WaitCloseOperation> getOperations() {
        return operations;
    }

}
