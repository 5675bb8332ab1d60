/*
 * Keeps a text's default wording, resource key and resource group, and passes them to ResManager
 * only when loadKDString is called, so each call reads the text in the language current at that
 * moment.
 */
package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the default text and resource key of an enum constant, so the text is loaded in the language
 * active when it is read.
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }

}
