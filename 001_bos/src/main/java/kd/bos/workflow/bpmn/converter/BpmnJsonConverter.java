/*
 * Converts between the engine's BpmnModel and the designer's JSON by reflection.
 * convertToBpmnModel builds one Process: it maps each flow to its source from the shapes' outgoing
 * lists, turns each child shape into an element through its stencil, fills its fields through
 * readProperties, fromNode and readRow, records the base data and conditions it holds, and finally
 * hangs the flows on their nodes. convertToJson writes the main process back through
 * writeProperties, toNode and rowNode. fieldsOf and isLink decide on both sides which fields count
 * as settings, so a field left out there is neither written nor read. Only the main process is
 * converted.
 */
package kd.bos.workflow.bpmn.converter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.lang.Lang;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AutoCoordinate;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.Event;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.bpmn.model.basedata.BaseDataRecord;
import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

/**
 * Reads and writes the designer's model JSON: the diagram's resourceId, stencil and properties
 * (the process settings, its key under process_id), and one child shape per element with its
 * resourceId, stencil id, properties (named as the model's fields), outgoing flows, a flow's
 * target and the bounds of the shape. Events carry their kind in the stencil id
 * (StartSignalEvent, EndNoneEvent, BoundaryErrorEvent, ...).
 */
public class BpmnJsonConverter {

    /**
     * A value or a field type whose class name starts with this prefix is treated as a nested
     * settings bean and is written and read field by field.
     */
    private static final String MODEL_PACKAGE = "kd.bos.workflow";

    /**
     * Only the kinds listed in DEFINITIONS get a definition; None and Terminate events are created
     * without one, and a Terminate event keeps its stencil only through the element type stored
     * when it was read.
     */
    private static final String[] EVENT_KINDS = { "None", "Signal", "Error", "Compensate", "Cancel", "Terminate" };

    /**
     * Kind name to definition class, used by createElement to build an event and by stencilOf to
     * name it back.
     */
    private static final Map<String, Class<? extends EventDefinition>> DEFINITIONS = new HashMap<>();

    static {
        DEFINITIONS.put("Signal", SignalEventDefinition.class);
        DEFINITIONS.put("Error", ErrorEventDefinition.class);
        DEFINITIONS.put("Compensate", CompensateEventDefinition.class);
        DEFINITIONS.put("Cancel", CancelEventDefinition.class);
    }

    /** The settings holding base data that BaseDataHelper records through the processor of their type. */
    private static final Map<Class<?>, String> BASE_DATA = new HashMap<>();

    static {
        BASE_DATA.put(Circulate.class, "circulate");
        BASE_DATA.put(AutoCoordinate.class, "autoCoordinate");
        BASE_DATA.put(ParticipantRangeSettingModel.class, "participantRange");
        BASE_DATA.put(ExpireOperation.class, "expireOperation");
    }

