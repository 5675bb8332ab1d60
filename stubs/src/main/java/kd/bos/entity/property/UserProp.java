/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A reference to a user (bos_user). */
public class UserProp extends BasedataProp {
    public UserProp() {
        setBaseEntityId("bos_user");
    }
}
