package kd.bos.workflow.management.plugin.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.engine.WfConfigurationUtil;

class WorkflowDynamicConfigSchemePluginTest {
    private static final long PROCDEF = 4200000000001L;
    private static final long RESOURCE = 4200000000002L;
    private static final long RULE = 4200000000011L;
    private static final long PATCH = 4200000000012L;
    private static final long SUB = 4200000000013L;
    private static final String MODEL = "{\"resourceId\":\"proc1\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":"
            + "{\"process_id\":\"leave\",\"name\":\"Leave\",\"orgUnitId\":\"100000\",\"entrabill\":\"bill_a\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    private static DynamicObject row(String entity, long id) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        return row;
    }

    private FormView open() throws Exception {
        return host.openForm(WorkflowDynamicConfigSchemePlugin.class.getName(), "formId=wf_processconfig_scheme",
                "model_type=WorkflowModel", "procDefId=" + PROCDEF, "entryentity:kd.bos.form.cardentry.CardEntry",
                "condition:TextEdit", "title:Label", "subtitle:Label", "splitcontainerap:SplitContainer",
                "schemesplitcontainer:SplitContainer", "workflowdesigner:" + WorkflowDesigner.class.getName());
    }

    private void run(FormView view, String commands) throws Exception {
        host.run(view, new BufferedReader(new StringReader(commands)));
    }

    private static DynamicObject scheme(long id) {
        return QueryServiceHelper.queryOne("wf_processdynamicconfig", "id,description,isdefault",
                new QFilter[] {new QFilter("id", "=", id)});
    }

    @Test
    void defaultSchemeIsCreatedAndSchemesAreAddedSavedAndDeleted() throws Exception {
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        RequestContext.create().setUserId("1");
        DynamicObject procDef = row("wf_processdefinition", PROCDEF);
        procDef.set("key", "leave");
        procDef.set("version", "1");
        procDef.set("type", "AuditFlow");
        procDef.set("name", new LocaleString("Leave"));
        procDef.set("resourceid", RESOURCE);
        DynamicObject resource = row("wf_resource", RESOURCE);
        resource.set("data", MODEL);
        DynamicObject admin = row("bos_user", 1L);
        admin.set("isadmin", "1");
        SaveServiceHelper.save(new DynamicObject[] {procDef, resource, admin});

        open();
        DynamicObject created = QueryServiceHelper.queryOne("wf_processdynamicconfig", "id,number", new QFilter[] {
            new QFilter("processdefinitionid", "=", PROCDEF), new QFilter("isdefault", "=", Boolean.TRUE)});
        assertEquals("leave_1", created.getString("number"));
        long defaultId = created.getLong("id");

        FormView view = open();
        assertEquals(defaultId, view.getModel().getValue("schemeid", 0));
        Map<String, Object> init = new HashMap<>();
        init.put("procDefId", String.valueOf(PROCDEF));
        ((WorkflowDesigner) view.getControl("workflowdesigner")).loadData("wf_processconfig_scheme", init);
        assertNotNull(view.getPageCache().get("origModelJson"));
        run(view, "row entryentity 0\n");
        view.getModel().setValue("description", new LocaleString("main"));
        run(view, "click savebtn\n");
        assertEquals("main", scheme(defaultId).getString("description"));

        // What the add-scheme form stores before it answers with the new scheme.
        DynamicObject rule = row("wf_conditionalrule", RULE);
        rule.set("expression", "${amount > 100}");
        DynamicObject sub = row("wf_processdynamicconfig", SUB);
        sub.set("number", "leave_big");
        sub.set("name", new LocaleString("Big"));
        sub.set("processdefinitionid", PROCDEF);
        sub.set("parentschemeid", defaultId);
        sub.set("jsonresourceid", PATCH);
        sub.set("conditionid", RULE);
        sub.set("conditiontext", new LocaleString("amount > 100"));
        sub.set("isdefault", false);
        sub.set("state", "disable");
        SaveServiceHelper.save(new DynamicObject[] {rule, row("wf_resource", PATCH), sub});
        run(view, "click addschemebtn\nclose 0 {\"id\":" + SUB + ",\"name\":{\"zh_CN\":\"Big\"},\"description\":{}}\n"
                + "row entryentity 1\n");
        assertEquals("amount > 100", view.getModel().getValue("condition"));
        view.getModel().setValue("description", new LocaleString("over 100"));
        run(view, "click savebtn\n");
        assertEquals("over 100", scheme(SUB).getString("description"));
        assertFalse(scheme(SUB).getBoolean("isdefault"));

        run(view, "click deletebtn\nconfirm Yes\n");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(QueryServiceHelper.query("wf_processdynamicconfig", "id",
                new QFilter[] {new QFilter("processdefinitionid", "=", PROCDEF)}).size() == 1);
        assertFalse(QueryServiceHelper.exists("wf_conditionalrule", new QFilter[] {new QFilter("id", "=", RULE)}));
    }
}
