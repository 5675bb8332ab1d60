/*
 * Loads a process definition and parses its stored model JSON once. It then builds one
 * BpmStartupItem for each process config row carrying that definition id. For each row it reads
 * the condition rule's display text, resolves the bill's display name from the model's start items
 * and, for event starts, the event name from the event start items.
 */
package kd.bos.workflow.engine.impl.bpm.cmd;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * The startup items of a business flow definition, one per process config row: the bill or event
 * that starts it, its operations, batch and condition (with the rule's text). Entity and event
 * names come from the stored model (properties.startItems, properties.evtStartItems), the place
 * UpdateBpmStartupConditionCmd writes them.
 */
public class FindBpmStartupItemsByProcDefIdCmd implements Command<List<BpmStartupItem>> {

    /**
     * The definition whose items are listed; it is also copied onto every item.
     */
    private Long procDefId;

    public FindBpmStartupItemsByProcDefIdCmd(Long procDefId) {
        this.procDefId = procDefId;
    }

    @Override
    public List<BpmStartupItem> execute(CommandContext commandContext) {
        ProcessDefinitionEntity procDef = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
        // The model JSON is read from the resource the definition points to, parsed once and
        // shared by every row below.
        ResourceEntity resource = commandContext.getResourceEntityManager().findById(procDef.getResourceId());
        JSONObject modelJSON = JSON.parseObject(resource.getData());
        // Either array may be null when the model lacks the path; entityName and the event loop
        // both accept null.
        JSONArray startItems = (JSONArray)BpmnModelUtil.getProperty(modelJSON, "properties.startItems");
        JSONArray evtStartItems = (JSONArray)BpmnModelUtil.getProperty(modelJSON, "properties.evtStartItems");

        List<BpmStartupItem> items = new ArrayList<>();
        for (ProcessConfigEntity config : commandContext.getProcessConfigEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("procdefid", "=", procDefId)})) {
            // Stays null when the row has no rule id, the rule is not found, or the rule has no
            // show text.
            String condShowText = null;
            if (config.getCondRuleId() != null) {
                ConditionalRuleEntity rule = commandContext.getConditionalRuleEntityManager().findById(config.getCondRuleId());
                condShowText = rule == null || rule.getShowtext() == null ? null : rule.getShowtext().getLocaleValue();
            }
            // Falls back to the entity number, so the name is null only when the row has no entity
            // number.
            String entityName = entityName(startItems, config.getEntityNumber());
            BpmStartupItem item = new BpmStartupItem(config.getId(), config.getCondRuleId(), entityName,
                    config.getEntityNumber(), condShowText, config.isAllowStart());
            item.setOperation(config.getOperation());
            item.setBatchNumber(config.getBatchNumber());
            item.setBatchNumName(config.getBatchNumName());
            item.setStartType(config.getStartType());
            item.setEventNumber(config.getEventNumber());
            // Only event starts get an event name. The first model entry whose eventNumber equals
            // the row's wins; with no match, or a null row event number, the name stays unset.
            if ("event".equals(config.getStartType()) && evtStartItems != null && !evtStartItems.isEmpty()) {
                for (int i = 0; i < evtStartItems.size(); i++) {
                    JSONObject evtStartItem = evtStartItems.getJSONObject(i);
                    if (config.getEventNumber() != null && config.getEventNumber().equals(evtStartItem.getString("eventNumber"))) {
                        item.setEventName(evtStartItem.getString("eventName"));
                        break;
                    }
                }
            }
            item.setProcDefId(procDefId);
            items.add(item);
        }
        // Items follow the query's row order; the list is empty when the definition has no config
        // rows.
        return items;
    }

    /** The name the model gives the bill of a start item; the entity number when it has none. */
    private String entityName(JSONArray startItems, String entityNumber) {
        // Example: entity number "abc" with start items [{entitynumber:"abc"}] finds no
        // entityname, so the loop goes on and "abc" is returned. The match on entitynumber is
        // case-sensitive.
        if (startItems != null && entityNumber != null) {
            for (int i = 0; i < startItems.size(); i++) {
                JSONObject startItem = startItems.getJSONObject(i);
                if (entityNumber.equals(startItem.getString("entitynumber")) && startItem.get("entityname") != null) {
                    return startItem.getString("entityname");
                }
            }
        }
        return entityNumber;
    }
}
