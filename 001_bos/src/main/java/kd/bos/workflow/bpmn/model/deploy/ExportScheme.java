package kd.bos.workflow.bpmn.model.deploy;

public class ExportScheme {

    private String dCBinder;

    public String getDCBinder() {
        return dCBinder;
    }
}
