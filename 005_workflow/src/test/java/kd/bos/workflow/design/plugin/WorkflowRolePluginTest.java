/*
 * Checks how the role page and the role list treat roles and their members. The first test builds
 * a role page with declared controls and fields and picks members in the user list the page opens
 * as its child. It saves the role, then checks the stored entries, the change log and membership
 * before and after the list's delete. The other two tests deploy a process whose node or dynamic
 * scheme condition uses two roles. They run the reference task to record those uses, then expect
 * one list delete of both roles to be refused with a single combined message naming the process.
 */
package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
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
import kd.bos.workflow.bpmn.model.basedata.BaseDataRefRecordInitTask;
import kd.bos.workflow.engine.impl.EngineRunSupport;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

class WorkflowRolePluginTest {
    /**
     * The scripted host's output goes into a discarded byte stream.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /**
     * A role added on its page, its members picked in the user list the page opens (each member's org taken from the
     * user's job), is stored with them and its key logged; its members belong to it until the role list deletes it.
     */
    @Test
    void aRoleSavedOnItsPageKeepsTheMembersPickedUntilTheListDeletesIt() throws Exception {
        signInAsAdmin();
        // Users 6601 and 6602 each hold a main (not part-time) position in org 6600, which is
        // where each picked member's org comes from; the org structure row gives the org a full
        // name in view 1.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_org", 6600L, "number", "PLANT", "name", new LocaleString("Plant")),
            row("bos_user", 6601L, "enable", "1", "name", new LocaleString("Ma")), row("bos_user", 6602L, "enable", "1", "name", new LocaleString("Lu")),
            row("bos_userposition", 6603L, "user", 6601L, "dpt", 6600L, "ispartjob", false),
            row("bos_userposition", 6604L, "user", 6602L, "dpt", 6600L, "ispartjob", false),
            row("bos_org_structure", 6605L, "org", 6600L, "view", 1L, "fullname", "Plant")});
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("wf_role");
        FormView page = new FormView(parameter, new FormView(new FormShowParameter(), null));
        // These keys are declared as base data edits so the plugin can look the controls up on the
        // page.
        for (String key : new String[] {"orgunit", "org", "user", "userposition", "manager", "alternateuser"}) {
            page.declareControl(key, BasedataEdit.class);
        }
        BasedataProp org = new BasedataProp();
        org.setBaseEntityId("bos_org");
        page.getDataModel().declareField("orgunit", org);
        // One prop object serves both org fields, so both resolve against bos_org.
        page.getDataModel().declareField("org", org);
        page.getDataModel().declareField("user", new UserProp());
        page.addPlugin(new WorkflowRolePlugin());
        page.open();
        // The add item on the entry toolbar opens the user list as a child of the page; get(0)
        // below relies on it being the first child.
        host.run(page, new BufferedReader(new StringReader("set number RT01\nset name Plant checkers\nset orgunit 6600\nitem advcontoolbarap item_add\n")));
        ListView users = (ListView) page.getChildren().get(0);
        users.getSelectedRows().add(new ListSelectedRow(6601L));
        users.getSelectedRows().add(new ListSelectedRow(6602L));
        // Returning the selected rows hands both users to the page, which fills roleentry; the
        // list is closed afterwards as a user would close it.
        users.returnDataToParent(users.getSelectedRows());
        users.close();
        host.run(page, new BufferedReader(new StringReader("op save\n")));

        Object roleId = page.getModel().getValue("id");
        // Each entry reads as "user org", in the order the users were picked; 6600 comes from the
        // users' positions, because the script only set the role's orgunit.
        assertEquals(List.of("6601 6600", "6602 6600"), BusinessDataServiceHelper.loadSingle(roleId, "wf_role").getDynamicObjectCollection("roleentry")
            .stream().map(r -> r.getLong("user") + " " + r.getLong("org")).collect(Collectors.toList()));
        // The change log is keyed by the role's id, so at least one log row must exist for the new
        // role.
        assertTrue(QueryServiceHelper.exists("wf_basechangelogs", new QFilter[] {new QFilter("baseformid", "=", roleId)}));
        // Membership is checked by role number, not id, for user 6602.
        assertTrue(ServiceFactory.getService(WorkflowService.class).getManagementService().isUserBelongToRole(6602L, "RT01"));

        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("wf_role");
        // The role list is built directly with a ListShowParameter here instead of through
        // host.openForm, bound to wf_role the same way.
        ListView roles = new ListView(list, new FormView(new FormShowParameter(), null));
        roles.addPlugin(new WorkflowRoleListPlugin());
        roles.open();
        host.run(roles, new BufferedReader(new StringReader("selectpk " + roleId + "\nop delete\n")));
        // The role is checked by number, so its deletion from the store is confirmed; the next
        // line then checks that membership went with it.
        assertFalse(QueryServiceHelper.exists("wf_role", new QFilter[] {new QFilter("number", "=", "RT01")}));
        assertFalse(ServiceFactory.getService(WorkflowService.class).getManagementService().isUserBelongToRole(6602L, "RT01"));
    }

    /**
     * A role used as a node's participant (and one of its circulation) of a deployed process is recorded for it by the
     * reference task, and the role list refuses to delete it, naming the process.
     */
    @Test
    void aRoleANodeOfADeployedProcessUsesIsRefusedItsDeleteNamingTheProcess() throws Exception {
        signInAsAdmin();
        startEngine("1");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_role", 8731L, "number", "RT8731", "name", new LocaleString("Node checkers")),
            row("wf_role", 8732L, "number", "RT8732", "name", new LocaleString("Node readers"))});
        // %d receives a role id; each role participant also names "org" as its business org field.
        String role = "{\"type\":\"role\",\"roleid\":%d,\"businessorgfield\":\"org\"}";
        // The single AuditTask uses role 8731 as its participant and role 8732 as a circulation
        // participant, so both kinds of use are exercised.
        EngineRunSupport.deploy("k9roleref", "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"k9roleref\"},"
            + "\"childShapes\":[{\"resourceId\":\"audit\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"audit\",\"participant\":{\"participant\":["
            + String.format(role, 8731L) + "]},\"circulateModel\":{\"circulate\":{\"participant\":[" + String.format(role, 8732L) + "]}}}}]}");
        // The reference task runs after the deploy so that it finds the deployed process when it
        // records role uses.
        new BaseDataRefRecordInitTask().execute(RequestContext.get(), new HashMap<>());
        FormView roles = host.openForm(WorkflowRoleListPlugin.class.getName(), "billFormId=wf_role");
        // Both roles are selected in one delete, which produces one tip with a line for each role.
        host.run(roles, new BufferedReader(new StringReader("selectpk 8731 8732\nop delete\n")));
        // Each refused role gets its own newline-terminated line naming k9roleref, in the order of
        // selection.
        assertEquals(List.of("tip: Node checkers存在引用，删除失败。存在该引用的流程：k9roleref；\nNode readers存在引用，删除失败。存在该引用的流程：k9roleref；\n"),
            roles.getMessages());
        // Neither role was deleted.
        assertTrue(QueryServiceHelper.exists("wf_role", new QFilter[] {new QFilter("id", "in", List.of(8731L, 8732L))}));
    }

    /** The roles a scheme's condition names, saved with the scheme, are recorded for it and the role list refuses their delete, naming the process. */
    @Test
    void aRoleASchemesConditionNamesIsRefusedItsDeleteNamingTheProcess() throws Exception {
        signInAsAdmin();
        startEngine("1");
        SaveServiceHelper.save(new DynamicObject[] {row("wf_role", 3401L, "number", "RS3401", "name", new LocaleString("Scheme checkers")),
            row("wf_role", 3402L, "number", "RS3402", "name", new LocaleString("Scheme readers"))});
        // An empty process is enough, because the roles are named by a scheme condition, not by a
        // node.
        EngineRunSupport.deploy("l5scheme", "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"l5scheme\"},\"childShapes\":[]}");
        Long procDefId = EngineRunSupport.definition("l5scheme").getId();
        // Rule 3403 and resource 3404 back the new scheme 3405. The scheme is a non-default child
        // of the scheme the deploy created for the process, which is found by its definition id.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_conditionalrule", 3403L, "expression", "x"), row("wf_resource", 3404L),
            row("wf_processdynamicconfig", 3405L, "number", "l5scheme_roles", "processdefinitionid", procDefId, "jsonresourceid", 3404L,
                "parentschemeid", QueryServiceHelper.queryOne("wf_processdynamicconfig", "id", new QFilter[] {
                    new QFilter("processdefinitionid", "=", procDefId)}).getLong("id"), "conditionid", 3403L, "isdefault", false)});
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        // The condition's mc_wfRole entry lists both role ids as quoted strings inside an escaped
        // JSON value; saving it through the management service attaches the condition to scheme
        // 3405.
        service.getManagementService().updateDynamicConfigScheme((DynamicConfigSchemeEntity) service.getRepositoryService().findEntityById(3405L,
            "wf_processdynamicconfig"), null, null, "{\"expression\":\"${true}\",\"showtext\":{\"zh_CN\":\"roles\"},\"entryentity\":[{\"paramnumber\":"
            + "\"mc_wfRole\",\"operation\":\"BXWF\",\"value\":\"[{\\\"value\\\":\\\"3401\\\"},{\\\"value\\\":\\\"3402\\\"}]\"}]}", Collections.emptySet());
        // The reference task runs after the scheme update, so it sees the roles named by the saved
        // condition.
        new BaseDataRefRecordInitTask().execute(RequestContext.get(), new HashMap<>());
        FormView roles = host.openForm(WorkflowRoleListPlugin.class.getName(), "billFormId=wf_role");
        host.run(roles, new BufferedReader(new StringReader("selectpk 3401 3402\nop delete\n")));
        assertEquals(List.of("tip: Scheme checkers存在引用，删除失败。存在该引用的流程：l5scheme；\nScheme readers存在引用，删除失败。存在该引用的流程：l5scheme；\n"),
            roles.getMessages());
    }
}
