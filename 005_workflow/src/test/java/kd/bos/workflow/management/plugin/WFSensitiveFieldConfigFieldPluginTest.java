/*
 * Checks the upper limit on the target-field grid of the key field picker: with six rows, OK
 * leaves the page open and reports an error, and with one row deleted, OK closes the page. The
 * test signs in as user 1 only, and seeds one test bill row that the page is opened on by entity
 * number.
 */
package kd.bos.workflow.management.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The key field picker takes at most the shipped number of fields (5). */
class WFSensitiveFieldConfigFieldPluginTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void moreFieldsThanTheShippedCountAreRefused() throws Exception {
        RequestContext.create().setUserId("1");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_testbill", 9221L, "billno", "KF-9221")});
        FormView view = host.openForm(WFSensitiveFieldConfigFieldPlugin.class.getName(), "entityNumber=wf_testbill",
                "ftargetprops:EntryGrid", "fieldtree:TreeView", "btnok:Button", "btnremove:Button");
        // Six empty rows are added, one more than the limit, before OK is clicked.
        host.run(view, new BufferedReader(new StringReader("addrow ftargetprops\n".repeat(6) + "click btnok\n")));
        assertFalse(view.isClosed());
        // Only the first message is compared, and it must match this exact text.
        assertEquals("error: 关键字段最多选择5个。", view.getMessages().get(0));

        // Deleting one row leaves five rows, which is the limit, so the same OK now closes the
        // page.
        host.run(view, new BufferedReader(new StringReader("delrow ftargetprops 5\nclick btnok\n")));
        assertTrue(view.isClosed());
    }
}
