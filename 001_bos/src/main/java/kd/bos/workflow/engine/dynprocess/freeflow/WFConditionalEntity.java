/*
 * A plain bean of five strings, all null until set. It only holds the values and does no comparing
 * itself.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;
import java.io.Serializable;

/**
 * One condition line of a rule: a bill parameter compared with a value, joined to the next line by its logic.
 */
public class WFConditionalEntity {

    private String paramnumber;
    private String operation;
    /**
     * The value is always a string, whatever valuetype says, so a reader must convert it according
     * to valuetype.
     */
    private String value;
    private String valuetype;
    /**
     * Joins this line to the next one, so on the last line of a rule there is no following line to
     * join.
     */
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

    private static final long serialVersionUID = 1L;

}
