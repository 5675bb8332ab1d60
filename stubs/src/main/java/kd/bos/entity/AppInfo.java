/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

/** A business application: its id, number and cloud. */
public class AppInfo {
    private final String id;
    private final String number;
    private final String cloudId;

    public AppInfo(String id, String number, String cloudId) {
        this.id = id;
        this.number = number;
        this.cloudId = cloudId;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getCloudId() {
        return cloudId;
    }
}
