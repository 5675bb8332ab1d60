/*
 * Holds what the relation graph view shows: the BPMN model to draw, a map from string keys to
 * lists of business keys, and a tip message.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;

/**
 * 单据关系图展示数据
 * <p>
 */
public class BillRelationGraphData {

    // 提示信息
    private String tip;

    private BpmnModel bpmnModel;

    /**
     * This starts as an empty map, so the getter returns null only if null was passed to the
     * setter.
     */
    private Map<String, List<String>> businessKeysMap = new HashMap<>();

    public BpmnModel getBpmnModel() {
        return bpmnModel;
    }

    public void setBpmnModel(BpmnModel bpmnModel) {
        this.bpmnModel = bpmnModel;
    }

    public Map<String, List<String>> getBusinessKeysMap() {
        return businessKeysMap;
    }

    public void setBusinessKeysMap(Map<String, List<String>> businessKeysMap) {
        this.businessKeysMap = businessKeysMap;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

}
