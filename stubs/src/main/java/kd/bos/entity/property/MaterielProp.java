/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A reference to a material. */
public class MaterielProp extends BasedataProp {
}
