package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

public class WFConditionalEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    private String paramnumber;
    private String operation;
    private String value;
    private String valuetype;
    private String logic;

    public String getParamnumber() {
        return paramnumber;
    }

    public void setParamnumber(String paramnumber) {
        this.paramnumber = paramnumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValuetype() {
        return valuetype;
    }

    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
