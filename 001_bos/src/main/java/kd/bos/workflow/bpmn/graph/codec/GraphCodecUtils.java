/*
 * Turns workflow models into the designer's forms, and builds new models and nodes from plain
 * settings. convertBpmnModelToNode draws the main process as graph XML cells and edges, with
 * GraphCodecContext supplying the graph-level attributes. getDefaultBpmnModel assembles a
 * designer-shaped JSON tree from a list of parts and hands it to BpmnJsonConverter.
 * getNodeProperties and getDomainType derive a stencil type's editable settings by reflecting over
 * the element class that elementClassOf finds in FlowElement's package. The GROUPS and
 * GROUP_MEMBERS tables decide which of those settings are kept in a group.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

import kd.bos.metadata.domainmodel.Property;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AuditCommentModel;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BatchApproveModel;
import kd.bos.workflow.bpmn.model.BatchRejectModel;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;

/**
 * Holds only static methods and two Map.of tables, which can't be modified; looking up a key
 * absent from them gives null.
 */
public class GraphCodecUtils {

    /** The group a joint audit's or an automatic node's setting is kept in, by field name. */
    private static final Map<String, String> GROUPS = Map.of("signType", "dountersign", "businessModel", "dountersign",
            "passtype", "dountersign", "passfraction", "dountersign", "customClassName", "dountersign",
            "extItf", "service", "entityId", "service");
    /** The members of an approval node's groups (and a flow's bill relation) that its panels set by their own names. */
    private static final Map<Class<?>, String[]> GROUP_MEMBERS = Map.of(
            BillRelationshipModel.class, new String[] {"relationType", "conversionMode", "conversionType", "conversionMethod",
                "conversionTime", "taskCloseRule", "drawParameter", "afteroperation", "expression", "targetBillRage", "plugin"},
            AutoAudit.class, new String[] {"autoAuditWhenMatch", "autoAuditCondition", "autoDecisionWhenMatch", "autoOpinionWhenMatch",
                "processHandler", "participantAsAutoAuditor"},
            BatchApproveModel.class, new String[] {"batchApprove", "batchApproveCond", "batchApproveDec"},
            BatchRejectModel.class, new String[] {"batchReject", "batchRejectCond", "batchRejectDec", "batchRejectNode"},
            BtnModel.class, new String[] {"extendBtnsWhenMatch", "extendBtns"},
            AuditCommentModel.class, new String[] {"auditCommentWhenMatch", "auditComments"},
            AuditPointModel.class, new String[] {"auditPointWhenMatch", "auditPointTitle", "auditPoints"});

    /** The designer model of a process type: "BizFlowModel" for a business flow, else "WorkflowModel". */
    public static String getModelTypeByProcessType(String processType) {
        // A null or unknown process type gives "WorkflowModel", since only an exact match of the
        // BizFlow name switches.
        return ModelType.BizFlow.name().equals(processType) ? "BizFlowModel" : "WorkflowModel";
    }

    /** The model as the designer's JSON text (see BpmnJsonConverter). */
    public static String convertBpmnModelToJSON(BpmnModel bpmnModel) {
        return new BpmnJsonConverter().convertToJson(bpmnModel).toString();
    }

