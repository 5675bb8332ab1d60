/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Reads stored objects by key and fills in the base data their references point to. */
public class BusinessDataReader {
    private BusinessDataReader() {
    }

    /** The objects with the keys; with loadReferenceData their references are read too. */
    public static DynamicObject[] load(Object[] pks, IDataEntityType type, Boolean loadReferenceData) {
        DynamicObject[] objs = ORM.create().load(type.getName(), new QFilter[] {new QFilter("id", "in", pks)}, null, -1);
        if (Boolean.TRUE.equals(loadReferenceData)) {
            loadRefence(objs, type);
        }
        return objs;
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type, Boolean loadReferenceData) {
        DynamicObject[] objs = load(new Object[] {pk}, type, loadReferenceData);
        return objs.length == 0 ? null : objs[0];
    }

    /** Replaces each base data reference that holds only an id by the referenced object. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof BasedataProp) || ((BasedataProp) p).getBaseEntityId() == null) {
                continue;
            }
            for (Object o : dataEntities) {
                DynamicObject obj = (DynamicObject) o;
                Object ref = obj.get(p.getName());
                if (ref != null && !(ref instanceof DynamicObject)) {
                    DynamicObject[] found = ORM.create().load(((BasedataProp) p).getBaseEntityId(),
                            new QFilter[] {new QFilter("id", "=", ref)}, null, 1);
                    obj.set(p.getName(), found.length == 0 ? null : found[0]);
                }
            }
        }
    }
}
