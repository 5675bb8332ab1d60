/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    void refresh();

    String getBillFormId();

    void clearSelection();

    Object getFocusRowPkId();

    IListModel getListModel();

    ITreeListView getTreeListView();
}