    /**
     * One mapper per converter instance builds every node it writes and converts the plain values
     * it reads.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public BpmnModel convertToBpmnModel(JsonNode modelNode) {
        BpmnModel model = new BpmnModel();
        Process process = new Process();
        // path() never returns null; a missing properties object is a missing node, which
        // readProperties ignores because it is not an object.
        JsonNode processProps = modelNode.path("properties");
        readProperties(process, processProps);
        // the designer keeps the process's variables (its variables panel's rows) in their group
        readProperties(process, processProps.path("variableGroup"));
        process.setId(text(modelNode.path("resourceId")));
        if (processProps.hasNonNull("process_id")) {
            process.setNumber(processProps.get("process_id").asText());
        }
        // A flow shape does not name its source; the source shape lists it under outgoing, so
        // every flow's source is collected first, before any element is built, because a flow may
        // come before its source in the list.
        Map<String, String> flowSources = new HashMap<>();
        for (JsonNode shape : modelNode.path("childShapes")) {
            for (JsonNode out : shape.path("outgoing")) {
                flowSources.put(text(out.path("resourceId")), text(shape.path("resourceId")));
            }
        }
        for (JsonNode shape : modelNode.path("childShapes")) {
            String stencil = text(shape.path("stencil").path("id"));
            // A stencil no class matches gives null, and the whole shape, bounds included, is
            // dropped.
            FlowElement element = createElement(stencil);
            if (element == null) {
                continue;
            }
            readProperties(element, shape.path("properties"));
            if (element instanceof FlowNode && ((FlowNode) element).getJoin() == null) {
                // a node with no join setting (the wizard's, one drawn new) is no join, as the engine reads a node
                ((FlowNode) element).setJoin(false);
            }
            // The id is set after the properties are read, because fieldsOf leaves out an
            // element's id field, and before the element joins the process, where linkFlows looks
            // elements up by id.
            element.setId(text(shape.path("resourceId")));
            recordBaseData(process, element);
            // The raw stencil is kept as the element type, which stencilOf falls back on for an
            // event without definitions.
            element.setType(stencil);
            if (element instanceof SequenceFlow) {
                SequenceFlow flow = (SequenceFlow) element;
                flow.setSourceRef(flowSources.get(element.getId()));
                flow.setTargetRef(text(shape.path("target").path("resourceId")));
            }
            process.addFlowElement(element);
            JsonNode bounds = shape.path("bounds");
            // For example, upperLeft (100, 40) and lowerRight (260, 120) give x 100, y 40, width
            // 160 and height 80; a shape without upperLeft gets no graphic info.
            if (bounds.has("upperLeft")) {
                GraphicInfo info = new GraphicInfo();
                info.setX(bounds.path("upperLeft").path("x").asInt());
                info.setY(bounds.path("upperLeft").path("y").asInt());
                info.setWidth(bounds.path("lowerRight").path("x").asInt() - info.getX());
                info.setHeight(bounds.path("lowerRight").path("y").asInt() - info.getY());
                model.addGraphicInfo(element.getId(), info);
            }
        }
        // Flows are linked only after every element is in the process, since a flow may name nodes
        // that come later in the list.
        linkFlows(process);
        model.addProcess(process);
        return model;
    }

    /**
     * Every setting of the element that refers to base data becomes a record of the process, also one held within
     * another setting (a circulation's, a time control's): a node's participant rows, a notice, a circulation, an
     * automatic coordination, a participant range, an expiry operation and a conditional rule.
     */
    private void recordBaseData(Process process, FlowElement element) {
        recordBaseData(process, element, element);
    }

    /**
     * Every settings field is checked, each collection item on its own. The first three tests
     * exclude each other, but a conditional rule is recorded whatever else it is, and any nested
     * bean that is not a flow element is searched in turn, with the outer element kept as the
     * records' owner.
     */
    private void recordBaseData(Process process, FlowElement element, BaseElement bean) {
        for (Field field : fieldsOf(bean.getClass())) {
            Object value = get(field, bean);
            List<Object> values = new ArrayList<>();
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else {
                values.add(value);
            }
            for (Object item : values) {
                if (item instanceof IBaseData) {
                    process.addBaseDataRecord(((IBaseData) item).getBaseDataType(),
                            new BaseDataRecord(element, field.getName(), item));
                } else if (item != null && BASE_DATA.containsKey(item.getClass())) {
                    // The lookup is by exact class, so a subclass of a listed setting is not
                    // recorded under its type.
                    process.addBaseDataRecord(BASE_DATA.get(item.getClass()), new BaseDataRecord(element, field.getName(), item));
                } else if (item instanceof ParticipatantModel && ((ParticipatantModel) item).getParticipant() != null) {
                    // the participant processor takes the node's participant rows
                    process.addBaseDataRecord("participant",
                            new BaseDataRecord(element, field.getName(), ((ParticipatantModel) item).getParticipant()));
                }
                if (item instanceof ConditionalRuleEntity) {
                    process.addBaseDataRecord("conditionRule", new BaseDataRecord(element, field.getName(), item));
                    // the element's own conditions are the parts a scheme may replace
                    if (bean == element) {
                        process.addDynamicModelPartial("condition", new DynamicModelPartial(element, item));
                    }
                }
                if (item instanceof BaseElement && !(item instanceof FlowElement)) {
                    recordBaseData(process, element, (BaseElement) item);
                }
            }
        }
    }

