/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent evt);
}
