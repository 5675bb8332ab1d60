/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicPropertyCollection extends DataEntityPropertyCollection {
    private static final long serialVersionUID = 1L;
}