    /** An entity's (a conditional rule's) values go into its row; a list of objects (its entries) becomes entry rows. */
    private static void readRow(DynamicObject row, JsonNode node) {
        // Each JSON field is set on the row by kind: arrays become entry rows of a type named by
        // the key, numbers and booleans keep their kind, objects become texts or rows, and nulls
        // are skipped.
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            JsonNode value = field.getValue();
            if (value.isArray()) {
                // The collection the row already has is filled in place with one new row per array
                // element.
                DynamicObjectCollection rows = row.getDynamicObjectCollection(field.getKey());
                for (JsonNode element : value) {
                    DynamicObject entry = new DynamicObject(new DynamicObjectType(field.getKey()));
                    readRow(entry, element);
                    rows.add(entry);
                }
                // set as well, so that the row's type has the list, as rowNode writes the type's properties
                row.set(field.getKey(), rows);
            } else if (value.isNumber()) {
                row.set(field.getKey(), value.numberValue());
            } else if (value.isBoolean()) {
                row.set(field.getKey(), value.booleanValue());
            } else if (value.isObject()) {
                // a text by language (a rule's showtext) is kept as one, as the entity reads it and toNode writes it;
                // another object (a participant's condrule) is a row, as the entity reads it (getDynamicObject)
                LocaleString text = new LocaleString();
                value.fields().forEachRemaining(entry -> text.put(entry.getKey(), entry.getValue().asText()));
                // An object is read as a text only when every key is exactly the name of a Lang
                // constant; an empty object also passes allMatch and is stored as an empty text.
                if (text.keySet().stream().allMatch(lang -> Lang.from(lang).name().equals(lang))) {
                    row.set(field.getKey(), text);
                } else {
                    DynamicObject entry = new DynamicObject(new DynamicObjectType(field.getKey()));
                    readRow(entry, value);
                    row.set(field.getKey(), entry);
                }
            } else if (!value.isNull()) {
                // Other scalar values are stored as their text; a value that is not a scalar is
                // stored as its JSON text.
                row.set(field.getKey(), value.isValueNode() ? value.asText() : value.toString());
            }
        }
    }

    /** Hangs every sequence flow on the nodes it leaves and enters; a flow ticked default is its source's default flow. */
    private void linkFlows(Process process) {
        for (FlowElement element : process.getFlowElementList()) {
            if (element instanceof BoundaryEvent) {
                // A boundary event is added to the activity it is attached to; when that id names
                // no activity it is left unattached.
                FlowElement attached = process.getFlowElement(((BoundaryEvent) element).getAttachedToRefId());
                if (attached instanceof Activity) {
                    ((Activity) attached).getBoundaryEvents().add((BoundaryEvent) element);
                }
            }
            if (element instanceof SequenceFlow) {
                SequenceFlow flow = (SequenceFlow) element;
                // A flow whose source or target id is missing or unknown gets a null element on
                // that side and is hung only on the side that resolves.
                FlowElement source = process.getFlowElement(flow.getSourceRef());
                FlowElement target = process.getFlowElement(flow.getTargetRef());
                flow.setSourceFlowElement(source);
                flow.setTargetFlowElement(target);
                if (source instanceof FlowNode) {
                    ((FlowNode) source).getOutgoingFlows().add(flow);
                    // When more than one outgoing flow is ticked default, the last one in the
                    // element list wins.
                    if (flow.isDefaultFlow()) {
                        ((FlowNode) source).setDefaultFlow(flow.getId());
                    }
                }
                if (target instanceof FlowNode) {
                    ((FlowNode) target).getIncomingFlows().add(flow);
                }
            }
        }
    }

    public ObjectNode convertToJson(BpmnModel model) {
        ObjectNode root = mapper.createObjectNode();
        Process process = model.getMainProcess();
        // Without a main process the result has a null resourceId, empty properties and no child
        // shapes.
        root.put("resourceId", process == null ? null : process.getId());
        root.putObject("stencil").put("id", "BPMNDiagram");
        ObjectNode processProps = process == null ? mapper.createObjectNode() : writeProperties(process);
        if (process != null) {
            // The key is written here by hand because isLink leaves the process's number out of
            // the properties.
            processProps.put("process_id", process.getNumber());
            // the designer and the model's readers read the process's variables (its variables panel's rows) in their group
            JsonNode variables = processProps.remove("variables");
            if (variables != null) {
                // The variables setting, which toNode writes as text, is parsed so the group holds
                // the JSON itself; when it is read back, fromNode turns the group's value into
                // text again for a String field.
                processProps.putObject("variableGroup").set("variables", mapper.valueToTree(JSON.parse(variables.asText())));
            }
        }
        root.set("properties", processProps);
        ArrayNode shapes = root.putArray("childShapes");
        if (process == null) {
            return root;
        }
        for (FlowElement element : process.getFlowElementList()) {
            ObjectNode shape = shapes.addObject();
            shape.put("resourceId", element.getId());
            shape.putObject("stencil").put("id", stencilOf(element));
            shape.set("properties", writeProperties(element));
            ArrayNode outgoing = shape.putArray("outgoing");
            // Every element is scanned for each shape, so a shape lists exactly the flows whose
            // sourceRef is its id, the list that reading turns back into flow sources.
            for (FlowElement other : process.getFlowElementList()) {
                if (other instanceof SequenceFlow && element.getId().equals(((SequenceFlow) other).getSourceRef())) {
                    outgoing.addObject().put("resourceId", other.getId());
                }
            }
            if (element instanceof SequenceFlow) {
                shape.putObject("target").put("resourceId", ((SequenceFlow) element).getTargetRef());
            }
            // An element without graphic info is written without bounds and so is read back
            // without any.
            GraphicInfo info = model.getGraphicInfo(element.getId());
            if (info != null) {
                ObjectNode bounds = shape.putObject("bounds");
                bounds.putObject("upperLeft").put("x", info.getX()).put("y", info.getY());
                bounds.putObject("lowerRight").put("x", info.getX() + info.getWidth())
                        .put("y", info.getY() + info.getHeight());
            }
        }
        return root;
    }

    private FlowElement createElement(String stencil) {
        if (stencil == null) {
            return null;
        }
        // Event stencils are tried first: "BoundaryErrorEvent" gives a BoundaryEvent with an
        // ErrorEventDefinition, and "StartNoneEvent" gives a StartEvent without a definition.
        for (String position : new String[] { "Start", "End", "Boundary" }) {
            for (String kind : EVENT_KINDS) {
                if (stencil.equals(position + kind + "Event")) {
                    Event event = "Start".equals(position) ? new StartEvent()
                            : "End".equals(position) ? new EndEvent() : new BoundaryEvent();
                    Class<? extends EventDefinition> definition = DEFINITIONS.get(kind);
                    if (definition != null) {
                        event.getEventDefinitions().add(newInstance(definition));
                    }
                    return event;
                }
            }
        }
        try {
            // Any other stencil is taken as a class name in StartEvent's package; an unknown,
            // abstract or non-element class gives null and the shape is skipped.
            Class<?> type = Class.forName(StartEvent.class.getPackage().getName() + "." + stencil);
            return FlowElement.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())
                    ? (FlowElement) newInstance(type) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private String stencilOf(FlowElement element) {
        // Only start, end and boundary events get a composed stencil, and only their first
        // definition names the kind. For example, a StartEvent with a SignalEventDefinition gives
        // "StartSignalEvent". An EndEvent without definitions returns its stored type when that
        // begins with "End" and otherwise gives "EndNoneEvent".
        if (element instanceof Event && !(element.getClass().getSimpleName().startsWith("Event"))) {
            String position = element instanceof StartEvent ? "Start" : element instanceof EndEvent ? "End"
                    : element instanceof BoundaryEvent ? "Boundary" : null;
            if (position != null) {
                String kind = "None";
                List<EventDefinition> definitions = ((Event) element).getEventDefinitions();
                if (definitions != null && !definitions.isEmpty()) {
                    for (Map.Entry<String, Class<? extends EventDefinition>> entry : DEFINITIONS.entrySet()) {
                        if (entry.getValue().isInstance(definitions.get(0))) {
                            kind = entry.getKey();
                        }
                    }
                } else if (element.getType() != null && element.getType().startsWith(position)) {
                    return element.getType();
                }
                return position + kind + "Event";
            }
        }
        return element.getClass().getSimpleName();
    }

    private ObjectNode writeProperties(Object bean) {
        ObjectNode props = mapper.createObjectNode();
        if (bean instanceof FlowElement || bean instanceof Process) {
            // an element's settings carry its own id, where the program reads it (itemId)
            props.put("itemId", ((BaseElement) bean).getId());
        }
        for (Field field : fieldsOf(bean.getClass())) {
            Object value = get(field, bean);
            if (value != null) {
                // a joint audit's voting settings are kept in their group, where its panel and readProperties read them
                boolean vote = bean instanceof YunzhijiaTask
                        && List.of("signType", "businessModel", "passtype", "passfraction", "customClassName").contains(field.getName());
                // an automatic node's services likewise in theirs, where its panel reads them
                boolean service = bean instanceof AutoTask && List.of("extItf", "entityId").contains(field.getName());
                (vote ? props.withObjectProperty("dountersign") : service ? props.withObjectProperty("service") : props)
                        .set(field.getName(), toNode(value));
            }
        }
        return props;
    }

    private JsonNode toNode(Object value) {
        // Must come before the Map test, because a locale text is itself copied as a map here and
        // would otherwise lose its kind on reading.
        if (value instanceof ILocaleString) {
            return mapper.valueToTree(new LinkedHashMap<>((ILocaleString) value));
        }
        if (value instanceof Collection) {
            ArrayNode array = mapper.createArrayNode();
            for (Object item : (Collection<?>) value) {
                array.add(item == null ? null : toNode(item));
            }
            return array;
        }
        if (value instanceof Map) {
            ObjectNode object = mapper.createObjectNode();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.set(String.valueOf(entry.getKey()), entry.getValue() == null ? null : toNode(entry.getValue()));
            }
            return object;
        }
        // Must come before the model-package test, since an entity's class would otherwise be
        // written field by field instead of as its row.
        if (value instanceof Entity) {
            // a setting kept in a row (a participant, a condition) is written as its row, as readRow reads it
            return rowNode(((Entity) value).getDynamicObject());
        }
        if (value instanceof DynamicObject) {
            return rowNode((DynamicObject) value);
        }
        // Enums fall through to the mapper, which writes them as their name.
        if (value.getClass().getName().startsWith(MODEL_PACKAGE) && !(value instanceof Enum)) {
            return writeProperties(value);
        }
        return mapper.valueToTree(value);
    }

    /** The values of an entity's row (its entry rows as lists), as readRow takes them. */
    private ObjectNode rowNode(DynamicObject row) {
        ObjectNode object = mapper.createObjectNode();
        // Every property of the row's type is written: entry collections become arrays of rows,
        // and null values are left out.
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            Object value = row.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                ArrayNode rows = object.putArray(property.getName());
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    rows.add(rowNode(entry));
                }
            } else if (value != null) {
                object.set(property.getName(), toNode(value));
            }
        }
        return object;
    }

    private void readProperties(Object bean, JsonNode props) {
        if (props == null || !props.isObject()) {
            return;
        }
        for (Field field : fieldsOf(bean.getClass())) {
            // A setting is named as its field; the parts the wizard, the panels and templates build name
            // some in another case (businessid, a notice's sendEvt). The designer keeps a joint audit's settings
            // under "dountersign", an automatic node's services under "service".
            JsonNode node = props.path("dountersign").get(field.getName());
            if (node == null) {
                node = props.path("service").get(field.getName());
            }
            if (node == null) {
                node = props.get(field.getName());
            }
            // The case-insensitive scan runs only when every exact lookup missed, so "businessid"
            // fills a field named businessId.
            for (Iterator<String> names = props.fieldNames(); node == null && names.hasNext();) {
                String name = names.next();
                node = name.equalsIgnoreCase(field.getName()) ? props.get(name) : null;
            }
            // A missing or null setting leaves the field as the constructor set it.
            if (node != null && !node.isNull()) {
                set(field, bean, fromNode(node, field.getGenericType()));
            }
        }
    }

    private Object fromNode(JsonNode node, Type type) {
        // Type variables and wildcards fall back to Object, so the mapper decides their value.
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (ILocaleString.class.isAssignableFrom(raw)) {
            LocaleString text = new LocaleString();
            if (node.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> it = node.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> entry = it.next();
                    text.put(entry.getKey(), entry.getValue().asText());
                }
            } else {
                // A plain value becomes the text's locale value instead of a per-language map.
                text.setLocaleValue(node.asText());
            }
            return text;
        }
        if (Collection.class.isAssignableFrom(raw) && node.isArray()) {
            // Only arrays are read as lists, each item typed by the list's first type argument;
            // the result is always an ArrayList.
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
                    : Object.class;
            List<Object> list = new ArrayList<>();
            for (JsonNode element : node) {
                list.add(fromNode(element, item));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(raw) && node.isObject()) {
            Type value = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1]
                    : Object.class;
            Map<String, Object> map = new LinkedHashMap<>();
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                map.put(entry.getKey(), fromNode(entry.getValue(), value));
            }
            return map;
        }
        // The rule is declared by its interface, so it is built as the implementation that can be
        // instantiated.
        if (raw == ConditionalRuleEntity.class) {
            raw = ConditionalRuleEntityImpl.class;
        }
        // Checked before the model-package case, since entities live in that package but keep
        // their values in a row.
        if (AbstractEntity.class.isAssignableFrom(raw) && !Modifier.isAbstract(raw.getModifiers()) && node.isObject()) {
            // a setting kept in a row (a participant of a node, a condition) is read into its row
            AbstractEntity entity = (AbstractEntity) newInstance(raw);
            readRow(entity.getDynamicObject(), node);
            return entity;
        }
        if (raw.getName().startsWith(MODEL_PACKAGE) && !raw.isInterface() && !raw.isEnum()
                && !Modifier.isAbstract(raw.getModifiers()) && node.isObject()) {
            Object bean = newInstance(raw);
            readProperties(bean, node);
            return bean;
        }
        if (raw == String.class) {
            // A String field given an object or array keeps it as JSON text, which is how the
            // variable group reads back as text.
            return node.isValueNode() ? node.asText() : node.toString();
        }
        try {
            // Anything the mapper cannot convert becomes null, and set then keeps a primitive
            // field at its default.
            return mapper.treeToValue(node, raw);
        } catch (Exception e) {
            return null;
        }
    }

    /** The settings of a model class: its non-static fields, the engine's links (a node's default flow: its flow ticked default) left out. */
    private List<Field> fieldsOf(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Walks up the class chain, the subclass's fields first; setAccessible is needed because
        // the model's fields are private.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // an element's id is its shape's resourceId; a list row (a decision option) keeps its own
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || Modifier.isFinal(mod) || isLink(field)
                        || "id".equals(field.getName()) && (FlowElement.class.isAssignableFrom(type) || type == Process.class)) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private boolean isLink(Field field) {
        String name = field.getName();
        // Runtime links, the flow references rebuilt by linkFlows, the records gathered by
        // recordBaseData, and the values carried by the stencil or process_id are left out. So is
        // any field declared in a class that is neither a BaseElement nor inside the model
        // package.
        return "behavior".equals(name) || "incomingFlows".equals(name)
                || "outgoingFlows".equals(name) || "sourceFlowElement".equals(name)
                || "targetFlowElement".equals(name) || "flowElementList".equals(name)
                || "flowElementMap".equals(name) || "forkJoinModels".equals(name)
                || "boundaryNodes".equals(name) || "baseData".equals(name) || "dynamicModelPartial".equals(name) || "boundaryEvents".equals(name) || "sourceRef".equals(name) || "targetRef".equals(name)
                || ("type".equals(name) && FlowElement.class.isAssignableFrom(field.getDeclaringClass()))
                || ("number".equals(name) && field.getDeclaringClass() == Process.class)
                || ("defaultFlow".equals(name) && field.getDeclaringClass() == FlowNode.class)
                // an event's definitions are the kind its stencil names (createElement, stencilOf)
                || ("eventDefinitions".equals(name) && field.getDeclaringClass() == Event.class)
                || (!BaseElement.class.isAssignableFrom(field.getDeclaringClass())
                        && !field.getDeclaringClass().getName().startsWith(MODEL_PACKAGE));
    }

    private static Object get(Field field, Object bean) {
        try {
            return field.get(bean);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object bean, Object value) {
        // A null value for a primitive field is skipped, so the field keeps its default instead of
        // failing.
        if (value == null && field.getType().isPrimitive()) {
            return;
        }
        try {
            field.set(bean, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // A value of the wrong type for the field is reported with the field's name.
            throw new IllegalStateException("cannot set " + field.getName(), e);
        }
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    private static String text(JsonNode node) {
        // A missing or null node gives null; numbers and booleans are returned as their text.
        return node == null || node.isMissingNode() || node.isNull() ? null : node.asText();
    }
}
