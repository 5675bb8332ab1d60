/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** The main organisation of a bill. */
public class MainOrgProp extends OrgProp {
}
