/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.list.IListDataProvider;

/** Before a list makes its data provider: a plugin may give its own. */
public class BeforeCreateListDataProviderArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private IListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public IListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(IListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
