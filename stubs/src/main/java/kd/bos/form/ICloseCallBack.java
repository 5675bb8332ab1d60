/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

/** A control told when a form it opened (with its key in the close callback) closes. */
public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent e);
}
