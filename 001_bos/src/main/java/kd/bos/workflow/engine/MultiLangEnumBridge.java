package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;

/**
 * The text of an enum constant with its resource key, loaded in the current language on each
 * call.
 */
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
