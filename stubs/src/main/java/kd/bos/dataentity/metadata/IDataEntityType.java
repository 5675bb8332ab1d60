/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    /** The table that stores the entity. */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    Object createInstance();
}
