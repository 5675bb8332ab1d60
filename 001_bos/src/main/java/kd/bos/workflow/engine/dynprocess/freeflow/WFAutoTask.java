/*
 * A node of type AutoTask holding one service. Made with a process, it registers itself and, in a
 * fresh process, gets the id AutoTask_1.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * A task the engine does itself by running the extensions of its service.
 */
public class WFAutoTask extends WFFlowElement {

    public static final String TYPE = "AutoTask";

    private WFAutoTaskExtItf service;

    public WFAutoTask() {
    }

    public WFAutoTask(WFProcess process) {
        super(process, TYPE);
    }

    public WFAutoTaskExtItf getService() {
        return service;
    }

    public void setService(WFAutoTaskExtItf service) {
        this.service = service;
    }

    private static final long serialVersionUID = 1L;

}
