/*
 * Drives the process-template pages through a host that runs newline-separated text commands
 * against form views. The pages are the template list with its tree and list plugins, the template
 * edit page the list opens, and the designer form opened on a saved template's key. The first test
 * saves templates through the page, designs one, renames it, and reads the stored model resource
 * back through the repository. The second test runs the list's delete with each confirmation
 * answer. Each test signs in and starts the engine first, then seeds rows under fixed ids in the
 * 68xx range so that its queries can filter down to exactly those rows.
 */
package kd.bos.workflow.design.proctpl.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.host.HostExample;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.engine.RepositoryService;

class ProcTemplatePagesTest {
    /**
     * The host writes its output to an in-memory stream that is never read, so command echoes stay
     * out of the test output.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /** The template list with its category tree, as the platform opens it. */
    private static ListView templateList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("wf_proctemplate");
        ListView list = new ListView(parameter, new FormView(new FormShowParameter(), null));
        ListColumn number = new ListColumn();
        number.setKey("number");
        list.getColumns().add(number);
        // Both plugins are added before open() so that they take part in opening the list; the
        // number column is the only column declared on it.
        list.addPlugin(new WorkflowProcTemplateTreeListPlugin());
        list.addPlugin(new WorkflowProcTemplateListPlugin());
        list.open();
        return list;
    }

    /** The template page the list opens (to add new, or on a template's key), the commands run on it; its key. */
    private Object saveOnPage(ListView list, Object key, String commands) throws Exception {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("wf_proctemplate");
        // A null key opens a blank page to add a template, and any other key opens that template
        // for editing; the same page plugin serves both cases.
        parameter.setStatus(key == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.setPkId(key);
        FormView page = new FormView(parameter, list);
        page.declareControl("org", OrgEdit.class);
        page.declareControl("category", BasedataEdit.class);
        // Declaring org and name gives the "set org" and "set name" commands a field to write
        // into.
        page.getDataModel().declareField("org", new OrgProp());
        page.getDataModel().declareField("name", new MuliLangTextProp());
        page.addPlugin(new WorkflowProcTemplatePlugin());
        page.open();
        // Every command, including the last caller-supplied one, must end in a newline because "op
        // save" is appended directly, so every call ends in a save.
        host.run(page, new BufferedReader(new StringReader(commands + "op save\n")));
        // the page opened the designer on the saved key
        Object id = page.getModel().getValue("id");
        assertEquals(String.valueOf(id), page.getChildren().get(page.getChildren().size() - 1).getFormShowParameter().getCustomParam("templateId"));
        return id;
    }

    /** The template designer opened on the key, its model loaded. */
    private WorkflowDesigner designer(Object templateId) throws Exception {
        // Control declarations are given as "key:class", so the designer control is a real
        // WorkflowDesigner that can be fetched by its key afterwards.
        FormView designer = host.openForm(WorkflowProcTemplateDesignerPlugin.class.getName(), "formId=wf_proctemplatedesigner",
                "model_type=WorkflowModel", "templateId=\"" + templateId + "\"", "workflowdesigner:" + WorkflowDesigner.class.getName());
        WorkflowDesigner control = designer.getControl("workflowdesigner");
        Map<String, Object> params = new HashMap<>();
        params.put("templateId", String.valueOf(templateId));
        // The same templateId is passed again to loadData, and this call is what fills the graph
        // model that the tests read.
        control.loadData("wf_proctemplatedesigner", params);
        return control;
    }

    private static String storedModel(RepositoryService repository, Object templateId) {
        // Goes from the template row's resourceid to the repository resource and returns its data,
        // which is the model JSON the designer saved.
        return repository.getResourceById(BusinessDataServiceHelper.loadSingle(templateId, "wf_proctemplate").getLong("resourceid")).getData();
    }

    /**
     * Two templates saved on their page (the second in the category the list's tree has focused) each open in the
     * designer with their model; the designer stores a changed model, which the template keeps when renamed on its page.
     */
    @Test
    void templatesSavedOnTheirPageAreDesignedAndKeepTheirModelWhenRenamed() throws Exception {
        signInAsAdmin();
        RepositoryService repository = startEngine("1").getRepositoryService();
        // The org 6801 and the category 6802 are the ids that the later commands and assertions
        // refer to.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_org", 6801L, "number", "TPLORG", "name", new LocaleString("Templates org")),
            row("wf_proctemplatecategory", 6802L, "number", "TPLCAT", "name", new LocaleString("Finance"))});
        ListView list = templateList();
        Object leave = saveOnPage(list, null, "set number TPL01\nset name Leave\nset entity wf_testbill\nset org 6801\n");
        // Focusing category 6802 in the list's tree comes after Leave is saved and before Claim is
        // saved, so only Claim is expected to get that category.
        host.run(list, new BufferedReader(new StringReader("node treeviewap 6802\n")));
        Object claim = saveOnPage(list, null, "set number TPL02\nset name Claim\nset entity wf_testbill\nset org 6801\n");
        assertEquals(6802L, BusinessDataServiceHelper.loadSingle(claim, "wf_proctemplate").getLong("category"));
        // The designer loaded for Claim has a model whose properties.name equals the name typed on
        // the page.
        assertEquals("Claim", JSON.parseObject(designer(claim).getGraphModel().getBpmnModelJson()).getJSONObject("properties").get("name"));

        WorkflowDesigner design = designer(leave);
        // Adds a user task cell with resourceId u9; a mutable copy of Map.of is passed because
        // Map.of returns an immutable map.
        design.cellsInserted("wf_proctemplatedesigner", new HashMap<>(Map.of("cell",
                "{\"resourceId\":\"u9\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"Check\"}}")));
        // Posts the current graph JSON back, which now includes u9, before the save is clicked on
        // the designer's own view.
        design.postBack(new HashMap<>(Map.of("graph_json", design.getGraphModel().getBpmnModelJson())));
        host.run((FormView) design.getView(), new BufferedReader(new StringReader("click save\n")));
        assertTrue(storedModel(repository, leave).contains("\"u9\""));

        // Re-opening Leave by its key and changing only its name must update the model's name and
        // still keep the u9 task the designer stored.
        saveOnPage(list, leave, "set name Leave v2\n");
        JSONObject model = JSON.parseObject(storedModel(repository, leave));
        assertEquals("Leave v2", model.getJSONObject("properties").get("name"));
        assertTrue(model.toJSONString().contains("\"u9\""));
    }

    /** The list's delete, answered No, keeps the rows; with a published template selected it is refused; Yes deletes and logs each, and the list shows the one left. */
    @Test
    void theTemplateListDeletesUnpublishedTemplatesOnlyOnYes() throws Exception {
        signInAsAdmin();
        startEngine("1");
        // Template 6813 alone is marked published; 6811 and 6812 are the unpublished ones that can
        // be deleted.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_proctemplate", 6811L, "number", "TPL11", "name", new LocaleString("Trip")),
            row("wf_proctemplate", 6812L, "number", "TPL12", "name", new LocaleString("Loan")),
            row("wf_proctemplate", 6813L, "number", "TPL13", "name", new LocaleString("Fee"), "publish", "1")});
        ListView list = templateList();
        // The first delete is answered No; the second selects the published 6813, and no
        // confirmation follows because that delete is refused with a message naming TPL13.
        host.run(list, new BufferedReader(new StringReader("selectpk 6811 6812\nop delete\nconfirm No\nselectpk 6811 6813\nop delete\n")));
        assertTrue(list.getMessages().get(list.getMessages().size() - 1).contains("TPL13"));
        // Restricts every count to the three seeded ids, so rows left by other tests do not change
        // the numbers.
        QFilter[] ours = {new QFilter("id", "in", List.of(6811L, 6812L, 6813L))};
        assertEquals(3, QueryServiceHelper.query("wf_proctemplate", "id", ours).size());

        host.run(list, new BufferedReader(new StringReader("selectpk 6811 6812\nop delete\nconfirm Yes\n")));
        // Answering Yes removes 6811 and 6812, which leaves only 6813 of the three.
        assertEquals(1, QueryServiceHelper.query("wf_proctemplate", "id", ours).size());
        // The list's own row keys, cut down to the seeded ids, show that the list refreshed after
        // the delete.
        assertEquals(List.of(6813L), list.getRowKeys().stream().filter(List.of(6811L, 6812L, 6813L)::contains).collect(Collectors.toList()));
        // One log row per deleted template is expected: "%TPL1%" also matches TPL13, but TPL13 was
        // never deleted, so the count is 2.
        assertEquals(2, QueryServiceHelper.query("bos_log_app", "opdescription", new QFilter[] {new QFilter("bizobjid", "=", "wf_proctemplate"),
            new QFilter("opdescription", "like", "%TPL1%")}).size());
    }
}
