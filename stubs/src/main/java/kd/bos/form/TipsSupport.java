/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;

/** A control that can show a small form as its tip; its tips listeners may change or set that form. */
public class TipsSupport extends Control {
    private final List<TipsListener> tipsListeners = new ArrayList<>();

    public void addTipsListener(TipsListener listener) {
        tipsListeners.add(listener);
    }

    protected List<TipsListener> getTipsListeners() {
        return tipsListeners;
    }

    /** Shows the form of this id as the control's tip, once the listeners had their say. */
    public void showFormByTips(String formId, String elementId, String triggerType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("elementId", elementId);
        parameter.setCustomParam("triggerType", triggerType);
        BeforeShowTipsEvent evt = new BeforeShowTipsEvent(this, parameter);
        for (TipsListener listener : new ArrayList<>(tipsListeners)) {
            listener.beforeShowTips(evt);
        }
        if (evt.getFormshowParameter() == null) {
            return;
        }
        evt.getFormshowParameter().getOpenStyle().setShowType(ShowType.ToolTips);
        evt.getFormshowParameter().getOpenStyle().setTargetKey(key);
        view.showForm(evt.getFormshowParameter());
    }
}
