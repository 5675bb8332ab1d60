/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate;

/** The keys of an entity's operations of the usual types. */
public class Operations {
    private final String save;
    private final String submit;
    private final String audit;

    public Operations(String save, String submit, String audit) {
        this.save = save;
        this.submit = submit;
        this.audit = audit;
    }

    public String getSave() {
        return save;
    }

    public String getSubmit() {
        return submit;
    }

    public String getAudit() {
        return audit;
    }
}
