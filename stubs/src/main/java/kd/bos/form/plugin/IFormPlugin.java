/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/** The events the platform fires on a form plugin, in the order a form opens. */
public interface IFormPlugin {
    void setView(IFormView view);

    void initialize();

    void registerListener(EventObject e);

    void preOpenForm(PreOpenFormEventArgs e);

    void afterCreateNewData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void beforeClosed(BeforeClosedEvent e);

    void closedCallBack(ClosedCallBackEvent e);

    void confirmCallBack(MessageBoxClosedEvent e);

    void customEvent(CustomEventArgs e);

    void onGetControl(OnGetControlArgs e);

    void beforeDoOperation(BeforeDoOperationEventArgs e);

    void afterDoOperation(AfterDoOperationEventArgs e);

    String getPluginName();
}
