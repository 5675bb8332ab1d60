/*
 * Collects card configs per entity number in a LinkedHashMap, so entities keep the order they were
 * first added in and each entity's list keeps the order of its adds.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A card template of the bill relation graph: per bill, the fields its cards show, in order. */
public class BillCardTpl {

    private final String type;

    private final Map<String, List<BillCardConfig>> configs = new LinkedHashMap<>();

    public BillCardTpl(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void addBillCardTplConfig(String entityNumber, String field, String aggregateFunction, String showContent) {
        // computeIfAbsent creates the list on the first config for an entity; duplicates are not
        // merged, so two adds of the same field for entity A give a list of size two.
        configs.computeIfAbsent(entityNumber, k -> new ArrayList<>())
                .add(new BillCardConfig(field, aggregateFunction, showContent));
    }

    public List<BillCardConfig> getBillCardConfigs(String entityNumber) {
        // Returns the stored list itself, or null for an entity with no configs; adding to the
        // returned list changes the template.
        return configs.get(entityNumber);
    }

    /** What the cards of the bill show, in the order the configs were added; null if none. */
    public List<String> getShowContents(String entityNumber) {
        List<BillCardConfig> list = configs.get(entityNumber);
        if (list == null) {
            return null;
        }
        // Presized to the config count; the result is a new list, so changing it leaves the
        // template untouched.
        List<String> contents = new ArrayList<>(list.size());
        for (BillCardConfig config : list) {
            contents.add(config.getShowContent());
        }
        return contents;
    }
}
