/*
 * A plain mutable holder for an id, a text payload and a map of extra parameters, filled through
 * setters; no field is checked and each starts null.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.Map;

/**
 * One stored row of gathered data handed to a business plugin.
 */
public class ConcurrentData {

    private Long id;
    private String data;
    private Map<String, Object> param;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
