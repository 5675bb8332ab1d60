/*
 * Adds one listener per user field so that the field's F7 picker opens with an extra custom
 * parameter. It works on the controls of the given view, so it must run once those controls can be
 * fetched from the view.
 */
package kd.bos.workflow.monitor.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;

/**
 * Helpers of the user fields of the workflow pages.
 */
public class WorkflowUserUtil {

    private WorkflowUserUtil() {
    }

    /**
     * Lets the user pickers of the given fields offer every kind of user (external users too).
     * Fields the form lacks are skipped.
     */
    public static void showUsersAddCustomParam(IFormView view, String... userFieldKeys) {
        for (String key : userFieldKeys) {
            BasedataEdit userF7 = view.getControl(key);
            if (userF7 == null) {
                continue;
            }
            // The listener sets the parameter before every F7 selection, not just once; calling
            // this method twice on the same field adds a second listener.
            userF7.addBeforeF7SelectListener(
                evt -> evt.getFormShowParameter().setCustomParam("externalUserType", "all"));
        }
    }
}