    /**
     * The model as the graph XML the designer control draws: a cell per node with its position
     * and size (and the data of a bill relation card, such as its title, bill number and bill, as
     * its value object), an edge per sequence flow from its source to its target (with its bend
     * points).
     * The graph element carries the context: process definition, configuration scheme, bill
     * relation graph.
     */
    public static Node convertBpmnModelToNode(BpmnModel bpmnModel, GraphCodecContext context) {
        // The graph element lives in a new dom4j document. The element, not the document, is
        // returned, so its asXML gives just the mxGraphModel element.
        Element graph = DocumentHelper.createDocument().addElement("mxGraphModel");
        if (context.getProcessDefinitionId() != null) {
            graph.addAttribute("procDefId", String.valueOf(context.getProcessDefinitionId()));
        }
        // Both flags are always written, as "true" or "false", while procDefId appears only when
        // set.
        graph.addAttribute("configScheme", String.valueOf(context.isConfigScheme()));
        graph.addAttribute("billRelation", String.valueOf(context.isBillRelation()));
        Element root = graph.addElement("root");
        // Cells "0" and "1" are the fixed roots: every drawn cell names "1" as its parent, and "1"
        // names "0".
        root.addElement("mxCell").addAttribute("id", "0");
        root.addElement("mxCell").addAttribute("id", "1").addAttribute("parent", "0");
        // Only the main process's element list is drawn. A cell's id is the element id, its value
        // the name (empty when null) and its style the element type.
        for (FlowElement element : bpmnModel.getMainProcess().getFlowElementList()) {
            Element cell = root.addElement("mxCell").addAttribute("id", element.getId())
                    .addAttribute("value", element.getName() == null ? "" : element.getName())
                    .addAttribute("style", element.getType()).addAttribute("parent", "1");
            if (element instanceof SequenceFlow) {
                SequenceFlow flow = (SequenceFlow) element;
                cell.addAttribute("edge", "1").addAttribute("source", flow.getSourceRef())
                        .addAttribute("target", flow.getTargetRef());
                Element geometry = cell.addElement("mxGeometry").addAttribute("relative", "1")
                        .addAttribute("as", "geometry");
                // Bend points come from the flow location map under the flow's id. A missing or
                // empty list leaves the geometry without a points array.
                List<GraphicInfo> points = bpmnModel.getFlowLocationMap().get(element.getId());
                if (points != null && !points.isEmpty()) {
                    Element array = geometry.addElement("Array").addAttribute("as", "points");
                    for (GraphicInfo point : points) {
                        array.addElement("mxPoint").addAttribute("x", String.valueOf(point.getX()))
                                .addAttribute("y", String.valueOf(point.getY()));
                    }
                }
            } else {
                cell.addAttribute("vertex", "1");
                // A node's datas become attributes of an Object child used as the cell value, e.g.
                // {title: "Order"} → title="Order". Null values are skipped; other values are
                // written with String.valueOf.
                if (!element.getDatas().isEmpty()) {
                    Element value = cell.addElement("Object").addAttribute("as", "value");
                    for (Map.Entry<String, Object> data : element.getDatas().entrySet()) {
                        if (data.getValue() != null) {
                            value.addAttribute(data.getKey(), String.valueOf(data.getValue()));
                        }
                    }
                }
                // A node without graphic info gets no geometry element at all.
                GraphicInfo info = bpmnModel.getGraphicInfo(element.getId());
                if (info != null) {
                    cell.addElement("mxGeometry").addAttribute("x", String.valueOf(info.getX()))
                            .addAttribute("y", String.valueOf(info.getY()))
                            .addAttribute("width", String.valueOf(info.getWidth()))
                            .addAttribute("height", String.valueOf(info.getHeight())).addAttribute("as", "geometry");
                }
            }
        }
        return graph;
    }

    /**
     * The value of the element's bean property (read through its getter), or null when the
     * element has no such property.
     */
    public static Object safeGetPropertyValue(FlowElement element, String propName) throws Exception {
        // Only a null element, a null or empty name, or an unreadable property give null here.
        // Unlike the WorkflowElement overload, errors raised by the getter reach the caller.
        if (element == null || propName == null || propName.isEmpty()) {
            return null;
        }
        if (!PropertyUtils.isReadable(element, propName)) {
            return null;
        }
        return PropertyUtils.getProperty(element, propName);
    }

