/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.mvc.cache.PageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.FormDataModel;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.FieldTip;
import kd.bos.form.container.Container;
import java.util.Collection;

/**
 * A form page in memory: its show parameter, data model, plugins, controls and their states (visible,
 * enabled, captions), page cache, the messages shown, the confirms asked and the forms it opened.
 */
public class FormView implements IFormView {
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final Map<String, FormShowParameter> cachedParameters = new LinkedHashMap<>();
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> LAYOUT_PLUGINS = load("META-INF/bos-form-plugins.properties");
    /**
     * The forms' operations as their metadata defines them, data as the layout plugins: every
     * META-INF/bos-form-operations.properties maps "form id.operation key.type" to the operation's type (donothing: it
     * stores nothing itself) and "form id.operation key.plugins" to its operation plugin classes.
     */
    private static final Map<String, List<String>> OPERATIONS = load("META-INF/bos-form-operations.properties");
    /** The entries of the forms' layouts, data as the layout plugins: "form id.entry key" = the entry's column keys. */
    private static final Map<String, List<String>> ENTRIES = load("META-INF/bos-form-entries.properties");

    private final FormShowParameter parameter;
    private final FormView parent;
    private final FormDataModel model = new FormDataModel();
    private final PageCache pageCache;
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private final List<IFormPlugin> plugins = pluginProxy.getPlugIns();
    private final ClientViewProxy clientProxy = new ClientViewProxy();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Class<? extends Control>> controlTypes = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, String> captions = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private String signClearText;

