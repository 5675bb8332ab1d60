/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** Attachments of a field (rows of bd_attachment). */
public class AttachmentProp extends MulBasedataProp {
}
