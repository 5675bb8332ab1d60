/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
