/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dc.api.model;

/** A data center account: its id and name. */
public class Account {
    private final String accountId;
    private final String accountName;

    public Account(String accountId, String accountName) {
        this.accountId = accountId;
        this.accountName = accountName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }
}
