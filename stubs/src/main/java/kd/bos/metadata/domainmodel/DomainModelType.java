/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.domainmodel;

import java.util.List;

/** The element types a designer works with, in categories. */
public class DomainModelType {
    private final String id;
    private final List<Category> categories;

    public DomainModelType(String id, List<Category> categories) {
        this.id = id;
        this.categories = categories;
    }

    public String getId() {
        return id;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /** The element type of this id in any category. */
    public ElementType getElementType(String typeId) {
        for (Category category : categories) {
            for (ElementType type : category.getElementTypes()) {
                if (type.getId().equals(typeId)) {
                    return type;
                }
            }
        }
        return null;
    }
}
