/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** The main organisation of a bill. */
public class MainOrgProp extends OrgProp {
    private String orgFunc;

    /** The organisation function (such as "15") the main organisation has, or null. */
    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
