/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.bill;

import java.util.ArrayList;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    /** The bill's root container, holding the controls the page has made so far. */
    public Container getRootControl() {
        Container root = new Container();
        root.setKey(getFormShowParameter().getFormId());
        root.setView(this);
        root.getItems().addAll(new ArrayList<Control>(getControls()));
        return root;
    }
}
