package kd.bos.workflow.bpmn.converter.util;

public class ModelConfigUtil {

    private String builtInStencilTypes;

    public String getBuiltInStencilTypes() {
        return builtInStencilTypes;
    }

    private String allExtendedStencilTypes;

    public String getAllExtendedStencilTypes() {
        return allExtendedStencilTypes;
    }
}
