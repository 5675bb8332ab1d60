/*
 * Holds the limits and the running counters for a traversal of the bill relation graph. The
 * constructor sets the depth limit (default 10) and the per-level node limit (default 300) from
 * the configuration center. During the traversal, callers record node counts per level and the
 * level of each bill key. clearLevelMap resets those counters so the object can be reused, while
 * the limits, entityMap and tip are kept.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * 单据关系图查询参数：最大层次、每层节点上限及各层计数
 */
public class BOTPRelationParamData {

    private String tip;

    private int maxLevel = 10;

    private int levelMaxCount = 300;

    private Map<String, String> entityMap = new HashMap<>();

    private Map<Integer, Integer> levelCountMap = new HashMap<>(16);

    private Map<String, Integer> billLevelMap = new HashMap<>(32);

    /**
     * Only a positive configured value replaces a default, so "0", "-3" or a missing key keeps 10
     * and 300.
     */
    public BOTPRelationParamData() {
        int times = getConfigurationCount("workflow.relationGraph.maxLevel");
        if (times > 0) {
            this.maxLevel = times;
        }
        times = getConfigurationCount("workflow.relationGraph.levelMaxCount");
        if (times > 0) {
            this.levelMaxCount = times;
        }
    }

    public Map<String, String> getEntityMap() {
        return entityMap;
    }

    /**
     * 该层次的节点个数加一
     */
    public void increaseLevelCount(int level) {
        // The first call for a level stores 1, and each later call adds one, so three calls for
        // level 2 leave 3.
        Integer count = levelCountMap.get(level);
        if (count == null) {
            levelCountMap.put(level, 1);
        } else {
            levelCountMap.put(level, ++count);
        }
    }

    /**
     * 获取当前层次的节点个数
     */
    public int getLevelCount(int level) {
        Integer count = levelCountMap.get(level);
        return count == null ? 0 : count.intValue();
    }

    public void setBillLevel(String billFullKey, int level) {
        billLevelMap.put(billFullKey, level);
    }

    /**
     * A bill that was never given a level counts as level 1, the root level.
     */
    public int getBillLevel(String billFullKey) {
        Integer level = billLevelMap.get(billFullKey);
        return level == null ? 1 : level.intValue();
    }

    /**
     * This clears only the traversal state; entityMap, tip and both limits survive.
     */
    public void clearLevelMap() {
        levelCountMap.clear();
        billLevelMap.clear();
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getLevelMaxCount() {
        return levelMaxCount;
    }

    private int getConfigurationCount(String key) {
        String level = (String)WfConfigurationUtil.getConfigCenterVal(key);
        // The pattern allows one to eight digits only, so at most 99999999 reaches parseInt, which
        // fits an int and cannot overflow. Signs, spaces and null all give -1.
        if (level == null || !level.matches("^\\d{1,8}$")) {
            return -1;
        }
        return Integer.parseInt(level);
    }

}
