/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {
    }
}
