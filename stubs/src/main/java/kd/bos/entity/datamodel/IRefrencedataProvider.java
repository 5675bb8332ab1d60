/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Fills in the referenced (base data) objects of data objects. */
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] objs, IDataEntityType dType);
}
