/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.schedule.api.JobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;

/**
 * Plays the platform's part for one project class: opens a form with its plugin and takes typed
 * commands, calls a service method, runs a scheduled task, or calls an API service. Prints what
 * comes back.
 */
public class HostExample {
    private static final String HELP = "commands: set <field>[[row]] <value> | addrow <entry> | delrow <entry> <row> | click <key> | item <toolbar> <item> [operation] | op <operation>"
            + " | row <grid> <row> | select <grid> <row...> | link <grid> <field> <row> | selectpk <pk...> | listrow <row>"
            + " | listlink <field> <row> | f7 <field> [row] | poll <progressbar> | tips <icon>"
            + " | node <tree> <node> | check <tree> <node> [true|false] | tab <tab> <page>"
            + " | confirm <Yes|No|OK|Cancel> | close [<opened form no.> [json data]] | print | quit";

    /** What comes back is printed as the platform answers it: a data object as its values by property name. */
    private static final SerializeConfig PRINTED = new SerializeConfig();

    static {
        PRINTED.put(DynamicObject.class, (ObjectSerializer) (serializer, object, fieldName, fieldType, features) -> {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : ((DynamicObject) object).getDataEntityType().getProperties()) {
                values.put(p.getName(), ((DynamicObject) object).get(p.getName()));
            }
            serializer.write(values);
        });
    }

    private final PrintStream out;

    public HostExample(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: form <pluginClass> [status=ADDNEW|EDIT|VIEW [pkId=<key>]] [name=value ...] [key:ControlType ...]"
                    + " | service <name> <method> [json args] | task <class> [json params] | api <class>[#method] [json params]");
            return;
        }
        RequestContext.create();
        HostExample host = new HostExample(System.out);
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (args[0]) {
            case "form":
                FormView view = host.openForm(rest);
                host.run(view, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
                break;
            case "service":
                host.print(host.callService(rest[0], rest[1], rest.length > 2 ? rest[2] : "[]"));
                break;
            case "task":
                host.runTask(rest[0], rest.length > 1 ? rest[1] : "{}");
                break;
            case "api":
                host.print(host.callApi(rest[0], rest.length > 1 ? rest[1] : "{}"));
                break;
            default:
                System.out.println("unknown: " + args[0]);
        }
    }

    /** Creates the plugin with a view and model under a home page and opens the form. */
    @SuppressWarnings("unchecked")
    public FormView openForm(String... args) throws ReflectiveOperationException {
        IFormPlugin plugin = (IFormPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        boolean list = plugin instanceof AbstractListPlugin;
        // a status opens the form as the platform opens a base data page, on the key pkId names
        boolean base = !list && Arrays.stream(args).anyMatch(a -> a.startsWith("status="));
        FormShowParameter parameter = list ? new ListShowParameter() : base ? new BaseShowParameter() : new FormShowParameter();
        FormView home = new FormView(new FormShowParameter(), null);
        home.getFormShowParameter().setFormId("home");
        FormView view = list ? new ListView(parameter, home) : new FormView(parameter, home);
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            int eq = arg.indexOf('=');
            int colon = arg.indexOf(':');
            if (eq > 0) {
                String name = arg.substring(0, eq);
                Object value = parse(arg.substring(eq + 1));
                if ("formId".equals(name)) {
                    parameter.setFormId(String.valueOf(value));
                } else if ("billFormId".equals(name) && list) {
                    ((ListShowParameter) parameter).setBillFormId(String.valueOf(value));
                } else if ("status".equals(name) && base) {
                    parameter.setStatus(OperationStatus.valueOf(String.valueOf(value)));
                } else if ("pkId".equals(name) && base) {
                    ((BaseShowParameter) parameter).setPkId(value instanceof Integer ? (Object) ((Integer) value).longValue() : value);
                } else {
                    parameter.setCustomParam(name, value);
                }
            } else if (colon > 0) {
                Class<?> type = controlType(arg.substring(colon + 1));
                if (IFieldHandle.class.isAssignableFrom(type)) {
                    view.getDataModel().declareField(arg.substring(0, colon), (IDataEntityProperty) type.getDeclaredConstructor().newInstance());
                } else {
                    view.declareControl(arg.substring(0, colon), (Class<? extends Control>) type);
                }
            }
        }
        view.addPlugin(plugin);
        view.open();
        out.print(view.describe());
        return view;
    }

    private static Class<?> controlType(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
                "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.entity.property."}) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    /** Reads commands until the end of input or quit; prints what each one changed. */
    public void run(FormView view, BufferedReader in) throws Exception {
        FormView home = (FormView) view.getParentView();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if ("quit".equals(line)) {
                break;
            }
            int messages = view.getMessages().size();
            int homeMessages = home.getMessages().size();
            int opened = view.getChildren().size();
            try {
                if (!command(view, line)) {
                    out.println(HELP);
                    continue;
                }
            } catch (RuntimeException e) {
                out.println("failed: " + e);
            }
            view.getMessages().subList(messages, view.getMessages().size()).forEach(m -> out.println("> " + m));
            home.getMessages().subList(homeMessages, home.getMessages().size()).forEach(m -> out.println("> parent " + m));
            view.getChildren().subList(opened, view.getChildren().size())
                    .forEach(c -> out.println("> opened " + c.getFormShowParameter()));
            view.getConfirms().forEach(c -> out.println("> confirm " + c));
            if (view.isClosed()) {
                out.println("> closed, returned " + view.getReturnData());
                break;
            }
        }
    }

    private boolean command(FormView view, String line) {
        String[] w = line.split("\\s+", 4);
        switch (w[0]) {
            case "set":
                Object value = parse(line.split("\\s+", 3)[2]);
                int bracket = w[1].indexOf('[');
                if (bracket > 0) {
                    int row = Integer.parseInt(w[1].substring(bracket + 1, w[1].length() - 1));
                    view.getModel().setValue(w[1].substring(0, bracket), value, row);
                } else {
                    view.getModel().setValue(w[1], value);
                }
                return true;
            case "addrow":
                view.getModel().createNewEntryRow(w[1]);
                return true;
            case "delrow":
                view.getModel().deleteEntryRow(w[1], Integer.parseInt(w[2]));
                return true;
            case "click":
                view.getControl(w[1]).click();
                return true;
            case "item":
                Control items = view.getControl(w[1]);
                if (items instanceof Button) {
                    ((Button) items).itemClick(w[2]);
                } else {
                    ((Toolbar) items).itemClick(w[2], w.length > 3 ? w[3] : w[2]);
                }
                if (w.length > 3) {
                    out.println("> " + w[3] + ": " + view.invokeOperation(w[3]));
                }
                return true;
            case "op":
                out.println("> " + w[1] + ": " + view.invokeOperation(w[1]));
                return true;
            case "row":
                AbstractGrid grid = view.getControl(w[1]);
                grid.rowClick(Integer.parseInt(w[2]));
                return true;
            case "select":
                String[] rows = line.split("\\s+");
                AbstractGrid selected = view.getControl(rows[1]);
                selected.selectRows(Arrays.stream(rows, 2, rows.length).mapToInt(Integer::parseInt).toArray());
                return true;
            case "selectpk":
                ListView listView = (ListView) view;
                listView.getSelectedRows().clear();
                String[] pks = line.split("\\s+");
                for (int i = 1; i < pks.length; i++) {
                    Object pk = parse(pks[i]);
                    // the lists' keys are long numbers, however short the typed one
                    ListSelectedRow row = new ListSelectedRow(pk instanceof Integer ? (Object) ((Integer) pk).longValue() : pk);
                    row.setRowKey(i - 1);
                    listView.getSelectedRows().add(row);
                }
                return true;
            case "link":
                AbstractGrid linked = view.getControl(w[1]);
                linked.hyperLinkClick(w[2], Integer.parseInt(w[3]));
                return true;
            case "listrow":
                int listRow = Integer.parseInt(w[1]);
                ListRowClickEvent rowEvent = new ListRowClickEvent(view, listRow, ((ListView) view).getSelectedRows());
                listPlugins(view).forEach(p -> p.listRowClick(rowEvent));
                return true;
            case "listlink":
                // the row whose link is clicked becomes the focused (selected) row, as on the platform
                int linkRow = Integer.parseInt(w[2]);
                ListSelectedRow focused = new ListSelectedRow(((ListView) view).getRowKeys().get(linkRow));
                focused.setRowKey(linkRow);
                ((ListView) view).getSelectedRows().clear();
                ((ListView) view).getSelectedRows().add(focused);
                HyperLinkClickArgs linkArgs = new HyperLinkClickArgs(new HyperLinkClickEvent(view, w[1], Integer.parseInt(w[2])));
                listPlugins(view).forEach(p -> p.billListHyperLinkClick(linkArgs));
                return true;
            case "f7":
                BasedataEdit basedata = view.getControl(w[1]);
                basedata.click(w.length > 2 ? Integer.parseInt(w[2]) : -1);
                return true;
            case "poll":
                ProgressBar bar = view.getControl(w[1]);
                bar.poll();
                out.println("> " + w[1] + " " + bar.getPercent() + "%" + (bar.isStarted() ? "" : " (stopped)"));
                return true;
            case "tips":
                Vector icon = view.getControl(w[1]);
                icon.showTips();
                return true;
            case "node":
                TreeView tree = view.getControl(w[1]);
                tree.treeNodeClick(w[2]);
                return true;
            case "check":
                TreeView checkTree = view.getControl(w[1]);
                checkTree.treeNodeCheck(w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
                return true;
            case "expand":
                TreeView expanded = view.getControl(w[1]);
                expanded.queryTreeNodeChildren(w.length > 3 ? w[3] : null, w[2]);
                return true;
            case "tab":
                Tab tab = view.getControl(w[1]);
                tab.select(w[2]);
                return true;
            case "closetab":
                Tab closing = view.getControl(w[1]);
                closing.close(Arrays.copyOfRange(w, 2, w.length));
                return true;
            case "upload":
                AttachmentPanel uploads = view.getControl(w[1]);
                uploads.upload((Object[]) Arrays.copyOfRange(w, 2, w.length));
                return true;
            case "unload":
                AttachmentPanel removes = view.getControl(w[1]);
                removes.remove((Object[]) Arrays.copyOfRange(w, 2, w.length));
                return true;
            case "selectall":
                view.<BillList>getControl("billlistap").selectAll();
                return true;
            case "clearsel":
                view.<BillList>getControl("billlistap").clearSelection();
                return true;
            case "refresh":
                ((ListView) view).refresh();
                return true;
            case "sign":
                Map<Object, Object> signed = new HashMap<>();
                if (w.length > 2) {
                    signed.putAll(JSON.parseObject(line.split("\\s+", 3)[2]));
                }
                SignCallbackEvent signEvent = new SignCallbackEvent(view,
                        new ClientMethodResult(Boolean.parseBoolean(w[1]), signed), view.getSignClearText());
                for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                    if (plugin instanceof SignCallbackLisenter) {
                        ((SignCallbackLisenter) plugin).signCallback(signEvent);
                    }
                }
                return true;
            case "confirm":
                view.answerConfirm(MessageBoxResult.valueOf(w[1]));
                return true;
            case "close":
                if (w.length == 1) {
                    view.close();
                } else {
                    FormView child = view.getChildren().get(Integer.parseInt(w[1]));
                    if (w.length > 2) {
                        child.returnDataToParent(JSON.parse(line.split("\\s+", 3)[2]));
                    }
                    child.close();
                }
                return true;
            case "print":
                out.print(view.describe());
                return true;
            default:
                return false;
        }
    }

    private static List<AbstractListPlugin> listPlugins(FormView view) {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) plugin);
            }
        }
        return list;
    }

    private static Object parse(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** Gets the service through the project's service factory and calls the method with the JSON arguments. */
    public Object callService(String name, String methodName, String jsonArgs) throws Exception {
        Class<?> factory = Class.forName("kd.bos.workflow.service.impl.ServiceFactory");
        Object service = factory.getMethod("getService", String.class).invoke(null, name);
        if (service == null) {
            throw new IllegalArgumentException("no service " + name);
        }
        return invoke(service.getClass(), service, methodName, JSON.parseArray(jsonArgs));
    }

    /** Runs a scheduled task, or a job handler with a job of the parameters, in the request context. */
    public void runTask(String className, String jsonParams) throws Exception {
        Object task = Class.forName(className).getDeclaredConstructor().newInstance();
        Map<String, Object> params = new LinkedHashMap<>(JSON.parseObject(jsonParams));
        if (task instanceof JobHandler) {
            JobInfo job = new JobInfo();
            job.setJobType(JobType.BIZ);
            job.setName(className);
            job.setId(String.valueOf(System.currentTimeMillis()));
            job.setTaskId(job.getId());
            job.setTaskClassname(className);
            job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            job.setParams(params);
            JobClient.register(JobType.BIZ, (JobHandler) task);
            JobClient.dispatch(job);
        } else {
            Method execute = task.getClass().getMethod("execute", RequestContext.class, Map.class);
            execute.invoke(task, RequestContext.get(), params);
        }
        out.println("done " + className + " " + params);
    }

    /** Calls an API service (doCustomService, or the named method) and returns its result. */
    public Object callApi(String target, String jsonParams) throws Exception {
        String[] parts = target.split("#", 2);
        Class<?> type = Class.forName(parts[0]);
        Object api = type.getDeclaredConstructor().newInstance();
        if (parts.length == 1) {
            // the request body as the platform reads it: objects as LinkedHashMap, arrays as lists;
            // a service that fails on it is answered with the error, as the platform answers it: a
            // value of another form than the service reads (a number for a text, a list for ids) is
            // the request's fault (400)
            try {
                return type.getMethod("doCustomService", Map.class).invoke(api, SerializationUtils.fromJsonString(jsonParams, LinkedHashMap.class));
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                boolean badValue = cause instanceof ClassCastException || cause instanceof NumberFormatException;
                return badValue ? ApiResult.fail(cause.getMessage()) : ApiResult.ex(cause);
            }
        }
        String json = jsonParams.trim();
        if (json.startsWith("[")) {
            return invoke(type, api, parts[1], JSON.parseArray(json));
        }
        JSONObject request = JSON.parseObject(json);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(parts[1])) {
                return m.invoke(api, bind(m, request));
            }
        }
        throw new NoSuchMethodException(target);
    }

    /** A request's values by each parameter's API name; a parameter without one takes the whole request. */
    private static Object[] bind(Method m, JSONObject request) {
        Parameter[] parameters = m.getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < values.length; i++) {
            ApiParam name = parameters[i].getAnnotation(ApiParam.class);
            Object value = name == null ? request : request.get(name.value());
            values[i] = TypeUtils.cast(value, parameters[i].getParameterizedType(), null);
        }
        return values;
    }

    private static Object invoke(Class<?> type, Object target, String methodName, JSONArray args) throws Exception {
        List<Method> candidates = new ArrayList<>();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.size()
                    && !Modifier.isStatic(m.getModifiers())) {
                candidates.add(m);
            }
        }
        if (candidates.isEmpty()) {
            throw new NoSuchMethodException(type.getName() + "." + methodName + " with " + args.size() + " arguments");
        }
        Exception last = null;
        for (Method m : candidates) {
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = TypeUtils.cast(args.get(i), m.getGenericParameterTypes()[i], null);
                }
            } catch (RuntimeException e) {
                last = e;
                continue;
            }
            return m.invoke(target, values);
        }
        throw last;
    }

    private void print(Object result) {
        out.println(JSON.toJSONString(result, PRINTED, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect));
    }
}
