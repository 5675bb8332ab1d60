/*
 * Defines the string codes for the external interface kinds and maps a code to a localized display
 * name.
 */
package kd.bos.workflow.engine.extitf;

import kd.bos.dataentity.resource.ResManager;

/** The kinds of external interface: a plugin class, a stored script or a bill operation. */
public class ExternalInterfaceType {

    public static final String CLASS = "class";

    public static final String SCRIPT = "script";

    public static final String OPERATION = "operation";

    /** The shown name of a kind; an unknown kind is shown as it is. */
    public static String getTypeName(String type) {
        // Only class and script have localized names. "operation" falls through and is shown as
        // its raw code, and null is returned as null.
        if (CLASS.equals(type)) {
            return ResManager.loadKDString("插件", "ExternalInterfaceType_1", "bos-wf-engine");
        }
        if (SCRIPT.equals(type)) {
            return ResManager.loadKDString("脚本", "ExternalInterfaceType_2", "bos-wf-engine");
        }
        return type;
    }
}
