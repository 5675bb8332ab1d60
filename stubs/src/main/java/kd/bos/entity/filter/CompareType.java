/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.filter;

/** A way to compare a field that a filter column offers: its id (a QFilter operator) and name. */
public class CompareType {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
