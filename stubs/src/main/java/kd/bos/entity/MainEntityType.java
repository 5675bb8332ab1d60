/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entity's type: its name and properties. */
public class MainEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }
}
