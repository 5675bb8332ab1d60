/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

/** Base data: a main entity with a number and a name field. */
public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
