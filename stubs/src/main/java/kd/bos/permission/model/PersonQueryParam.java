/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.permission.model;

import java.util.ArrayList;
import java.util.List;

/** A person query: the reference organisation and user, what to find, and the error it met. */
public class PersonQueryParam {
    private long orgId;
    private long userId;
    private PersonQueryType queryType;
    private boolean querySuperior;
    private String errorMsg;
    private final List<Long> breakUserIds = new ArrayList<>();

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public PersonQueryType getQueryType() {
        return queryType;
    }

    public void setQueryType(PersonQueryType queryType) {
        this.queryType = queryType;
    }

    /** Whether a manager query goes on to superior organisations when one has no manager. */
    public boolean isQuerySuperior() {
        return querySuperior;
    }

    public void setQuerySuperior(boolean querySuperior) {
        this.querySuperior = querySuperior;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /** Users left out of the result. */
    public List<Long> getBreakUserIds() {
        return breakUserIds;
    }
}