    /** A confirm the view asks and waits to be answered. */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.options = options;
            this.listener = listener;
        }

        @Override
        public String toString() {
            return options + " " + (listener == null ? "" : listener.getCallBackId()) + ": " + message;
        }
    }

    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            // a form shown without a page id gets a fresh one
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        pageCache = new PageCache(parameter.getPageId());
        this.parent = parent;
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormShowParameter().getFormId());
            parameter.setRootPageId(parent.getFormShowParameter().getRootPageId());
        }
        PAGES.put(parameter.getPageId(), this);
    }

    private static Map<String, List<String>> load(String resource) {
        Map<String, List<String>> plugins = new LinkedHashMap<>();
        try {
            Enumeration<URL> urls = FormView.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(in);
                }
                p.forEach((k, v) -> plugins.put(k.toString().trim(), Arrays.asList(v.toString().trim().split("\\s*,\\s*"))));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return plugins;
    }

    @Override
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (plugin instanceof IDataModelChangeListener) {
            model.addDataModelChangeListener((IDataModelChangeListener) plugin);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Declares the type of a control, as the form's layout would. */
    public void declareControl(String key, Class<? extends Control> type) {
        controlTypes.put(key, type);
    }

    /** Opens the form: fires the events the platform fires, in its order. False if a plugin cancels. */
    public boolean open() {
        EventObject e = new EventObject(this);
        String form = parameter.getFormId() + ".";
        ENTRIES.forEach((key, columns) -> {
            if (key.startsWith(form)) {
                columns.forEach(column -> model.declareEntryField(key.substring(form.length()), column));
            }
        });
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin plugin : plugins) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                messages.add("cancelled: " + pre.getCancelMessage());
            }
            closed = true;
            return false;
        }
        // the page keeps the parameter it was shown with, as the platform keeps it, in the page cache
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("FormId", parameter.getFormId());
        shown.put("PageId", parameter.getPageId());
        shown.put("CustomParams", parameter.getCustomParams());
        pageCache.put("FormShowParameter", JSON.toJSONString(shown));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).loadCustomControlMetas(metas);
            }
        }
        for (Map<String, Object> meta : metas.getItems()) {
            clientProxy.addAction("addControlMetadata", meta);
        }
        model.setEntityName(parameter.getFormId());
        model.beginInit();
        model.createNewData();
        // a form shown on a stored row (its key, not to add new) shows that row; otherwise new data
        Object pk = parameter instanceof BillShowParameter && parameter.getStatus() != OperationStatus.ADDNEW
                ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pk == null || parameter.getFormId() == null ? null
                : BusinessDataServiceHelper.loadSingle(pk, parameter.getFormId());
        if (stored != null) {
            model.loadData(stored);
        } else {
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        model.endInit();
        model.setDataChanged(false);
        bindData(e);
        return true;
    }

    private void bindData(EventObject e) {
        plugins.forEach(p -> p.beforeBindData(e));
        BindingContext bctx = new BindingContext(model.getDataEntity());
        for (Control control : new ArrayList<>(controls.values())) {
            control.bindData(bctx);
        }
        plugins.forEach(p -> p.afterBindData(e));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormDataModel getDataModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            new ArrayList<>(plugins).forEach(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : newControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        Class<? extends Control> type = controlTypes.get(key);
        try {
            if (type != null) {
                return type.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("control " + key + " of type " + type, e);
        }
        String k = key.toLowerCase();
        if (k.startsWith("billlist")) {
            return new BillList();
        }
        if (model.isEntry(key) || k.contains("entry")) {
            return new EntryGrid();
        }
        if (k.startsWith("toolbar") || k.startsWith("tb") || k.endsWith("toolbarap") || k.startsWith("bar")) {
            return new Toolbar();
        }
        if (k.contains("tree")) {
            return new TreeView();
        }
        if (k.startsWith("progressbar")) {
            return new ProgressBar();
        }
        if (k.startsWith("tab")) {
            return new Tab();
        }
        if (k.startsWith("lbl") || k.startsWith("label")) {
            return new Label();
        }
        if (k.startsWith("btn") || k.startsWith("button")) {
            return new Button();
        }
        return new Control();
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            this.enable.put(key + "[" + rowIndex + "]", enable);
        }
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnable(String key) {
        return enable.get(key);
    }

    @Override
    public void setCaption(String key, String caption) {
        captions.put(key, caption);
    }

    @Override
    public String getCaption(String key) {
        return captions.get(key);
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message (" + type + "): " + message + (detail == null || detail.isEmpty() ? "" : " - " + detail));
    }

    /** A message the user closes; its listener hears it closed as a confirm answered. */
    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        messages.add("message (" + type + "): " + message);
        confirms.add(new Confirm(message, MessageBoxOptions.OK, listener));
    }

    @Override
    public void showErrMessage(String message, String title) {
        messages.add("error: " + title + ": " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay is ignored in this stub, unlike the platform, where it sets how long the tip
        // stays on the screen.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        // The delay is ignored in this stub, unlike the platform, where it sets how long the
        // notification stays on the screen.
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, listener));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        // The confirm type and the button captions are dropped in this stub, so a recorded confirm
        // looks the same as one asked with the shorter overload; the platform uses them to style
        // the box and label its buttons.
        showConfirm(message, options, listener);
    }

    /** The user answers the oldest open confirm: its listener's plugin (or every plugin) hears it. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no confirm is open");
        }
        Confirm confirm = confirms.remove(0);
        String callBackId = confirm.listener == null ? null : confirm.listener.getCallBackId();
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, callBackId, result);
        if (confirm.listener != null && confirm.listener.getPlugin() != null) {
            confirm.listener.getPlugin().confirmCallBack(evt);
        } else {
            new ArrayList<>(plugins).forEach(p -> p.confirmCallBack(evt));
        }
    }

    /**
     * Opens a child page for the parameter with its layout's plugins (the forms' layout plugins are data: every
     * META-INF/bos-form-plugins.properties on the class path maps a form id to its plugin classes; the layouts of
     * other forms are unknown here), then the extra plugins the parameter names.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        FormView child = parameter instanceof ListShowParameter ? new ListView(parameter, this) : new FormView(parameter, this);
        children.add(child);
        List<String> classNames = new ArrayList<>(LAYOUT_PLUGINS.getOrDefault(parameter.getFormId(), List.of()));
        classNames.addAll(parameter.getCustPlugins());
        for (String className : classNames) {
            try {
                child.addPlugin((IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + className, e);
            }
        }
        // a list reads its rows when shown, with or without plugins
        if (!child.plugins.isEmpty() || child instanceof ListView) {
            child.open();
        }
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /** The open page of this id. */
    public static FormView findPage(String pageId) {
        return PAGES.get(pageId);
    }

    /** The open page of this id; null for none (or no id). */
    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the page unless a plugin cancels; the parent's close call-back hears the returned data. */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        new ArrayList<>(plugins).forEach(p -> p.beforeClosed(before));
        if (before.isCancel() || closed) {
            return;
        }
        closed = true;
        PAGES.remove(getPageId());
        PageCache.release(getPageId());
        EventObject released = new EventObject(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).pageRelease(released);
            }
        }
        MutexHelper.releaseAll(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.fireClosedCallBack(callBack, returnData);
        }
    }

    private void fireClosedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        if (callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(evt);
            return;
        }
        if (callBack.getControlKey() != null && getControl(callBack.getControlKey()) instanceof ICloseCallBack) {
            ((ICloseCallBack) getControl(callBack.getControlKey())).closedCallBack(evt);
            return;
        }
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(evt);
            }
        }
    }

    /** Runs an operation by key: beforeDoOperation (a plugin may cancel), its work, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        AbstractOperate operate = newOperate(operateKey);
        operate.setOperateKey(operateKey);
        operate.setView(this);
        String operation = (this instanceof IListView ? ((IListView) this).getBillFormId() : getEntityId()) + "." + operateKey;
        operate.setDoNothing(OPERATIONS.getOrDefault(operation + ".type", List.of()).contains("donothing"));
        operate.setPlugins(OPERATIONS.getOrDefault(operation + ".plugins", List.of()));
        ListSelectedRowCollection selected = this instanceof IListView
                ? ((IListView) this).getSelectedRows() : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        new ArrayList<>(plugins).forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setMessage("cancelled");
            return cancelled;
        }
        OperationResult result = operate.invokeOperation();
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        new ArrayList<>(plugins).forEach(p -> p.afterDoOperation(after));
        // once its plugins have seen the save, a saved page goes on in edit status on its key,
        // showing the stored row as a page opened on it
        if (operate instanceof Save && result.isSuccess() && parameter instanceof BillShowParameter && !closed && !result.getSuccessPkIds().isEmpty()) {
            ((BillShowParameter) parameter).setPkId(result.getSuccessPkIds().get(0));
            parameter.setStatus(OperationStatus.EDIT);
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), parameter.getFormId());
            if (stored != null) {
                model.loadData(stored);
                bindData(new EventObject(this));
            }
        }
        return result;
    }

    private static AbstractOperate newOperate(String operateKey) {
        switch (operateKey.toLowerCase()) {
            case "save":
                return new Save();
            case "delete":
                return new Delete();
            case "modify":
                return new Modify();
            case "exportlist":
                return new ExportList();
            case "newentry":
                return new NewEntry();
            default:
                return new FormOperate();
        }
    }

    @Override
    public void openUrl(String url) {
        clientProxy.addAction("openUrl", url);
    }

    @Override
    public void activate() {
        clientProxy.addAction("activate", getPageId());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == FormViewPluginProxy.class) {
            return (T) pluginProxy;
        }
        if (type == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        throw new IllegalArgumentException("a form view serves no " + type.getName());
    }

    public ClientViewProxy getClientProxy() {
        return clientProxy;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public IFormView getMainView() {
        FormView main = this;
        while (main.parent != null) {
            main = main.parent;
        }
        return main;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        clientProxy.addAction("updateControlMetadata", key + " " + metadata);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        clientProxy.addAction(command, java.util.Arrays.deepToString(args));
        if ("sign".equals(command) && args.length > 0) {
            signClearText = String.valueOf(args[args.length - 1]);
        }
    }

    /** The text the page last asked the client to sign. */
    public String getSignClearText() {
        return signClearText;
    }

    /**
     * Empty in this stub: nothing is refreshed, whereas on the platform updateView sends the
     * model's current values of the page's controls to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty in this stub, unlike the platform, where updateView(key) refreshes the one control of
     * that key on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /** The page's state, for printing. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("form ").append(parameter.getFormId()).append(" page ").append(getPageId())
                .append(closed ? " (closed)" : "").append('\n');
        sb.append("  params: ").append(parameter.getCustomParams()).append('\n');
        sb.append("  data: ").append(model.getDataEntity()).append('\n');
        sb.append("  visible: ").append(visible).append('\n');
        sb.append("  enable: ").append(enable).append('\n');
        sb.append("  captions: ").append(captions).append('\n');
        sb.append("  cache: ").append(pageCache).append('\n');
        sb.append("  messages: ").append(messages).append('\n');
        sb.append("  confirms: ").append(confirms).append('\n');
        sb.append("  client: ").append(clientProxy.getActions()).append('\n');
        for (int i = 0; i < children.size(); i++) {
            FormView child = children.get(i);
            sb.append("  opened ").append(i).append(": ").append(child.getFormShowParameter())
                    .append(child.isClosed() ? " (closed)" : "").append('\n');
        }
        if (returnData != null) {
            sb.append("  returned: ").append(returnData).append('\n');
        }
        return sb.toString();
    }

    /** Shows the operation's message, or each of its errors when it failed. */
    @Override
    public void showOperationResult(OperationResult result) {
        if (result == null) {
            return;
        }
        if (result.isSuccess() || result.getAllErrorOrValidateInfo().isEmpty()) {
            messages.add((result.isSuccess() ? "success: " : "error: ") + result.getMessage());
            return;
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add("error: " + info.getMessage());
        }
    }

    /** The app the page of this id runs in (its service app, else its app). */
    @Override
    public String getServiceAppId(String pageId) {
        IFormView view = getView(pageId);
        if (view == null) {
            return null;
        }
        FormShowParameter p = view.getFormShowParameter();
        return p.getServiceAppId() != null ? p.getServiceAppId() : p.getAppId();
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /** What the page sent to the client so far. */
    @Override
    public Object getActionResult() {
        return clientProxy.getActions();
    }

    /** Keeps the page's parameter as it is now, found again by the page id. */
    @Override
    public void cacheFormShowParameter() {
        cachedParameters.put(getPageId(), parameter);
    }

    public FormShowParameter getCachedFormShowParameter() {
        return cachedParameters.get(getPageId());
    }

    /** Makes controls built at run time (and the controls inside them) known to the page by key. */
    @Override
    public void createControlIndex(List<Control> list) {
        for (Control control : list) {
            control.setView(this);
            if (control.getKey() != null) {
                controls.put(control.getKey(), control);
            }
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        fieldTips.add(fieldTip);
        messages.add("field tip " + fieldTip);
    }

    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    /** The controls the page has made so far. */
    public Collection<Control> getControls() {
        return controls.values();
    }
}
