/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A reference whose base entity is chosen by another field. */
public class ItemClassProp extends BasedataProp {
}
