/*
 * Imports an exported scheme file in three steps that must run in this order. Resources get fresh
 * ids and are saved, with each old id mapped to its new one. The first process definition gets a
 * fresh id, the next version for its key and a remapped resource id, and is saved. Every scheme
 * then gets a fresh id, the new definition id and a remapped JSON resource id, and is saved.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 导入流程方案：stores an exported scheme file as a new version of its process (the counterpart of
 * exporting a process with its schemes): the resources get new ids, the process definition becomes
 * the next version of the process with that key and points at its new resource, and the schemes
 * belong to the new definition. Returns "procDefId", the id of the new process definition.
 */
public class ImportSchemeCmd implements Command<Map<String, Object>> {

    private final ExportScheme exportScheme;
    private final ImportSchemeParameter parameter;

    public ImportSchemeCmd(ExportScheme exportScheme, ImportSchemeParameter parameter) {
        this.exportScheme = exportScheme;
        this.parameter = parameter;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // A null scheme file, or one with no process definitions, stops the import before anything
        // is saved; the message names the file.
        List<DynamicObject> processDefinitions = exportScheme == null ? null : exportScheme.getProcessDefinitions();
        if (processDefinitions == null || processDefinitions.isEmpty()) {
            throw new WFIllegalArgumentException(String.format(ResManager.loadKDString("方案文件 %s 中没有流程定义。",
                    "ImportSchemeCmd_1", "bos-wf-engine", new Object[0]), parameter.getFilename()));
        }
        // Maps each old resource id to its new one; it is filled before the definition and schemes
        // are saved, so their references can point at the new rows.
        Map<Long, Long> resourceIds = new HashMap<>();
        for (DynamicObject resource : exportScheme.getResources()) {
            // Every resource is saved as a new row; its old id is read before it is overwritten.
            long newId = DBServiceHelper.genGlobalLongId();
            resourceIds.put(resource.getLong("id"), newId);
            resource.set("id", newId);
            SaveServiceHelper.save(new DynamicObject[] {resource});
        }

        // Only the first process definition in the file is imported; any others are not.
        DynamicObject processDefinition = processDefinitions.get(0);
        String key = processDefinition.getString("key");
        long procDefId = DBServiceHelper.genGlobalLongId();
        processDefinition.set("id", procDefId);
        // With versions 1 and 3 stored for the key, the import gets version 4.
        processDefinition.set("version", nextVersion(key));
        Long resourceId = resourceIds.get(processDefinition.getLong("resourceid"));
        // A resource id that is not among the file's resources keeps its old value.
        if (resourceId != null) {
            processDefinition.set("resourceid", resourceId);
        }
        SaveServiceHelper.save(new DynamicObject[] {processDefinition});

        for (DynamicObject scheme : exportScheme.getSchemes()) {
            scheme.set("id", DBServiceHelper.genGlobalLongId());
            // Each scheme is tied to the new definition, whatever definition it belonged to in the
            // file.
            scheme.set("processdefinitionid", procDefId);
            Long jsonResourceId = resourceIds.get(scheme.getLong("jsonresourceid"));
            // As with the definition, a JSON resource id with no match stays as it was.
            if (jsonResourceId != null) {
                scheme.set("jsonresourceid", jsonResourceId);
            }
            SaveServiceHelper.save(new DynamicObject[] {scheme});
        }

        Map<String, Object> result = new HashMap<>(2);
        result.put("procDefId", procDefId);
        return result;
    }

    /** One above the highest version stored for the process key; 1 for a new process. */
    private static int nextVersion(String key) {
        // The highest stored version is taken, not the number of rows, so gaps between versions do
        // not matter.
        int version = 0;
        for (DynamicObject stored : QueryServiceHelper.query(EntityNumberConstant.PROCESSDEFINITION, "version",
                new QFilter[] {new QFilter("key", "=", key)})) {
            version = Math.max(version, stored.getInt("version"));
        }
        return version + 1;
    }
}
