/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity;

/** The designed head of a bill or base data. */
public class BillEntity extends Entity<Object> {
}
