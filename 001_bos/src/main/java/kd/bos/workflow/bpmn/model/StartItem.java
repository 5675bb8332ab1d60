package kd.bos.workflow.bpmn.model;

public class StartItem extends BaseElement {

    protected String entitynumber;

    public String getEntitynumber() {
        return entitynumber;
    }

    protected String entityname;

    public String getEntityname() {
        return entityname;
    }

    protected String nodeid;

    public String getNodeid() {
        return nodeid;
    }

}
