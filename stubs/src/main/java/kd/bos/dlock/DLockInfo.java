/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dlock;

/** Who holds a lock and since when. */
public class DLockInfo {
    private final String key;
    private final String description;
    private final String owner;
    private final long lockTime;

    DLockInfo(String key, String description, String owner, long lockTime) {
        this.key = key;
        this.description = description;
        this.owner = owner;
        this.lockTime = lockTime;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    public long getLockTime() {
        return lockTime;
    }
}
