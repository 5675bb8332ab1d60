package kd.bos.workflow.engine.dynprocess.freeflow;

/** An automatic node of a free flow: it runs its extension services. */
public class WFAutoTask extends WFFlowElement {

    private static final long serialVersionUID = 1L;
    private WFAutoTaskExtItf service;

    public WFAutoTask(WFProcess process) {
        super(process);
    }

    /** For reading the node back from JSON. */
    protected WFAutoTask() {
    }

    public WFAutoTaskExtItf getService() {
        return service;
    }

    public void setService(WFAutoTaskExtItf service) {
        this.service = service;
    }
}
