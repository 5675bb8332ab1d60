/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A reference to an organisation (bos_org). */
public class OrgProp extends BasedataProp {
    public OrgProp() {
        setBaseEntityId("bos_org");
    }
}
