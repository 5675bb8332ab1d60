/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package de.odysseus.el.function.collection;

/** The functions an expression can apply to the rows of an entry. */
public enum CollectionFunctionType {
    sum, avg, max, min, first, count;

    public String getNumber() {
        return name();
    }
}
