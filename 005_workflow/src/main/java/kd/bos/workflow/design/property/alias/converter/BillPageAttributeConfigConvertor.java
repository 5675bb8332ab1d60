/*
 * Turns bill page attribute settings into a readable summary string for a designer property.
 * convert accepts a list whose items are Maps or BillPageAttributeConfigEntity objects: each item
 * is reduced to a map of fieldname, hide and modify, then appended as one "field:labels;" segment.
 * It also accepts a map grouped under "field", "btn" and "img", which is rendered as one localized
 * sentence per configured item. Any other value, including null, gives an empty string. Every
 * label is loaded through ResManager from the bos-wf-formplugin resource group.
 */
package kd.bos.workflow.design.property.alias.converter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.property.alias.AbstractPropertyConverter;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;

/**
 * 单据属性定制转换器
 */
public class BillPageAttributeConfigConvertor extends AbstractPropertyConverter {

    /**
     * These keys are used both in the reduced maps and in the incoming maps.
     */
    public static final String FIELDNAME = "fieldname";

    public static final String MODIFY = "modify";

    private static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";

    @Override
    public Object convert(Object value) {

        // Starts empty, so input that is neither a List nor a Map returns "".
        StringBuilder alias = new StringBuilder();
        Map<String, Object> map = null;
        if (value instanceof List) {
            /** 初始化相关变量 */
            Map<String, Object> targetMap = null;
            BillPageAttributeConfigEntity targetEntity = null;
            List<Object> list = (List<Object>)value;
            /** 将实体对象或者Map集合对象转换成所需数据 */
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof Map) {
                    map = getParamsByMap((Map<String, Object>)list.get(i), targetMap);
                } else if (list.get(i) instanceof BillPageAttributeConfigEntity) {
                    map = getParamsByEntity(list.get(i), targetEntity, targetMap);
                }
                // Each item adds one segment, and segments are separated only by their trailing
                // ';'.
                if (map != null) {
                    alias = getAliasByParams(alias, map);
                }
            }
        } else if (value instanceof Map) {
            // The grouped map is handled by getAliasOptimizeByParams, which builds and returns its
            // own builder.
            alias = getAliasOptimizeByParams((Map<String, Object>)value);
        }
        return alias.toString();
    }

    /**
     * 将实体对象转换成所需数据
     *
     * @param item
     * @param entity
     * @param map
     * @return
     */
    private Map<String, Object> getParamsByEntity(Object item, BillPageAttributeConfigEntity entity, Map<String, Object> map) {
        // Copies fieldname and the hide and modify flags from the entity into a new map.
        map = new HashMap<String, Object>();
        if (item instanceof BillPageAttributeConfigEntity) {
            entity = (BillPageAttributeConfigEntity)item;
            map.put(FIELDNAME, entity.getFieldname());
            map.put("hide", entity.isHide());
            map.put(MODIFY, entity.isModify());
        }
        return map;
    }

    /**
     * 将Map集合够成所需数据
     *
     * @param item
     * @param map
     * @return
     */
    private Map<String, Object> getParamsByMap(Map<String, Object> item, Map<String, Object> map) {
        map = new HashMap<String, Object>();
        map.put(FIELDNAME, item.get(FIELDNAME));
        // hide stays null when it is absent, so getAliasByParams can tell "not set" apart from
        // false. A value that is present is reduced to a Boolean by
        // DesignerModelUtil.getBooleanValue.
        Object hide = item.get("hide");
        if (null != hide) {
            if (DesignerModelUtil.getBooleanValue(item.get("hide"))) {
                map.put("hide", Boolean.TRUE);
            } else {
                map.put("hide", Boolean.FALSE);
            }
        } else {
            map.put("hide", null);
        }
        // modify is always stored as a Boolean, so the cast in getAliasByParams never sees null
        // from this path.
        if (DesignerModelUtil.getBooleanValue(item.get(MODIFY))) {
            map.put(MODIFY, Boolean.TRUE);
        } else {
            map.put(MODIFY, Boolean.FALSE);
        }
        return map;
    }

    /**
     * 将所需数据组合成别名
     *
     * @param alias
     * @param map
     * @return
     */
    private StringBuilder getAliasByParams(StringBuilder alias, Map<String, Object> map) {
        // Example: fieldname "amount" with hide true and modify true gives "amount:", the hidden
        // label, ",", the modifiable label and ";". With hide null and modify true it gives
        // "amount:", the modifiable label and ";".
        alias.append(map.get(FIELDNAME)).append(':');
        Object hide = map.get("hide");
        boolean haveHideName = true;
        if (null != hide) {
            if ((Boolean)hide) {
                alias.append(
                    ResManager.loadKDString("隐藏", "BillPageAttributeConfigConvertor_1", BOS_WF_FORMPLUGIN, new Object[0]));
            }
        } else {
            // A null hide flag also drops the comma before the modifiable label.
            haveHideName = false;
        }
        if ((Boolean)map.get(MODIFY)) {
            if (haveHideName) {
                alias.append(',');
            }
            alias.append(
                ResManager.loadKDString("可修改", "BillPageAttributeConfigConvertor_2", BOS_WF_FORMPLUGIN, new Object[0]));
        }
        // Every segment ends with ';' even when no label is added, for example "amount:;".
        alias.append(';');
        return alias;
    }

    /**
     * 优化版本
     *
     * @param value 所需集合
     * @return 别名
     */
    private StringBuilder getAliasOptimizeByParams(Map<String, Object> value) {
        StringBuilder alias = new StringBuilder();
        // Null or empty input gives an empty string.
        if (null == value || value.isEmpty()) {
            return alias;
        }
        Object entryValue = null;
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            if (null == entry) {
                continue;
            }
            entryValue = entry.getValue();
            // Entries whose value is not a map are ignored.
            if (!(entryValue instanceof Map)) {
                continue;
            }
            // Under "field", both "modify" and "hide" can each add a sentence, and each must be a
            // map holding fieldname. For example {"field": {"hide": {"fieldname": "amount"}}}
            // yields the field prefix, "amount" and the hidden suffix.
            if ("field".equals(entry.getKey())) {
                if (((Map<String, Object>)entryValue).get(MODIFY) instanceof Map) {
                    alias.append(ResManager
                        .loadKDString("字段（", "BillPageAttributeConfigConvertor_3", BOS_WF_FORMPLUGIN, new Object[0]))
                        .append(((Map<String, Object>)((Map<String, Object>)entryValue).get(MODIFY)).get(FIELDNAME))
                        .append(ResManager
                            .loadKDString("）可修改。", "BillPageAttributeConfigConvertor_4", BOS_WF_FORMPLUGIN, new Object[0]));
                }
                if (((Map<String, Object>)entryValue).get("hide") instanceof Map) {
                    alias.append(ResManager
                        .loadKDString("字段（", "BillPageAttributeConfigConvertor_3", BOS_WF_FORMPLUGIN, new Object[0]))
                        .append(((Map<String, Object>)((Map<String, Object>)entryValue).get("hide")).get(FIELDNAME))
                        .append(ResManager
                            .loadKDString("）隐藏。", "BillPageAttributeConfigConvertor_5", BOS_WF_FORMPLUGIN, new Object[0]));
                }
            } else if ("btn".equals(entry.getKey())) {
                // For buttons, "display" and "hide" each add their own sentence.
                if (((Map<String, Object>)entryValue).get("display") instanceof Map) {
                    alias.append(ResManager
                        .loadKDString("按钮（", "BillPageAttributeConfigConvertor_6", BOS_WF_FORMPLUGIN, new Object[0]))
                        .append(((Map<String, Object>)((Map<String, Object>)entryValue).get("display")).get(FIELDNAME))
                        .append(ResManager
                            .loadKDString("）显示。", "BillPageAttributeConfigConvertor_7", BOS_WF_FORMPLUGIN, new Object[0]));
                }
                if (((Map<String, Object>)entryValue).get("hide") instanceof Map) {
                    alias.append(ResManager
                        .loadKDString("按钮（", "BillPageAttributeConfigConvertor_6", BOS_WF_FORMPLUGIN, new Object[0]))
                        .append(((Map<String, Object>)((Map<String, Object>)entryValue).get("hide")).get(FIELDNAME))
                        .append(ResManager
                            .loadKDString("）隐藏。", "BillPageAttributeConfigConvertor_5", BOS_WF_FORMPLUGIN, new Object[0]));
                }
            } else if ("img".equals(entry.getKey())) {
                // For images, only "display" is rendered.
                if (((Map<String, Object>)entryValue).get("display") instanceof Map) {
                    alias.append(ResManager
                        .loadKDString("图片及标签（", "BillPageAttributeConfigConvertor_8", BOS_WF_FORMPLUGIN, new Object[0]))
                        .append(((Map<String, Object>)((Map<String, Object>)entryValue).get("display")).get(FIELDNAME))
                        .append(ResManager
                            .loadKDString("）显示。", "BillPageAttributeConfigConvertor_7", BOS_WF_FORMPLUGIN, new Object[0]));
                }
            }
        }
        // Sentences appear in the iteration order of the input map, with no separator beyond each
        // sentence's own ending.
        return alias;
    }
}
