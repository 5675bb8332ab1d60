package kd.bos.workflow.bpmn.model.deploy;

import kd.bos.dataentity.serialization.DcBinder;

public class ExportScheme {

    /** The binder an exported scheme file is read and written with. */
    public static DcBinder getDCBinder() {
        return new DcBinder(ExportScheme.class);
    }
}