    /**
     * The element's readable property (a "group.name" path reads nested), or null when it has no
     * such property or reading it fails.
     */
    public static Object safeGetPropertyValue(WorkflowElement element, String propName) {
        try {
            // Any exception from the check or the read gives null, so a failing getter looks the
            // same as an absent property.
            if (element == null || propName == null || propName.isEmpty() || !PropertyUtils.isReadable(element, propName)) {
                return null;
            }
            return PropertyUtils.getProperty(element, propName);
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether values of the type are plain values (primitives, their wrappers, text, numbers, dates). */
    public static boolean isBaseDataType(Class<?> type) {
        // Example: int.class, Integer, BigDecimal and java.sql.Timestamp count as plain; an enum,
        // a map or a model class does not.
        return type.isPrimitive() || type == String.class || type == Boolean.class || type == Character.class
                || Number.class.isAssignableFrom(type) || java.util.Date.class.isAssignableFrom(type);
    }

    /**
     * A new model of the model type built from its parts in order: a part of type "Process" gives
     * the process settings (of the diagram, node_1), every other part (a map with its "type",
     * "itemId" and settings, or just a type name) becomes a node laid out left to right, and a
     * "SequenceFlow" part joins the node before it to the node after it. A node of a bill (an
     * "entityNumber" setting) shows that bill in its bill setting and is handled on the default
     * approval pages (a plain user node, such as the submit node, on the bill handling pages). A
     * node whose decisions name the nodes they reject to rejects to them (dynamic reject). A
     * multi-language setting is written in the current language.
     */
    public static BpmnModel getDefaultBpmnModel(String modelType, List<?> configs) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        root.put("resourceId", "node_1");
        root.putObject("stencil").put("id", "BPMNDiagram");
        ObjectNode processProps = root.putObject("properties");
        ArrayNode shapes = root.putArray("childShapes");
        // lastNode is the latest non-flow shape, and pendingFlow is a flow still waiting for the
        // next node as its target. Between them, parts are linked strictly in list order.
        ObjectNode lastNode = null;
        ObjectNode pendingFlow = null;
        int index = 0;
        // A null list gives a model with only the diagram. A part that isn't a map is taken as a
        // bare type name with no settings.
        for (Object config : configs == null ? Collections.emptyList() : configs) {
            Map<?, ?> settings = config instanceof Map ? (Map<?, ?>) config : Collections.emptyMap();
            String type = config instanceof Map ? (String) settings.get("type") : String.valueOf(config);
            // The Process part only fills the diagram's properties, plus process_id from "number".
            // It takes no index, so node ids and positions are unaffected.
            if ("Process".equals(type)) {
                putSettings(mapper, processProps, settings);
                if (settings.get("number") != null) {
                    processProps.put("process_id", String.valueOf(settings.get("number")));
                }
                continue;
            }
            index++;
            // index counts every non-process part, flows included, so default ids are type plus
            // index and flows leave gaps in the layout. Example: ["StartNoneEvent",
            // "SequenceFlow", {type:"UserTask"}] gives StartNoneEvent1 at x 100, SequenceFlow2
            // with no bounds, and UserTask3 at x 400 (100 + 150·2).
            String id = settings.get("itemId") != null ? String.valueOf(settings.get("itemId")) : type + index;
            ObjectNode shape = shapes.addObject();
            shape.put("resourceId", id);
            shape.putObject("stencil").put("id", type);
            ObjectNode props = shape.putObject("properties");
            if (settings.get("entityNumber") != null) {
                // a node of the bill shows the bill and is handled on the default approval pages, a plain
                // user node (the submit node) on the bill handling pages, as a new one from the designer is
                boolean plain = "UserTask".equals(type);
                // The settings are written after these fields, each under its lowercased key, e.g.
                // entityNumber as "entitynumber".
                props.putObject("billSetting").put("formKey", String.valueOf(settings.get("entityNumber")));
                props.put("processingPage", plain ? "wf_approvalbill" : MessageServiceUtil.getRealProcessingPage(null));
                props.put("processingMobilePage", plain ? "wf_approvalbill_mob" : MessageServiceUtil.getRealProcessingMobilePage(null));
            }
            putSettings(mapper, props, settings);
            // This check runs after putSettings because it reads the lowercased "decisionoptions".
            // findValues searches at every depth, so a non-empty rejectOptions in any decision
            // turns dynamic reject on. Example: decisionOptions [{rejectOptions:["UserTask3"]}]
            // sets dynamicreject to true.
            if (props.path("decisionoptions").findValues("rejectOptions").stream().anyMatch(nodes -> nodes.size() > 0)) {
                // a reject goes back to the nodes its decision names (dynamic reject), not along the flow
                props.put("dynamicreject", true);
            }
            // Every shape gets an outgoing array, so the ArrayNode cast, when a later flow is
            // attached to lastNode, always holds.
            shape.putArray("outgoing");
            if ("SequenceFlow".equals(type)) {
                // A flow registers itself in the previous node's outgoing list and waits; it gets
                // no bounds. A flow with no node before it is linked to no source.
                if (lastNode != null) {
                    ((ArrayNode) lastNode.get("outgoing")).addObject().put("resourceId", id);
                }
                pendingFlow = shape;
                continue;
            }
            ObjectNode bounds = shape.putObject("bounds");
            // Nodes step 150 per index from x 100; each is 100 wide and 60 high at y 100.
            int x = 100 + 150 * (index - 1);
            bounds.putObject("upperLeft").put("x", x).put("y", 100);
            bounds.putObject("lowerRight").put("x", x + 100).put("y", 160);
            // The first node after a flow becomes that flow's target, completing the link lastNode
            // → flow → this node.
            if (pendingFlow != null) {
                pendingFlow.putObject("target").put("resourceId", id);
                pendingFlow = null;
            }
            lastNode = shape;
        }
        return new BpmnJsonConverter().convertToBpmnModel(root);
    }

    private static void putSettings(ObjectMapper mapper, ObjectNode props, Map<?, ?> settings) {
        for (Map.Entry<?, ?> entry : settings.entrySet()) {
            if (!"type".equals(entry.getKey()) && entry.getValue() != null) {
                // A multi-language value is reduced to its current-language text. Everything else
                // goes through valueToTree, so maps, lists and beans become JSON subtrees. Keys
                // are lowercased with Locale.ROOT so the default locale can't alter letters.
                // "type" and null values are never written.
                Object value = entry.getValue() instanceof ILocaleString ? ((ILocaleString) entry.getValue()).getLocaleValue()
                        : entry.getValue();
                props.set(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT), mapper.valueToTree(value));
            }
        }
    }

