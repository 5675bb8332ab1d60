/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }
}
