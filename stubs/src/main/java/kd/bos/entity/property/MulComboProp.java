/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A field with several choices of a list, kept comma-separated. */
public class MulComboProp extends ComboProp {
}
