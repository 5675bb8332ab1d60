package kd.bos.workflow.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
        RequestContext.create().setUserId("1");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        String lang = RequestContext.get().getLang().toString();
        DB.execute(DBRoute.workflow, "insert into t_wf_operationlog (fid,ftype,fstep,fprocinstid,factivityid) values (?,?,?,?,?)",
                new Object[] {7501L, "transfer", 1, 7502L, "UserTask1"});
        DB.execute(DBRoute.workflow, "insert into t_wf_operationlog_l (fpkid,fid,flocaleid,fowner,fassignee,factivityname)"
                + " values (?,?,?,?,?,?)", new Object[] {"7501-1", 7501L, lang, "Wang", "Li", "Review"});
        FormView view = host.openForm(WorkflowOperateLogPlugin.class.getName(), "billFormId=wf_operationlog");
        DynamicObjectCollection rows = PageRowCacheUtils.getPageRows(view.getPageId());
        assertEquals(1, rows.size());
        assertEquals("Review", rows.get(0).getString("activityname"));
        assertEquals("Wang [转交给] Li", rows.get(0).getString("owner"));
    }
}
