/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.control;

/** The design of a column of an entry grid. */
public class EntryFieldAp extends FieldAp {
}
