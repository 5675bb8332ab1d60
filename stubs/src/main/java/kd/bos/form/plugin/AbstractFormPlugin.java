/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/** Base of form plugins: gives the view, model, page cache and controls; the event hooks are empty. */
public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener,
        IDataModelChangeListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public String getPluginName() {
        return getClass().getName();
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            control.addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof Button) {
                ((Button) control).addItemClickListener(this);
            } else {
                ((Toolbar) control).addItemClickListener(this);
            }
        }
    }

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void pageRelease(EventObject e) {
    }
}
