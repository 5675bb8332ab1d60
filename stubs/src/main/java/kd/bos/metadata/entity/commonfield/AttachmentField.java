/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.businessfield.MulBasedataField;

public class AttachmentField extends MulBasedataField {
}
