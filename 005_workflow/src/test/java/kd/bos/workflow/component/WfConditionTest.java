/*
 * Drives the WfCondition control on a WfValExpressionPlugin page opened for wf_task. It binds a
 * bill entity and checks that the bill's fields get their types from its table. It then adds one
 * condition item, checks its defaults and the item event it raises, and finally removes the bill
 * again, leaving only the task fields.
 */
package kd.bos.workflow.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.taskcenter.plugin.rule.WfValExpressionPlugin;

class WfConditionTest {

    @Test
    void billFieldsJoinTheTaskFieldsAndAConditionIsAdded() throws Exception {
        // The DECIMAL famount column makes model.amount numeric, while the VARCHAR fbillno column
        // leaves model.billno non-numeric.
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_test_expense (fid BIGINT PRIMARY KEY, fbillno VARCHAR, famount DECIMAL(18,2))");
        // Declares two combo fields plus the condition control, given by its class name.
        FormView view = new HostExample(new PrintStream(new ByteArrayOutputStream())).openForm(
                WfValExpressionPlugin.class.getName(), "entityNumber=wf_task", "combofield0:ComboEdit",
                "combofield1:ComboEdit", "condition:" + WfCondition.class.getName());
        WfCondition condition = view.getControl("condition");
        List<String> changes = new ArrayList<>();
        // Records, in order, the item key of every beforeItemClick the control raises.
        condition.addCustomListListener(new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                changes.add(evt.getItemKey());
            }
        });

        condition.setEntityIdAndFilters("test_expense", false, 1);
        assertEquals("test_expense", condition.getEntityNumber());
        assertTrue(condition.isNumber("model.amount"));
        assertFalse(condition.isNumber("model.billno"));
        // The first filter column names bos_formmeta as its entity, not the bound bill.
        assertEquals("bos_formmeta", condition.getFilterColumns().get(0).get("entityId"));

        // A new item defaults to field task.entityNumber, compare type "in" and logic "0". It also
        // raises one item event whose key contains that field name.
        condition.addOneConditionItem();
        Map<String, Object> item = condition.getValue().get(0);
        assertEquals("task.entityNumber", item.get("fieldName"));
        assertEquals("in", item.get("compareType"));
        assertEquals("0", item.get("logic"));
        assertTrue(changes.get(0).contains("task.entityNumber"));

        // With null the bound entity becomes an empty string and every model.* column is dropped.
        condition.deleteBillType(null);
        assertEquals("", condition.getEntityNumber());
        assertFalse(condition.getFilterColumns().stream().anyMatch(c -> c.get("fieldName").toString().startsWith("model.")));
    }
}
