package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

public class ExportScheme {

    /** The binder an exported scheme file is read and written with. */
    public static DcBinder getDCBinder() {
        return new DcBinder(ExportScheme.class);
    }

    private final List<DynamicObject> processDefinitions = new ArrayList<>();

    private final List<DynamicObject> schemes = new ArrayList<>();

    private final List<DynamicObject> resources = new ArrayList<>();

    public List<DynamicObject> getProcessDefinitions() {
        return processDefinitions;
    }

    public List<DynamicObject> getSchemes() {
        return schemes;
    }

    public List<DynamicObject> getResources() {
        return resources;
    }
}
