/*
 * Keeps the three arguments ResManager needs to look up a text, in final fields, so the object can
 * stay with an enum constant and be serialized.
 */
package kd.bos.message.mutilLange;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the source text and resource id of an enum constant's name, so the name is looked up in
 * the current language each time it is read.
 */
public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * Looks the text up again on every call, with no format arguments, so the result follows the
     * current language.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
