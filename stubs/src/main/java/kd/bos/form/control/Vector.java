/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import java.util.ArrayList;

import kd.bos.form.FormShowParameter;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;

/** An icon: clickable, and on hover it shows the tip form its listeners give. */
public class Vector extends TipsSupport {
    /** The user hovers: the tip form the listeners set opens. */
    public void showTips() {
        BeforeShowTipsEvent before = new BeforeShowTipsEvent(this, new FormShowParameter());
        for (TipsListener listener : new ArrayList<>(getTipsListeners())) {
            listener.beforeShowTips(before);
        }
        if (before.getFormshowParameter() != null && before.getFormshowParameter().getFormId() != null) {
            view.showForm(before.getFormshowParameter());
        }
        AfterShowTipsEvent after = new AfterShowTipsEvent(this);
        for (TipsListener listener : new ArrayList<>(getTipsListeners())) {
            listener.afterShowTips(after);
        }
    }
}
