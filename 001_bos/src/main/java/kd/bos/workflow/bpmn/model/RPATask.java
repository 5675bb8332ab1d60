/*
 * A task node that runs an RPA process. It holds the process code, the robot id, the parameters
 * passed to the process and a bill entity number.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class RPATask extends Task {

    protected String rpaProcCode;

    public String getRpaProcCode() {
        return rpaProcCode;
    }

    protected String rpaRobotId;

    public String getRpaRobotId() {
        return rpaRobotId;
    }

    /**
     * This list has no initializer, so it is null until something fills it.
     */
    protected List<RPAProcParam> rpaProcParams;

    public List<RPAProcParam> getRpaProcParams() {
        return rpaProcParams;
    }

    protected String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

}
