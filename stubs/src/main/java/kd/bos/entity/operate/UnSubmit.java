/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Takes a submitted bill back. */
public class UnSubmit extends FormOperate {
}
