/*
 * Helpers for bill subject text. getFieldsMap lists an entity's fields with their captions, and
 * getTreeRoot puts them under one root node for picking. getSample replaces each "{key}" in a
 * subject with "[caption]". It takes captions from the fields map, passed in as JSON, and falls
 * back to the tree.
 */
package kd.bos.workflow.design.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * Helpers of the bill subject setting: the fields a subject may name ("{field}") and the sample
 * text of a subject, where each named field shows as "[its caption]".
 */
public class BillSubjectUtil {

    /**
     * Matches "{", then one or more characters that are not braces, then "}", capturing the inner
     * key. "{}" and nested braces never match.
     */
    private static final Pattern FIELD = Pattern.compile("\\{([^{}]+)}");

    private BillSubjectUtil() {
    }

    /**
     * The fields of the bill entity, by key, with their captions.
     */
    public static Map<String, Object> getFieldsMap(String entityId) {
        Map<String, Object> fields = new LinkedHashMap<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(entityId);
        // An unknown entity gives an empty map rather than null.
        if (entityType == null) {
            return fields;
        }
        // The LinkedHashMap keeps the entity's own field order.
        for (Map.Entry<String, IDataEntityProperty> entry : entityType.getAllFields().entrySet()) {
            fields.put(entry.getKey(), caption(entry.getValue(), entry.getKey()));
        }
        return fields;
    }

    /**
     * The field tree of the bill entity the subject fields are picked from: the bill with one node
     * per field.
     */
    public static TreeNode getTreeRoot(String entityId) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(entityId);
        // The root is captioned by the entity's display name, or by the entity id when the entity
        // is unknown or has no display name.
        String rootText = entityType == null || entityType.getDisplayName() == null ? entityId
            : entityType.getDisplayName().getLocaleValue();
        TreeNode root = new TreeNode(null, entityId, rootText);
        for (Map.Entry<String, Object> field : getFieldsMap(entityId).entrySet()) {
            // Each field becomes a child whose parent id is the entity id, captioned by the String
            // form of its map value.
            root.addChild(new TreeNode(entityId, field.getKey(), String.valueOf(field.getValue())));
        }
        return root;
    }

    /**
     * The subject with each "{field}" replaced by "[caption]" of the field (fieldMapJson is the
     * JSON of getFieldsMap); a field the map lacks is shown by the caption of its node in the tree,
     * else left as written. Null for no subject.
     */
    public static String getSample(String entityId, String subject, String fieldMapJson, TreeNode root,
        Map<String, String> sampleMap) {
        if (subject == null) {
            return null;
        }
        // With no JSON an empty map is used, so every key falls through to the tree.
        JSONObject fieldMap = fieldMapJson == null ? new JSONObject() : JSON.parseObject(fieldMapJson);
        Matcher matcher = FIELD.matcher(subject);
        StringBuffer sample = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            String caption = fieldMap.getString(key);
            if (caption == null && root != null) {
                // Looks the key up in the tree only when the map has no caption for it and a tree
                // was given.
                TreeNode node = root.getTreeNode(key, 10);
                caption = node == null ? null : node.getText();
            }
            // An unresolved key keeps its original "{key}" text. For example, "Order {billno} by
            // {creator}" with map {"billno":"Bill No."} and creator absent from the tree gives
            // "Order [Bill No.] by {creator}".
            String text = caption == null ? matcher.group() : "[" + caption + "]";
            // quoteReplacement makes "$" or "\" in a caption literal text rather than group
            // references.
            matcher.appendReplacement(sample, Matcher.quoteReplacement(text));
        }
        // Copies the text after the last match; with no matches the subject comes back unchanged.
        matcher.appendTail(sample);
        return sample.toString();
    }

    private static String caption(IDataEntityProperty property, String key) {
        LocaleString name = property.getDisplayName();
        // Falls back to the field key when there is no display name or it has no value for the
        // current locale.
        return name == null || name.getLocaleValue() == null ? key : name.getLocaleValue();
    }
}
