/*
 * Drives the clean plugin through the example host. It seeds history instances of two entities and
 * a task of one, sets the entity number wf_gonebill on the form and clicks clean. It then checks
 * that only that entity's instance and its task are gone.
 */
package kd.bos.workflow.support.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.engine.WfConfigurationUtil;

class CleanProcessesInstanceDataPluginTest {
    /**
     * Host output goes to a discarded in-memory stream, keeping the test quiet.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void instancesOfAVanishedEntityAreCleaned() throws Exception {
        RequestContext.create().setUserId("1");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        DB.execute(DBRoute.workflow, "insert into t_wf_hiprocinst (fid,fentitynumber) values (?,?)", new Object[] {8301L, "wf_gonebill"});
        DB.execute(DBRoute.workflow, "insert into t_wf_hiprocinst (fid,fentitynumber) values (?,?)", new Object[] {8302L, "wf_otherbill"});
        DB.execute(DBRoute.workflow, "insert into t_wf_task (fid,fprocinstid) values (?,?)", new Object[] {8303L, 8301L});
        FormView view = host.openForm(CleanProcessesInstanceDataPlugin.class.getName(), "button_clean:Button");
        host.run(view, new BufferedReader(new StringReader("set entitynumber wf_gonebill\nclick button_clean\n")));
        assertEquals(0, count("select count(*) from t_wf_hiprocinst where fid = 8301"));
        assertEquals(0, count("select count(*) from t_wf_task where fprocinstid = 8301"));
        // The other entity's instance must survive, showing the clean is limited by entity number.
        assertEquals(1, count("select count(*) from t_wf_hiprocinst where fid = 8302"));
    }

    private static int count(String sql) {
        // A query with no row gives -1, which no assertion expects, so it shows up as a failure.
        return DB.query(DBRoute.workflow, sql, rs -> rs.next() ? rs.getInt(1) : -1);
    }
}
