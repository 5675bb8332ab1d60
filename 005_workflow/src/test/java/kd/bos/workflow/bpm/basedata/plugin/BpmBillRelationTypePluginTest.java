/*
 * Drives the bill relation type and relation model pages through HostExample command scripts. The
 * save helper opens a page with its plugin, runs "set" commands and then "op save", and hands back
 * the page. The first test saves a type and a model that uses it. It then checks that the model
 * page offers the type and that the type list cannot delete the type until the model list has
 * deleted the model. The second test grants a user one permission item and enables a model from
 * the list.
 */
package kd.bos.workflow.bpm.basedata.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BpmBillRelationTypePluginTest {
    /**
     * Output from the host goes to an in-memory stream that is never read, so the command runs
     * stay silent. One host runs every page of a test.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    private FormView save(String entity, IFormPlugin plugin, String commands) throws Exception {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(entity);
        // The page gets a bare parent view, because the host opens it outside any real shell.
        FormView page = new FormView(parameter, new FormView(new FormShowParameter(), null));
        // The relationtype control is declared before open so that the model plugin can fill its
        // combo items when the page opens.
        page.declareControl("relationtype", ComboEdit.class);
        page.addPlugin(plugin);
        page.open();
        // "op save" is appended after the caller's commands, so the saved record carries every
        // value they set.
        host.run(page, new BufferedReader(new StringReader(commands + "\nop save\n")));
        return page;
    }

    /**
     * A relation type saved on its page is offered by the relation model page; a model of it keeps the type list from
     * deleting it until the model list deletes the model.
     */
    @Test
    void aSavedRelationTypeIsOfferedAndDeletedOnceTheModelListDeletedItsModel() throws Exception {
        signInAsAdmin();
        // The type's id is read from the page's model after the save.
        Object type = save("bpm_billrelationtype", new BpmBillRelationTypePlugin(), "set number rel.copy\nset name Copies").getModel().getValue("id");
        FormView modelPage = save("bpm_billrelationmodel", new BpmBillRelationModelPlugin(), "set number mdl.copy\nset relationtype rel.copy");
        // The model page's combo must list the type's number, which shows that the saved type is
        // offered.
        assertTrue(modelPage.<ComboEdit>getControl("relationtype").getComboItems().stream().anyMatch(i -> "rel.copy".equals(i.getValue())));

        FormView types = host.openForm(BpmBillRelationTypeListPlugin.class.getName(), "billFormId=bpm_billrelationtype");
        // The first delete runs while the model still refers to the type. The next assertion
        // requires the type row to survive it.
        host.run(types, new BufferedReader(new StringReader("selectpk " + type + "\nop delete\n")));
        assertTrue(QueryServiceHelper.exists("bpm_billrelationtype", new QFilter[] {new QFilter("id", "=", type)}));
        FormView models = host.openForm(BpmBillRelationModelListPlugin.class.getName(), "billFormId=bpm_billrelationmodel");
        host.run(models, new BufferedReader(new StringReader("selectpk " + modelPage.getModel().getValue("id") + "\nop delete\n")));
        // The same delete is repeated after the model is gone, and this time the type row must
        // disappear.
        host.run(types, new BufferedReader(new StringReader("selectpk " + type + "\nop delete\n")));
        assertFalse(QueryServiceHelper.exists("bpm_billrelationtype", new QFilter[] {new QFilter("id", "=", type)}));
    }

    /** A user granted only the enable right on relation configurations enables one from their list. */
    @Test
    void aUserWithOnlyTheEnableRightEnablesARelationConfiguration() throws Exception {
        // A fresh request context for user 9783, who has no admin rights.
        RequestContext.create().setUserId("9783");
        // A single permission row for this user on the relation model entity, with one permission
        // item.
        SaveServiceHelper.save(new DynamicObject[] {row("perm_userperm", 40020L, "user", 9783L, "entity", "bpm_billrelationmodel", "permitem", "4730fc5d000000ac")});
        // The model is inserted disabled ('0') by plain SQL, so no save plugin or permission check
        // runs on the way in.
        DB.execute(DBRoute.workflow, "INSERT INTO t_bpm_relationmodel (fid, fnumber, fenable) VALUES (40021, 'mdl.enable', '0')");
        FormView models = host.openForm(BpmBillRelationModelListPlugin.class.getName(), "billFormId=bpm_billrelationmodel");
        host.run(models, new BufferedReader(new StringReader("selectpk 40021\nitem toolbarap enable enable\n")));
        // The enable flag must now read "1", read back through the entity rather than the table.
        assertEquals("1", QueryServiceHelper.queryOne("bpm_billrelationmodel", "enable", new QFilter[] {new QFilter("id", "=", 40021L)}).getString("enable"));
    }
}
