/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.form.ControlAp;

/** The design of a attachmentpanel control. */
public class AttachmentPanelAp extends ControlAp<AttachmentPanel> {
    @Override
    public AttachmentPanel buildRuntimeControl() {
        return keyed(new AttachmentPanel());
    }
}
