/*
 * Loads every process category that has an application id and fetches those applications' names
 * from bos_devportal_bizapp in one query. Each category whose name differs from its application's
 * name is renamed, and only the changed categories are saved, in a single call.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Gives each process category of an application the application's current name, so a renamed
 * application shows under its new name in the category tree. True once every category is in step.
 */
public class ProcessCagetoryNameUpdateCmd implements Command<Boolean> {

    @Override
    public Boolean execute(CommandContext commandContext) {
        DynamicObject[] categories = BusinessDataServiceHelper.load(EntityNumberConstant.PROCESSCATEGORY,
                "id,name,applicationid", new QFilter[] {new QFilter("applicationid", "!=", "")});
        // The query already filters out empty ids, but each one is checked again here. Duplicate
        // ids are kept, which only repeats values in the in-list.
        List<String> appIds = new ArrayList<>(categories.length);
        for (DynamicObject category : categories) {
            String appId = category.getString("applicationid");
            if (WfUtils.isNotEmpty(appId)) {
                appIds.add(appId);
            }
        }
        // With no application ids there is nothing to compare, so the name query is never run.
        if (appIds.isEmpty()) {
            return Boolean.TRUE;
        }
        Map<String, String> appNames = new HashMap<>(appIds.size());
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id,name",
                new QFilter[] {new QFilter("id", "in", appIds)})) {
            appNames.put(app.getString("id"), app.getString("name"));
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject category : categories) {
            String appName = appNames.get(category.getString("applicationid"));
            // A category whose application is missing, or whose application has an empty name,
            // keeps its current name instead of being blanked.
            if (WfUtils.isNotEmpty(appName) && !appName.equals(category.getString("name"))) {
                category.set("name", appName);
                changed.add(category);
            }
        }
        // Saving is skipped when no name differs, so a run where everything is already in step
        // writes nothing.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed);
        }
        return Boolean.TRUE;
    }
}
