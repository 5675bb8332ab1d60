/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;

public class MobileFormView extends FormView {
    public MobileFormView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }
}
