/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    default void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
    }

    default void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
    }

    default void initImportData(InitImportDataEventArgs e) {
    }

    default void afterImportData(ImportDataEventArgs e) {
    }
}
