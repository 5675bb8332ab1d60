package kd.bos.workflow.bpmn.model.deploy;

import java.util.List;

public class NodeTemplateModel {

    private List<?> templates;

    public List<?> getTemplates() {
        return templates;
    }

    private List<?> templateGroups;

    public List<?> getTemplateGroups() {
        return templateGroups;
    }
}
