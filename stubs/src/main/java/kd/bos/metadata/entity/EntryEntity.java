/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity;

/** A designed entry: the rows of a bill, with their fields as items. */
public class EntryEntity extends Entity<Object> {
}
