/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DecimalProp;

/** The client metadata of a form, made from the fields of its entity type. */
public class MetadataServiceImpl implements MetadataService {
    @Override
    public String loadClientFormMeta(String formId) {
        List<Object> items = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(formId).getProperties()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", p.getName());
            item.put("type", p.getClass().getSimpleName());
            item.put("name", p.getDisplayName().toString());
            if (p instanceof DecimalProp) {
                item.put("scale", ((DecimalProp) p).getScale());
            }
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", p.getName());
            node.put("item", item);
            items.add(node);
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", formId);
        meta.put("items", items);
        return JSON.toJSONString(meta);
    }
}
