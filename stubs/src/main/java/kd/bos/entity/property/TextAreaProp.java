/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A long text. */
public class TextAreaProp extends TextProp {
}
