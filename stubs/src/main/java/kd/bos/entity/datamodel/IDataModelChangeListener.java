/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }
}
