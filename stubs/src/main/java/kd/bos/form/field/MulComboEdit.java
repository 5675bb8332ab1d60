/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field;

/** A field holding several choices of a list. */
public class MulComboEdit extends ComboEdit {
}
