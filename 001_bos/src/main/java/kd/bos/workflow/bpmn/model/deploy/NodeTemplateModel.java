/*
 * Exports node templates and their groups as one JSON deploy file; callers fill the lists through
 * the getters, which return the live lists, before calling toDeployFile.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.metadata.deploy.DeployFile;

public class NodeTemplateModel {

    private List<DynamicObject> templates = new ArrayList<>();

    public List<DynamicObject> getTemplates() {
        return templates;
    }

    private List<DynamicObject> templateGroups = new ArrayList<>();

    public List<DynamicObject> getTemplateGroups() {
        return templateGroups;
    }

    /**
     * The exported file: the templates and their groups as JSON, each row in its serialized form;
     * empty (null) rows are left out.
     */
    public DeployFile toDeployFile(String fileName) {
        JSONObject content = new JSONObject();
        // Both keys are always written, and an empty list gives an empty array, whereas the XML
        // files drop empty sections.
        content.put("templates", toJsonArray(templates));
        content.put("templateGroups", toJsonArray(templateGroups));
        return new DeployFile(fileName, content.toJSONString());
    }

    private static JSONArray toJsonArray(List<DynamicObject> rows) {
        JSONArray array = new JSONArray();
        for (DynamicObject row : rows) {
            if (row != null) {
                // The row is serialized to a string and parsed back, so it sits in the array as a
                // nested JSON value rather than as an escaped string.
                array.add(JSON.parse(DataEntitySerializer.serializerToString(row, null)));
            }
        }
        return array;
    }
}
