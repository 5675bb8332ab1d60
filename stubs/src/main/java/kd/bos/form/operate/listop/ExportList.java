/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.operate.listop;

import kd.bos.form.operate.FormOperate;

public class ExportList extends FormOperate {
}
