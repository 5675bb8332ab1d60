/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.domainmodel;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/** A kind of element a designer offers: its id, caption, image package, properties and nature. */
public class ElementType {
    private final String id;
    private final LocaleString name;
    private final String packageName;
    private final boolean inside;
    private final boolean container;
    private final List<Property> properties;

    public ElementType(String id, LocaleString name, String packageName, boolean inside, boolean container,
            List<Property> properties) {
        this.id = id;
        this.name = name;
        this.packageName = packageName;
        this.inside = inside;
        this.container = container;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    /** Whether the element is used by the designer only, not offered to the user. */
    public boolean isInside() {
        return inside;
    }

    public boolean isContainer() {
        return container;
    }

    public List<Property> getProperties() {
        return properties;
    }
}
