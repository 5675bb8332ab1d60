/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** A base data field: its pick list opens as a lookup list of the field's entity, after the listeners had their say. */
public class BasedataEdit extends FieldEdit {
    private List<QFilter> qFilters = new ArrayList<>();
    private final List<BeforeQuickAddNewListener> beforeQuickAddNewListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private String baseEntityId;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The user opens the pick list (row -1 on the head). */
    public void click(int row) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(baseEntityId == null ? key : baseEntityId, true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, parameter, row);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
        if (!evt.isCancel()) {
            List<QFilter> filters = new ArrayList<>(qFilters);
            filters.addAll(evt.getCustomQFilters());
            parameter.getListFilterParameter().getQFilters().addAll(filters);
            view.showForm(parameter);
        }
    }

    /** Filters the pick list always applies. */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }

    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
        beforeQuickAddNewListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }
}
