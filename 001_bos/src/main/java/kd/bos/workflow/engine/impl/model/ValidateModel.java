/*
 * Holds one pair fixed at construction, with getters only. The constructor does not check for
 * null, so a caller must allow for either side being null.
 */
package kd.bos.workflow.engine.impl.model;

import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * A passed node of a test run together with the testing plan's path item expected for it.
 */
public class ValidateModel {

    private HistoricActivityInstanceEntity hisActInst;
    private TestingPathEntity pathItem;

    public ValidateModel(HistoricActivityInstanceEntity hisActInst, TestingPathEntity pathItem) {
        this.hisActInst = hisActInst;
        this.pathItem = pathItem;
    }

    public HistoricActivityInstanceEntity getHisActInst() {
        return hisActInst;
    }

    public TestingPathEntity getPathItem() {
        return pathItem;
    }
}
