/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves the form's data: a form of an entity with a table stores its data object (with its entry
 * rows) as that entity's row, a new one with a new id where it has none, its modify time (and a new one's create
 * time) set where its table has the column, after the operation plugins the form's
 * metadata names had it (a save of type donothing leaves the storing to them); the key is its "id" value.
 * The model holds no unsaved change afterwards.
 */
public class Save extends FormOperate {
    @Override
    public OperationResult invokeOperation() {
        OperationResult result = super.invokeOperation();
        String entity = getView().getEntityId();
        if (entity != null && !ORM.columns(ORM.tableOf(entity)).isEmpty()) {
            DynamicObject data = getView().getModel().getDataEntity(true);
            if (data.getDataEntityType().getName() == null) {
                data.getDataEntityType().setName(entity);
            }
            // an entity with a modify time (a create time on a new row) gets the time of its save
            Timestamp now = Timestamp.from(Instant.now());
            for (String time : data.getDataEntityState().getFromDatabase() ? List.of("modifytime") : List.of("modifytime", "createtime")) {
                if (ORM.columns(ORM.tableOf(entity)).containsKey(ORM.columnOf(entity, time).toUpperCase(Locale.ROOT))) {
                    data.set(time, now);
                }
            }
            beginOperationTransaction(new DynamicObject[] {data});
            if (!isDoNothing()) {
                SaveServiceHelper.save(new DynamicObject[] {data});
            }
        }
        Object id = getView().getModel().getValue("id");
        if (id != null) {
            result.getSuccessPkIds().add(id);
        }
        getView().getModel().setDataChanged(false);
        return result;
    }
}
