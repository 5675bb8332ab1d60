/*
 * Opens the expression-picking form with two combo controls and an optional starting expression.
 * It drives the form with scripted host commands. The tests check how the chosen expression is
 * split into the combos, returned on confirm, or refused with a tip.
 */
package kd.bos.workflow.taskcenter.plugin.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;

class WfValExpressionPluginTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    private FormView open(String commands, String... params) throws Exception {
        // Argument layout for host.openForm: the plugin class, the entity parameter and the two
        // combo controls declared by name and type, then any extra name=value parameters from the
        // caller.
        String[] args = new String[params.length + 4];
        args[0] = WfValExpressionPlugin.class.getName();
        args[1] = "entityNumber=wf_task";
        args[2] = "combofield0:ComboEdit";
        args[3] = "combofield1:ComboEdit";
        System.arraycopy(params, 0, args, 4, params.length);
        FormView view = host.openForm(args);
        host.run(view, new BufferedReader(new StringReader(commands)));
        return view;
    }

    @Test
    void processMacroIsRestoredAndReturned() throws Exception {
        // Starts from "proc.initiator", which should fill combofield0 with "proc" and combofield1
        // with "initiator". Confirm then closes the form and returns that expression unchanged.
        FormView view = open("click confirm\n", "expression=proc.initiator");
        assertEquals("proc", view.getModel().getValue("combofield0"));
        assertEquals("initiator", view.getModel().getValue("combofield1"));
        assertTrue(view.isClosed());
        assertEquals("proc.initiator", ((Map<?, ?>) view.getReturnData()).get("expression"));
    }

    @Test
    void billRootAloneIsNotALeaf() throws Exception {
        // With the second combo cleared only the bill root is chosen, so the expression field
        // holds just "model". Confirm must keep the form open and show a message starting with
        // "tip: ".
        FormView view = open("set combofield1 \"\"\nclick confirm\n");
        assertEquals("model", view.getModel().getValue("expression"));
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().get(0).startsWith("tip: "));
    }
}
