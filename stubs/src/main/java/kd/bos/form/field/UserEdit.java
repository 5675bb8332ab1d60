/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.DataSelectEvent;

/** A user field: besides its pick list, it opens a user picker set up by its listeners. */
public class UserEdit extends BasedataEdit {
    private final List<Consumer<DataSelectEvent>> dataSelectListeners = new ArrayList<>();

    public void addDataSelectEventListener(Consumer<DataSelectEvent> listener) {
        dataSelectListeners.add(listener);
    }

    /** Opens the user picker, single or many as the listeners set, answering to their callback. */
    public void showDataSelect() {
        DataSelectEvent evt = new DataSelectEvent(this);
        for (Consumer<DataSelectEvent> listener : new ArrayList<>(dataSelectListeners)) {
            listener.accept(evt);
        }
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", true);
        parameter.setMultiSelect(evt.isMultiple());
        parameter.setSelectedRows(evt.getSelectedValues().toArray());
        parameter.setCloseCallBack(evt.getCloseCallBack());
        view.showForm(parameter);
    }
}
