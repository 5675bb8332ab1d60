/*
 * Checks how the operation log list renders a transfer. The test inserts one log row and its
 * localized row, opens the log list through the host, and picks the row out of the cached page
 * rows by id. The activity name must come through unchanged. The owner column must join the
 * original owner and the assignee with the transfer marker.
 */
package kd.bos.workflow.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostExample;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.engine.WfConfigurationUtil;

class WorkflowOperateLogPluginTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void transferIsShownAsFromWhomToWhom() throws Exception {
        // The user and the engine start flag are set by hand here, not by the admin sign-in the
        // other tests use.
        RequestContext.create().setUserId("1");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        // The localized row must carry the current request language, or the list would not join it
        // to the log row.
        String lang = RequestContext.get().getLang().toString();
        // Type "transfer" is what makes the list rewrite the owner column; step 1 and activity
        // UserTask1 only fill required columns.
        DB.execute(DBRoute.workflow, "insert into t_wf_operationlog (fid,ftype,fstep,fprocinstid,factivityid) values (?,?,?,?,?)",
                new Object[] {7501L, "transfer", 1, 7502L, "UserTask1"});
        // The localized row's key "7501-1" is the log id and step, and its fid points back to log
        // 7501.
        DB.execute(DBRoute.workflow, "insert into t_wf_operationlog_l (fpkid,fid,flocaleid,fowner,fassignee,factivityname)"
                + " values (?,?,?,?,?,?)", new Object[] {"7501-1", 7501L, lang, "Wang", "Li", "Review"});
        FormView view = host.openForm(WorkflowOperateLogPlugin.class.getName(), "billFormId=wf_operationlog");
        // the list shows every log row: the row inserted here, beside those other handling wrote
        DynamicObject row = PageRowCacheUtils.getPageRows(view.getPageId()).stream().filter(r -> r.getLong("id") == 7501L).findFirst().get();
        assertEquals("Review", row.getString("activityname"));
        // The owner cell is built from owner, then the bracketed transfer marker, then assignee,
        // separated by single spaces.
        assertEquals("Wang [转交给] Li", row.getString("owner"));
    }
}
