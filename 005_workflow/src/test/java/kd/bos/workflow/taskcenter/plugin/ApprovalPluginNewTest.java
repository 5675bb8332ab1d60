/*
 * Checks two ApprovalPluginNew features on a form opened by the test host, with the engine flagged
 * as started and user 1 signed in. The first test saves a feedback, lists it and deletes it. The
 * second test checks the refusal tip for a required person. Each test puts the context the plugin
 * reads into the page cache by hand before calling it: the bill and process ids, or the node key
 * and the required list.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.engine.WfConfigurationUtil;

/** The feedback of an approval page is saved through the task service, listed with its giver, and recalled. */
class ApprovalPluginNewTest {
    /**
     * The host's console output goes to a discarded byte buffer, so running the form scripts
     * prints nothing.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void feedbackIsSavedListedAndRecalled() throws Exception {
        // The engine-start property is set before the form opens, so the plugin runs as if the
        // workflow engine were up.
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        RequestContext.create().setUserId("1");
        FormView view = host.openForm(ApprovalPluginNew.class.getName());
        // The plugin under test is the only one the host attaches, so it is taken from index 0.
        ApprovalPluginNew plugin = (ApprovalPluginNew) view.getPlugins().get(0);
        // The bill key and process instance id are the values the feedback is filed under, so they
        // must be cached before the save.
        view.getPageCache().put("businesskey", "5501");
        view.getPageCache().put("processInstanceId", "5502");
        plugin.saveFeedbackInfo(new LocaleString("please add the invoice"));
        List<Map<String, Object>> infos = plugin.getFeedbackInfo();
        assertEquals(1, infos.size());
        assertEquals("please add the invoice", infos.get(0).get("feedbackmsg").toString());
        // The user id was set as the string "1" but is read back as the long 1, so the giver is
        // the request context's user.
        assertEquals(1L, infos.get(0).get("creatorid"));
        // The id comes back in the listed map and is handed to the delete as a String. The empty
        // list that follows shows the row is gone.
        plugin.deleteFeedbackInfoById((String) infos.get(0).get("id"));
        assertEquals(0, plugin.getFeedbackInfo().size());
    }

    /** Removing a required person (ids as large as the platform's) is refused with a tip. */
    @Test
    void removingARequiredPersonOfALargeIdGivesTheTip() throws Exception {
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        RequestContext.create().setUserId("1");
        FormView view = host.openForm(ApprovalPluginNew.class.getName());
        ApprovalPluginNew plugin = (ApprovalPluginNew) view.getPlugins().get(0);
        // The two keys below end in "audit", the node key cached here, so the plugin finds them by
        // appending the current node key.
        view.getPageCache().put("currenttaskdefinitionkey", "audit");
        view.getPageCache().put("isShowRequiredPersonaudit", "true");
        // The required list holds one id above 2^53, past the integers a double stores exactly.
        // The new selection passed next holds only user 9771, so the required person is left out
        // and the tip is expected.
        view.getPageCache().put("btnAllowNextPerson_allow_required_listaudit", "[1784925960977100800]");
        String tips = plugin.getTipsForModifyPerson(List.of(Map.of("returnDataUserId", 9771L)));
        assertTrue(tips.endsWith(" 为必选人员，不可以删除，请重新选择。"));
    }
}
