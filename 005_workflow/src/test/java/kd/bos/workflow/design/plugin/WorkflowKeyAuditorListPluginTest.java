/*
 * Checks that the key auditor list refuses to delete an auditor a process refers to, and that an
 * auditor saved on its own page shows in the list until the list deletes it. Both tests sign in
 * user 1 and set the engine start property first. They share one scripted host, which opens forms
 * and feeds them newline-separated commands such as select by key and run an operation. The first
 * test places reference rows in the workflow database by hand. The second test fills the page
 * through commands and then reads the store and the list's row keys.
 */
package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;

class WorkflowKeyAuditorListPluginTest {
    /**
     * The host writes its output into a byte stream that is never read, so scripted runs print
     * nothing.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void deletingAReferencedKeyAuditorIsRefusedWithItsProcesses() throws Exception {
        RequestContext.create().setUserId("1");
        // This is a JVM-wide system property, so it stays set for any test that runs after this
        // one.
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        DynamicObject auditor = BusinessDataServiceHelper.newDynamicObject("wf_keyauditor");
        auditor.set("id", 5000000101L);
        auditor.set("number", "KA01");
        auditor.set("name", new LocaleString("Finance auditors"));
        SaveServiceHelper.save(new DynamicObject[] {auditor});
        // A reference record ties a process number and a base data type to the referenced id,
        // which is stored as text; "5000000101" is the auditor saved above.
        String insert = "insert into t_wf_basedatarefrecord (fid,fprocnum,ftype,fvalue) values (?,?,?,?)";
        // Two records with different keys but the same process make the refusal message's single
        // mention of Proc_A meaningful.
        DB.execute(DBRoute.workflow, insert, new Object[] {5000000102L, "Proc_A", "WorkflowKeyAuditor", "5000000101"});
        DB.execute(DBRoute.workflow, insert, new Object[] {5000000103L, "Proc_A", "WorkflowKeyAuditor", "5000000101"});
        FormView view = host.openForm(WorkflowKeyAuditorListPlugin.class.getName());
        // selectpk selects the list row by primary key, and op delete runs the list's delete
        // operation on it.
        host.run(view, new BufferedReader(new StringReader("selectpk 5000000101\nop delete\n")));
        assertEquals(1, view.getMessages().size());
        String tip = view.getMessages().get(0);
        assertTrue(tip.startsWith("tip: Finance auditors"));
        // The first and last positions agree, so Proc_A is not named twice even though it has two
        // reference records.
        assertEquals(tip.indexOf("Proc_A"), tip.lastIndexOf("Proc_A"));
    }

    /** A key auditor saved on its page is stored enabled with its users and listed; the list's delete removes it from store and list. */
    @Test
    void aKeyAuditorSavedOnItsPageIsListedWithItsUsersUntilTheListDeletesIt() throws Exception {
        RequestContext.create().setUserId("1");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        // The org and the user must exist so that the page's org field and the entry's user field
        // can resolve the ids the script sets.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_org", 5000000201L, "number", "KAORG", "name", new LocaleString("Audit org")),
            row("bos_user", 5000000202L, "enable", "1", "name", new LocaleString("Qian"))});
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(WorkflowKeyAuditorPlugin.FORM_ID);
        // The page is given a parent view, so it runs as a child form.
        FormView page = new FormView(parameter, new FormView(new FormShowParameter(), null));
        // Each field is declared with a property type so that set commands resolve ids against the
        // right entity: orgunit against bos_org, keyauditor as a multi-row entry, and fbasedataid
        // as a user.
        BasedataProp org = new BasedataProp();
        org.setBaseEntityId("bos_org");
        page.getDataModel().declareField("orgunit", org);
        page.getDataModel().declareField("keyauditor", new MulBasedataProp());
        page.getDataModel().declareField("fbasedataid", new UserProp());
        page.addPlugin(new WorkflowKeyAuditorPlugin());
        page.open();
        // The script never sets enable, so the "1" checked below comes from the plugin or the
        // save, not from the input.
        host.run(page, new BufferedReader(new StringReader("set number KA02\nset name Cost auditors\nset orgunit 5000000201\n"
            + "addrow keyauditor\nset fbasedataid[0] 5000000202\nop save\n")));
        // The key is only known after the save assigns it, so it is read back from the page model.
        Object id = page.getModel().getValue("id");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, WorkflowKeyAuditorPlugin.FORM_ID);
        assertEquals("KA02 1", stored.getString("number") + " " + stored.getString("enable"));
        assertEquals(5000000202L, stored.getDynamicObjectCollection("keyauditor").get(0).getLong("fbasedataid"));

        // The billFormId parameter binds the list to the wf_keyauditor entity.
        FormView list = host.openForm(WorkflowKeyAuditorListPlugin.class.getName(), "billFormId=wf_keyauditor");
        assertTrue(((ListView) list).getRowKeys().contains(id));
        host.run(list, new BufferedReader(new StringReader("selectpk " + id + "\nop delete\n")));
        // Deleting from the list must remove the stored record as well as the list row checked on
        // the next line.
        assertNull(BusinessDataServiceHelper.loadSingle(id, WorkflowKeyAuditorPlugin.FORM_ID));
        assertFalse(((ListView) list).getRowKeys().contains(id));
    }
}
