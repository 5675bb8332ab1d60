/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.ClientViewProxy;

/** A control of a form: its key and view; its state is kept by the view. Fires its click listeners. */
public class Control {
    protected String key;
    protected IFormView view;
    protected IClientViewProxy clientViewProxy;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
        this.clientViewProxy = view == null ? null : view.getService(IClientViewProxy.class);
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(boolean enable) {
        view.setEnable(enable, key);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the control. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject evt = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(evt);
        }
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /** The form shows its data: the control shows its part (plain controls keep nothing of it). */
    public void bindData(BindingContext bctx) {
    }

    /** The client sends the control's value: it becomes the control's state on the page. */
    public void postBack(Object value) {
        ((ClientViewProxy) view.getService(IClientViewProxy.class)).setViewState(key, value);
    }
}
