/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<Integer> {
}
