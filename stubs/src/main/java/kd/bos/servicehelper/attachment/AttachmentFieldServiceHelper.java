/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.attachment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Attachments uploaded on a page are temporary (bd_attachment rows with tempfile '1' and the
 * page's id) until the page saves them.
 */
public class AttachmentFieldServiceHelper {
    private AttachmentFieldServiceHelper() {
    }

    public static void saveTempAttachments(String pageId) {
        DynamicObject[] temps = ORM.create().load("bd_attachment",
                new QFilter[] {new QFilter("pageid", "=", pageId), new QFilter("tempfile", "=", "1")}, null, -1);
        for (DynamicObject attachment : temps) {
            attachment.set("tempfile", "0");
        }
        if (temps.length > 0) {
            ORM.create().save(temps);
        }
    }
}
