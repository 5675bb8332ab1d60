/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.domainmodel;

import java.util.List;

/** A group of element types in a designer's palette. */
public class Category {
    private final String id;
    private final String name;
    private final String baseType;
    private final boolean visible;
    private final List<ElementType> elementTypes;

    public Category(String id, String name, String baseType, boolean visible, List<ElementType> elementTypes) {
        this.id = id;
        this.name = name;
        this.baseType = baseType;
        this.visible = visible;
        this.elementTypes = elementTypes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBaseType() {
        return baseType;
    }

    public boolean isVisible() {
        return visible;
    }

    public List<ElementType> getElementTypes() {
        return elementTypes;
    }
}
