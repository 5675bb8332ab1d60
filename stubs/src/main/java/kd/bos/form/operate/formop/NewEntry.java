/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
}
