/*
 * Queries the form metadata entity for rows with the given entity id and model type, sorted by
 * number. Each row becomes a two-entry map with the number under "id" and the name; no match gives
 * an empty list.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The form pages of a model type (BillFormModel, MobileBillFormModel, ...) bound to an entity:
 * each page as its form number ("id") and name.
 */
public class GetBillPageByTypeCmd implements Command<List<Map<String, Object>>> {

    private static final String BOS_FORMMETA = "bos_formmeta";

    private final String entityId;
    private final String modelType;

    public GetBillPageByTypeCmd(String entityId, String modelType) {
        this.entityId = entityId;
        this.modelType = modelType;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        // Both filters must hold: a page bound to the entity but of another model type is left
        // out.
        QFilter[] filters = { new QFilter("entityid", "=", entityId), new QFilter("modeltype", "=", modelType) };
        List<Map<String, Object>> pages = new ArrayList<>();
        // Only number and name are read, and the rows come ordered by number.
        for (DynamicObject formMeta : QueryServiceHelper.query(BOS_FORMMETA, "number,name", filters, "number")) {
            Map<String, Object> page = new HashMap<>(2);
            // The number goes under "id", so callers identify a page by its form number, not by a
            // database id.
            page.put("id", formMeta.getString("number"));
            page.put("name", formMeta.getString("name"));
            pages.add(page);
        }
        return pages;
    }
}
