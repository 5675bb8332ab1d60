package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.HostExample;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

class WorkflowRolePluginTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /**
     * A role added on its page, its members picked in the user list the page opens (each member's org taken from the
     * user's job), is stored with them and its key logged; its members belong to it until the role list deletes it.
     */
    @Test
    void aRoleSavedOnItsPageKeepsTheMembersPickedUntilTheListDeletesIt() throws Exception {
        signInAsAdmin();
        SaveServiceHelper.save(new DynamicObject[] {row("bos_org", 6600L, "number", "PLANT", "name", new LocaleString("Plant")),
            row("bos_user", 6601L, "enable", "1", "name", new LocaleString("Ma")), row("bos_user", 6602L, "enable", "1", "name", new LocaleString("Lu")),
            row("bos_userposition", 6603L, "user", 6601L, "dpt", 6600L, "ispartjob", false),
            row("bos_userposition", 6604L, "user", 6602L, "dpt", 6600L, "ispartjob", false),
            row("bos_org_structure", 6605L, "org", 6600L, "view", 1L, "fullname", "Plant")});
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("wf_role");
        FormView page = new FormView(parameter, new FormView(new FormShowParameter(), null));
        for (String key : new String[] {"orgunit", "org", "user", "userposition", "manager", "alternateuser"}) {
            page.declareControl(key, BasedataEdit.class);
        }
        BasedataProp org = new BasedataProp();
        org.setBaseEntityId("bos_org");
        page.getDataModel().declareField("orgunit", org);
        page.getDataModel().declareField("org", org);
        page.getDataModel().declareField("user", new UserProp());
        page.addPlugin(new WorkflowRolePlugin());
        page.open();
        host.run(page, new BufferedReader(new StringReader("set number RT01\nset name Plant checkers\nset orgunit 6600\nitem advcontoolbarap item_add\n")));
        ListView users = (ListView) page.getChildren().get(0);
        users.getSelectedRows().add(new ListSelectedRow(6601L));
        users.getSelectedRows().add(new ListSelectedRow(6602L));
        users.returnDataToParent(users.getSelectedRows());
        users.close();
        host.run(page, new BufferedReader(new StringReader("op save\n")));

        Object roleId = page.getModel().getValue("id");
        assertEquals(List.of("6601 6600", "6602 6600"), BusinessDataServiceHelper.loadSingle(roleId, "wf_role").getDynamicObjectCollection("roleentry")
            .stream().map(r -> r.getLong("user") + " " + r.getLong("org")).collect(Collectors.toList()));
        assertTrue(QueryServiceHelper.exists("wf_basechangelogs", new QFilter[] {new QFilter("baseformid", "=", roleId)}));
        assertTrue(ServiceFactory.getService(WorkflowService.class).getManagementService().isUserBelongToRole(6602L, "RT01"));

        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("wf_role");
        ListView roles = new ListView(list, new FormView(new FormShowParameter(), null));
        roles.addPlugin(new WorkflowRoleListPlugin());
        roles.open();
        host.run(roles, new BufferedReader(new StringReader("selectpk " + roleId + "\nop delete\n")));
        assertFalse(QueryServiceHelper.exists("wf_role", new QFilter[] {new QFilter("number", "=", "RT01")}));
        assertFalse(ServiceFactory.getService(WorkflowService.class).getManagementService().isUserBelongToRole(6602L, "RT01"));
    }
}
