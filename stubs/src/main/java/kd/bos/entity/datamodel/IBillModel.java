/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel;

/** The data model of a bill form. */
public interface IBillModel extends IDataModel {
    Object getPKValue();
}
