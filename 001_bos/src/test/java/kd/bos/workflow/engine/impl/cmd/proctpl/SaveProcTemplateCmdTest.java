/*
 * Saves process templates through the repository service and reads back the model resource each
 * save stores. template builds an unsaved wf_proctemplate bound to the wf_testbill entity and org
 * 100000. model follows the stored template's resourceid to that resource's JSON data. One test
 * saves, renames and saves again, then checks the model's properties and that a template saved
 * with a parent gets a model of the same shape; the other reads the resource's content for the
 * request's language and checks that it names the new template's id.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.RepositoryService;

/** Process templates are saved with a model, updated into it and copied from another template. */
class SaveProcTemplateCmdTest {

    private static DynamicObject template(String number, String name) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", "wf_testbill");
        entity.set("number", "wf_testbill");
        entity.set("name", "Travel claim");
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("wf_proctemplate");
        template.set("number", number);
        template.set("name", new LocaleString(name));
        template.set("identification", number);
        template.set("entity", entity);
        // The model's orgUnitId is later expected to read this org as the string 100000.
        template.set("org", 100000L);
        return template;
    }

    private static JSONObject model(RepositoryService repository, Long templateId) {
        // The template row records its model resource's id, so the row is loaded from the database
        // to find it.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(templateId, "wf_proctemplate");
        return JSON.parseObject(repository.getResourceById(stored.getLong("resourceid")).getData());
    }

    @Test
    void aTemplateIsUpdatedAndCopiedWithItsModel() {
        RepositoryService repository = startEngine("1").getRepositoryService();
        Long id = repository.saveProcTemplate(template("tpl_leave", "Leave"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "wf_proctemplate");
        stored.set("name", new LocaleString("Leave v2"));
        // Saving the loaded template, which already has an id, updates it, and the model's name
        // must follow the new name.
        repository.saveProcTemplate(stored);
        JSONObject properties = model(repository, id).getJSONObject("properties");
        assertEquals("Leave v2", properties.getString("name"));
        // the settings carry the names the program reads them by, once
        assertEquals("100000", properties.getString("orgUnitId"));
        assertEquals("node_1", properties.getString("itemId"));
        // Counts keys case-insensitively, so a businessId stored under two spellings fails the
        // assertion.
        assertEquals(1, properties.keySet().stream().filter("businessId"::equalsIgnoreCase).count());

        DynamicObject copy = template("tpl_copy", "Copy");
        // parent names the template whose model is copied; the copy keeps the parent's shapes but
        // takes its own number as process_id and its own name.
        copy.set("parent", id);
        JSONObject copied = model(repository, repository.saveProcTemplate(copy));
        assertEquals("tpl_copy", copied.getJSONObject("properties").getString("process_id"));
        assertEquals("Copy", copied.getJSONObject("properties").getString("name"));
        assertEquals(model(repository, id).getJSONArray("childShapes").size(), copied.getJSONArray("childShapes").size());
    }

    /** A new template's multi-language words name the template they belong to. */
    @Test
    void aNewTemplatesWordsCarryItsId() {
        RepositoryService repository = startEngine("1").getRepositoryService();
        Long id = repository.saveProcTemplate(template("tpl_words", "Words"));
        Long resourceId = BusinessDataServiceHelper.loadSingle(id, "wf_proctemplate").getLong("resourceid");
        // The resource's content holds the multi-language words by language, and the current
        // request's language selects the entry parsed below.
        String words = repository.getResourceById(resourceId).getContent().getItem(RequestContext.get().getLang().toString());
        assertEquals(id, JSON.parseObject(words).getLong("processId"));
    }
}
