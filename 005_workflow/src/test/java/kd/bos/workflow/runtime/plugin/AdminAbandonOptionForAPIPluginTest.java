/*
 * Checks the abandon-option dialog opened with the wfexecution permission parameter, where the
 * only thing that differs between the two tests is the signed-in user. Each test signs a user in,
 * opens the form through HostExample and feeds it a script that sets the multi-language message
 * and clicks OK. With an admin user the form closes and hands back the message map; with an
 * unknown user it stays open with one tip.
 */
package kd.bos.workflow.runtime.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AdminAbandonOptionForAPIPluginTest {
    /**
     * Host output goes to an in-memory stream that is never read, so running the scripts prints
     * nothing.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    private FormView openAndClick(String userId) throws Exception {
        // The user must be set before the form opens, so that both opening and the OK click run as
        // this user.
        RequestContext.create().setUserId(userId);
        FormView view = host.openForm(AdminAbandonOptionForAPIPlugin.class.getName(), "permission=wfexecution");
        // The message is set as a JSON map from locale to text, which is why the return data is
        // read as a Map keyed by "zh_CN".
        host.run(view, new BufferedReader(new StringReader("set message {\"zh_CN\":\"stop\"}\nclick btnok\n")));
        return view;
    }

    @Test
    void okReturnsTheMessageAndCloses() throws Exception {
        // Only user 1 gets a bos_user row with isadmin "1"; user 2 in the second test has no row
        // at all.
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bos_user");
        admin.set("id", 1L);
        admin.set("isadmin", "1");
        SaveServiceHelper.save(new DynamicObject[] {admin});
        FormView view = openAndClick("1");
        assertTrue(view.isClosed());
        assertEquals("stop", ((Map<?, ?>) view.getReturnData()).get("zh_CN"));
    }

    @Test
    void okWithoutPermissionKeepsTheFormOpen() throws Exception {
        FormView view = openAndClick("2");
        assertFalse(view.isClosed());
        // Exactly one message is raised, and its "tip: " prefix marks it as a tip rather than an
        // error.
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getMessages().get(0).startsWith("tip: "));
    }
}
