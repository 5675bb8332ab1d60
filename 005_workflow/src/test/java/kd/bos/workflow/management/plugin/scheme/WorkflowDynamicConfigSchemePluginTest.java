/*
 * Drives the dynamic-configuration scheme form of one process definition from end to end. Seeding
 * a definition with its model resource and opening the form creates the default scheme. A second
 * opening lists that scheme, and its edited description is saved. A sub-scheme, stored as the
 * add-scheme form would store it, comes back through that form's close answer, is edited and
 * saved, and is then deleted together with its condition rule. open builds a fresh page on each
 * call, and run feeds newline-separated harness commands to whichever page it is given.
 */
package kd.bos.workflow.management.plugin.scheme;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.WorkflowDesigner;

class WorkflowDynamicConfigSchemePluginTest {
    /**
     * Fixed ids keep the seeded rows, the scheme queries and the show parameter pointed at the
     * same definition, resource, rule, patch resource and sub-scheme.
     */
    private static final long PROCDEF = 4200000000001L;
    private static final long RESOURCE = 4200000000002L;
    private static final long RULE = 4200000000011L;
    private static final long PATCH = 4200000000012L;
    private static final long SUB = 4200000000013L;
    /**
     * The stored model is a minimal diagram, from start to end over one flow. Its process id
     * "leave" matches the definition key seeded in the test.
     */
    private static final String MODEL = "{\"resourceId\":\"proc1\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":"
            + "{\"process_id\":\"leave\",\"name\":\"Leave\",\"orgUnitId\":\"100000\",\"entrabill\":\"bill_a\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /**
     * Each call opens a new page. The strings after the plugin class are show parameters
     * ("key=value") and control declarations ("id:type") that the harness builds the page from.
     */
    private FormView open() throws Exception {
        return host.openForm(WorkflowDynamicConfigSchemePlugin.class.getName(), "formId=wf_processconfig_scheme",
                "model_type=WorkflowModel", "procDefId=" + PROCDEF, "entryentity:kd.bos.form.cardentry.CardEntry",
                "condition:TextEdit", "title:Label", "subtitle:Label", "splitcontainerap:SplitContainer",
                "schemesplitcontainer:SplitContainer", "workflowdesigner:" + WorkflowDesigner.class.getName());
    }

    private void run(FormView view, String commands) throws Exception {
        host.run(view, new BufferedReader(new StringReader(commands)));
    }

    /**
     * Reads one scheme row by id, so that its description and default flag can be checked after
     * each save.
     */
    private static DynamicObject scheme(long id) {
        return QueryServiceHelper.queryOne("wf_processdynamicconfig", "id,description,isdefault",
                new QFilter[] {new QFilter("id", "=", id)});
    }

    @Test
    void defaultSchemeIsCreatedAndSchemesAreAddedSavedAndDeleted() throws Exception {
        signInAsAdmin();
        SaveServiceHelper.save(new DynamicObject[] {row("wf_processdefinition", PROCDEF, "key", "leave", "version", "1", "type", "AuditFlow",
            "name", new LocaleString("Leave"), "resourceid", RESOURCE), row("wf_resource", RESOURCE, "data", MODEL)});

        // This first opening is what creates the default scheme; its view is discarded.
        open();
        DynamicObject created = QueryServiceHelper.queryOne("wf_processdynamicconfig", "id,number", new QFilter[] {
            new QFilter("processdefinitionid", "=", PROCDEF), new QFilter("isdefault", "=", Boolean.TRUE)});
        // The number is expected to join the definition's key "leave" and its version "1" as
        // leave_1.
        assertEquals("leave_1", created.getString("number"));
        long defaultId = created.getLong("id");

        // Opening again must reuse the stored default rather than add a second one, which the
        // count of one scheme at the end also confirms.
        FormView view = open();
        assertEquals(defaultId, view.getModel().getValue("schemeid", 0));
        Map<String, Object> init = new HashMap<>();
        init.put("procDefId", String.valueOf(PROCDEF));
        ((WorkflowDesigner) view.getControl("workflowdesigner")).loadData("wf_processconfig_scheme", init);
        assertNotNull(view.getPageCache().get("origModelJson"));
        // Row 0 is selected first, so that the description set next belongs to the default scheme.
        run(view, "row entryentity 0\n");
        view.getModel().setValue("description", new LocaleString("main"));
        run(view, "click savebtn\n");
        assertEquals("main", scheme(defaultId).getString("description"));

        // What the add-scheme form stores before it answers with the new scheme.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_conditionalrule", RULE, "expression", "${amount > 100}"), row("wf_resource", PATCH),
            row("wf_processdynamicconfig", SUB, "number", "leave_big", "name", new LocaleString("Big"), "processdefinitionid", PROCDEF,
                "parentschemeid", defaultId, "jsonresourceid", PATCH, "conditionid", RULE, "conditiontext", new LocaleString("amount > 100"),
                "isdefault", false, "state", "disable")});
        // The harness answers the add-scheme child (index 0) with the new scheme's id. Row 1, the
        // card that answer added, is then selected.
        run(view, "click addschemebtn\nclose 0 {\"id\":" + SUB + ",\"name\":{\"zh_CN\":\"Big\"},\"description\":{}}\n"
                + "row entryentity 1\n");
        // The condition field shows the selected sub-scheme's stored condition text, not its rule
        // expression.
        assertEquals("amount > 100", view.getModel().getValue("condition"));
        view.getModel().setValue("description", new LocaleString("over 100"));
        run(view, "click savebtn\n");
        assertEquals("over 100", scheme(SUB).getString("description"));
        // Saving a sub-scheme leaves it non-default.
        assertFalse(scheme(SUB).getBoolean("isdefault"));

        // Delete asks for confirmation, and the Yes answer carries it out on the selected
        // sub-scheme.
        run(view, "click deletebtn\nconfirm Yes\n");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(QueryServiceHelper.query("wf_processdynamicconfig", "id",
                new QFilter[] {new QFilter("processdefinitionid", "=", PROCDEF)}).size() == 1);
        // The sub-scheme's condition rule is removed with it, while the default scheme remains as
        // the one stored scheme.
        assertFalse(QueryServiceHelper.exists("wf_conditionalrule", new QFilter[] {new QFilter("id", "=", RULE)}));
    }
}
