/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Changes a status of the data (enable, disable, ...; getType() tells which). */
public class StatusConvert extends FormOperate {
}
