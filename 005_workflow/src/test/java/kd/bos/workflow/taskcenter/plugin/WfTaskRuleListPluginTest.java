/*
 * Drives the task rule list's delete button through a host script, with two saved rules of type
 * rule owned by user 9601. The first delete runs with no row selected and must only give the tip.
 * Selecting row 0 and deleting again must remove exactly that rule. The assertions then check the
 * single message and which of the two rows still exist.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;

/** Delete on the task rule list asks for a row when none is selected, and deletes the selected rule. */
class WfTaskRuleListPluginTest {
    /**
     * Host output is discarded, and the test reads messages from the view instead.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void deleteNeedsASelectedRule() throws Exception {
        RequestContext.create().setUserId("9601");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        // Both rules belong to the signed-in user 9601, so both appear in the list. The test
        // expects rule0 (9602) to be row 0.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_taskattributerule", 9602L, "name", new LocaleString("rule0"), "userid", 9601L, "type", "rule"),
            row("wf_taskattributerule", 9603L, "name", new LocaleString("rule1"), "userid", 9601L, "type", "rule")});
        // The extra arguments declare the toolbar and the entry grid as key:type pairs, so the
        // script can click and select them.
        FormView view = host.openForm(WfTaskRuleListPlugin.class.getName(), "advcontoolbarap:Toolbar", "entryentity:EntryGrid");
        // The script runs in order: a delete with nothing selected, then a select of row 0, then a
        // delete. The order is what makes the first delete give the tip and the second one act.
        host.run(view, new BufferedReader(new StringReader("item advcontoolbarap delete\nselect entryentity 0\nitem advcontoolbarap delete\n")));
        // Exactly one message is expected, so the second delete adds no tip.
        assertEquals(Arrays.asList("tip: 请选中一行数据。"), view.getMessages());
        assertFalse(QueryServiceHelper.exists("wf_taskattributerule", 9602L));
        // Only the selected row is deleted; the other rule stays.
        assertTrue(QueryServiceHelper.exists("wf_taskattributerule", 9603L));
    }
}
