/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity.businessfield;

public class CreaterField extends UserField {
}