    /**
     * The settings a node of the stencil type has: the settable fields of its model element (an
     * extended node has those of the type it extends), each by its field name, without editor
     * defaults but a joint audit's sign type and business model, a node's handling pages and a primitive's value on a new node,
     * ungrouped but a joint audit's voting settings (group "dountersign", where its panel and the
     * converter read them) and an automatic node's services (group "service"). A node with a bill
     * setting also has its bill's id ("entityId") and the bill's pages ("formKey", "mobilFormKey",
     * group "billSetting"); a wait node has its timing and event in group "timingModel", an approval node
     * its automatic agreement, batch decisions, extended buttons, audit points and common comments in their groups, a flow
     * its bill relation settings in group "billRelationshipModel".
     * The model type does not change the node's settings.
     */
    public static List<Property> getNodeProperties(String modelType, String stencilType) {
        // An unknown stencil type falls back to the type it extends. If that also names no element
        // class, the loop below never runs and the list comes back empty.
        Class<?> type = elementClassOf(stencilType);
        if (type == null) {
            type = elementClassOf(ModelConfigUtil.getExtendNodeInheritStencilType(stencilType));
        }
        List<Property> properties = new ArrayList<>();
        // Fields are gathered from the element class up through its superclasses, so a subclass's
        // own settings come before inherited ones. Within a class, the order is that of
        // getDeclaredFields, which the platform doesn't fix.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Left out: constants, transient and final fields, references to other elements,
                // collections named "...Flows", and a wait node's own type, since its timing type
                // is offered instead.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || Modifier.isFinal(mod)
                        || FlowElement.class.isAssignableFrom(field.getType())
                        || Collection.class.isAssignableFrom(field.getType()) && field.getName().endsWith("Flows")
                        || type == WaitTask.class && "type".equals(field.getName())) {
                    continue;
                }
                String name = field.getName();
                Property property = new Property(name,
                        c == YunzhijiaTask.class || c == AutoTask.class ? GROUPS.get(name) : null, name, null, null);
                // Defaults are tried in order and the first match wins: the joint-audit pair, then
                // the processing pages of a plain UserTask, then the processing pages UserTask
                // passes to its subclasses, then any other primitive. The plain check must come
                // before the inherited one, because both match a UserTask field.
                if (c == YunzhijiaTask.class && ("signType".equals(name) || "businessModel".equals(name))) {
                    // a new joint audit signs in parallel, as the engine takes a node with no sign type,
                    // and passes by one vote, its panel's first business model (as a free flow's joint audit)
                    property.setDefaultValue("signType".equals(name) ? "parallelAudit" : "passByOne");
                } else if (type == UserTask.class && name.startsWith("processing")) {
                    // a new plain user node has no decisions: it is handled on the bill handling pages
                    // (the bill's own operation completes its task), as a free flow's manual node is
                    property.setDefaultValue("processingPage".equals(name) ? "wf_approvalbill" : "wf_approvalbill_mob");
                } else if (c == UserTask.class && name.startsWith("processing")) {
                    // a new node is handled on the default approval pages, as a wizard's node is
                    property.setDefaultValue("processingPage".equals(name) ? MessageServiceUtil.getRealProcessingPage(null)
                            : MessageServiceUtil.getRealProcessingMobilePage(null));
                } else if (field.getType().isPrimitive()) {
                    // a primitive setting a node does not have reads as on a new node (asynchronous true), as the model reads it
                    try {
                        field.setAccessible(true);
                        // A primitive's default is read from a fresh instance of the element class
                        // itself, so a value set by its initializer or constructor shows. The
                        // class needs a no-arg constructor, otherwise an IllegalStateException is
                        // thrown.
                        property.setDefaultValue(field.get(type.getDeclaredConstructor().newInstance()));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cannot create " + type.getName(), e);
                    }
                }
                properties.add(property);
                // Extra rows follow the field they belong to and take its name as their group.
                // Example: a "billSetting" field adds formKey and mobilFormKey in group
                // "billSetting".
                if (field.getType() == BillSetting.class) {
                    // the panels set the bill's PC and mobile pages by their own names (the node's bill by
                    // its id, a field of the node), kept in the bill setting where the converter reads them
                    properties.add(new Property("formKey", name, "formKey", null, null));
                    properties.add(new Property("mobilFormKey", name, "mobilFormKey", null, null));
                }
                if (field.getType() == TimingModel.class) {
                    // the wait node's panel sets its timing (its type too, not the node's) and the event it
                    // waits for by their own names, kept in the timing model where the panel and the converter read them
                    for (String timing : new String[] {"type", "duration", "calendarUnit", "condition", "event", "eventType", "eventName"}) {
                        properties.add(new Property(timing, name, timing, null, null));
                    }
                }
                // an approval node's automatic agreement, batch decisions, extended buttons, audit points and common
                // comments, and a flow's bill relation, are kept in their groups (a member named as its group stands for it), where the
                // converter reads them
                for (String member : GROUP_MEMBERS.getOrDefault(field.getType(), new String[0])) {
                    properties.add(new Property(member, name, member, null, null));
                }
            }
        }
        return properties;
    }

    /**
     * A new node of the stencil type (an extended node takes the class of the type it extends),
     * drawn with the stencil's shape and given those settings of the config its class has. It is
     * not added to the model.
     */
    public static FlowElement getDefaultElement(String modelType, String stencilType, BpmnModel bpmnModel,
            Map<String, Object> config) {
        Class<?> type = elementClassOf(stencilType);
        if (type == null) {
            type = elementClassOf(ModelConfigUtil.getExtendNodeInheritStencilType(stencilType));
        }
        if (type == null) {
            // Unknown types fail here rather than giving null. The asSubclass below can't fail,
            // since elementClassOf returns only FlowElement classes.
            throw new IllegalArgumentException("no model element for stencil type " + stencilType);
        }
        FlowElement element = getDefaultElement(type.asSubclass(FlowElement.class), bpmnModel, config);
        // These overwrite the class-name type and style set by the generic overload, so an
        // extended node keeps its own stencil name while using its base class.
        element.setType(stencilType);
        element.setStyle("shape=" + stencilType + ";");
        return element;
    }

    /**
     * A new element of the class with its own id and the settings of the config it has, drawn with
     * its own shape.
     */
    public static <T extends FlowElement> T getDefaultElement(Class<T> type, BpmnModel bpmnModel,
            Map<String, Object> config) {
        try {
            // The class needs an accessible no-arg constructor. Any reflection failure, including
            // one from a setter, becomes an IllegalStateException naming the class.
            T element = type.getDeclaredConstructor().newInstance();
            // Each call takes a fresh id from DBServiceHelper.
            element.setId(DBServiceHelper.genStringId());
            element.setType(type.getSimpleName());
            element.setStyle("shape=" + type.getSimpleName() + ";");
            if (config != null) {
                for (Map.Entry<String, Object> entry : config.entrySet()) {
                    // Config keys without a setter are ignored, and values are set as given, since
                    // PropertyUtils does no conversion. A null config leaves the constructor's
                    // defaults.
                    if (PropertyUtils.isWriteable(element, entry.getKey())) {
                        PropertyUtils.setProperty(element, entry.getKey(), entry.getValue());
                    }
                }
            }
            return element;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    private static Class<?> elementClassOf(String stencilType) {
        if (stencilType == null || stencilType.isEmpty()) {
            return null;
        }
        try {
            // The stencil type is read as a simple class name in FlowElement's package, e.g.
            // "UserTask" → kd.bos.workflow.bpmn.model.UserTask. A class there that isn't a
            // FlowElement, or no class at all, gives null.
            Class<?> type = Class.forName(FlowElement.class.getPackage().getName() + "." + stencilType);
            return FlowElement.class.isAssignableFrom(type) ? type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The graph XML of the model with no process definition or scheme around it. */
    public static String convertBpmnModelToXML(BpmnModel bpmnModel) {
        // The default context writes configScheme and billRelation as "false" and adds no
        // procDefId.
        return convertBpmnModelToNode(bpmnModel, new GraphCodecContext(bpmnModel)).asXML();
    }

    /**
     * The element types the designer of the model type ("WorkflowModel" or "BizFlowModel") offers:
     * one category "bpmn" with the process ("Diagram") and the built-in stencil types, their
     * settings and the form that configures them (the name of their "configureFormId" setting:
     * wf_process_propconf for the process, wf_&lt;type&gt;_propconf for a node); null for any other
     * model type.
     */
    public static DomainModelType getDomainType(String modelType) {
        // Only the two designer model types are served; anything else, null included, gives null.
        if (!"WorkflowModel".equals(modelType) && !"BizFlowModel".equals(modelType)) {
            return null;
        }
        List<ElementType> types = new ArrayList<>();
        List<Property> processProperties = new ArrayList<>();
        processProperties.add(new Property("configureFormId", null, "wf_process_propconf", null, null));
        // the process's variables panel keeps its rows in the variable group, where the model's readers read them
        processProperties.add(new Property("variables", "variableGroup", "variables", null, null));
        // its start-up condition, set on its panel, where the model's readers read it
        processProperties.add(new Property("startupcondrule", null, "startupcondrule", null, null));
        types.add(new ElementType("Diagram", new LocaleString("Diagram"), "Diagram", true, false, processProperties));
        // The TreeSet sorts the built-in types by name and drops repeats, so the element order is
        // stable. Diagram is skipped because it was already added with its own settings.
        for (String stencilType : new java.util.TreeSet<>(ModelConfigUtil.getBuiltInStencilTypes())) {
            if ("Diagram".equals(stencilType)) {
                continue;
            }
            List<Property> properties = getNodeProperties(modelType, stencilType);
            // Example: "UserTask" → "wf_usertask_propconf", lowercased with Locale.ROOT.
            properties.add(new Property("configureFormId", null,
                    "wf_" + stencilType.toLowerCase(Locale.ROOT) + "_propconf", null, null));
            // The two flags are true only for SequenceFlow and for SubProcess respectively, while
            // the Diagram entry passes true and false.
            types.add(new ElementType(stencilType, new LocaleString(stencilType), stencilType,
                    "SequenceFlow".equals(stencilType), "SubProcess".equals(stencilType), properties));
        }
        return new DomainModelType(modelType,
                Collections.singletonList(new Category("bpmn", "bpmn", "bpmn", true, types)));
    }

}
