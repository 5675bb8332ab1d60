/*
 * Checks the list page of wf_expressionext rows: which saved rows it shows and how its delete
 * treats preset and ordinary rows. The test saves four rows, opens the list and reads its row
 * keys, then runs a script that deletes each shown row in turn. Results are checked in three
 * places: the page messages, the stored rows and the list's remaining keys.
 */
package kd.bos.workflow.setting.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostExample;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The extension list leaves out process and function entries; a preset entry stays, a confirmed one is deleted. */
class WfExpressionExtPluginTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /**
     * Builds a wf_expressionext row whose number is "n" plus the id, for example "n9501"; preset
     * "1" marks preinstalled data and "0" an ordinary row.
     */
    private static DynamicObject ext(long id, String entity, String type, String preset) {
        return row("wf_expressionext", id, "number", "n" + id, "entitynumber", entity, "type", type, "ispreinsdata", preset);
    }

    @Test
    void aConfirmedExtensionIsDeletedAndAPresetOneStays() throws Exception {
        signInAsAdmin();
        // Of these four rows only 9501 and 9502 are expected in the list: 9503 belongs to the
        // "process" entity and 9504 has type "function".
        SaveServiceHelper.save(new DynamicObject[] {ext(9501, "wf_testbill", "prop", "0"), ext(9502, "wf_testbill", "prop", "1"),
            ext(9503, "process", "prop", "0"), ext(9504, "wf_testbill", "function", "0")});
        ListView view = (ListView) host.openForm(WfExpressionExtPlugin.class.getName(), "billFormId=wf_expressionext");
        assertEquals(Arrays.asList(9501L, 9502L), view.getRowKeys());
        // The delete of preset row 9502 is refused with an error and asks no question, so the
        // single "confirm Yes" in the script answers the delete of 9501.
        host.run(view, new BufferedReader(new StringReader("selectpk 9502\nitem toolbarap delete\nselectpk 9501\nitem toolbarap delete\nconfirm Yes\n")));
        assertEquals(Arrays.asList("error: 预置数据不允许删除"), view.getMessages());
        assertFalse(QueryServiceHelper.exists("wf_expressionext", 9501L));
        assertTrue(QueryServiceHelper.exists("wf_expressionext", 9502L));
        // After the confirmed delete the list is refreshed, so only the preset row 9502 is left
        // among its keys.
        assertEquals(Arrays.asList(9502L), view.getRowKeys());
    }
}
