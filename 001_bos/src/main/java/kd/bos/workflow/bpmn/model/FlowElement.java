/*
 * Base of the elements of a process, holding name, number, type, style, icon, decision options,
 * listeners and a free map of extra data. Settings can be read by name: getPropertyValue matches a
 * declared field of the runtime class or its superclasses and otherwise falls back to datas.
 * getCustomPropValue reads a flow node's custom parameters instead.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.lang.reflect.Field;

public abstract class FlowElement extends BaseElement implements HasExecutionListeners, WorkflowElement {

    protected GraphIcon icon;

    /**
     * Extra values by key, read by getPropertyValue for names that match no field. The map is
     * live, so changes made through getDatas land here.
     */
    protected Map<String, Object> datas = new HashMap<>();

    public Map<String, Object> getDatas() {
        return datas;
    }

    public void setIcon(GraphIcon icon) {
        this.icon = icon;
    }

    protected String name;

    public void setName(String name) {
        this.name = name;
    }

    protected String style;

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    protected String type;

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    protected boolean addSign;

    public boolean isAddSign() {
        return addSign;
    }

    public void setAddSign(boolean addSign) {
        this.addSign = addSign;
    }

    protected String number;

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    protected List<ActivitiListener> executionListeners;

    public List<ActivitiListener> getExecutionListeners() {
        return executionListeners;
    }

    protected String bizIdentifyKey;

    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    /**
     * Starts empty; the setter may replace it with any list, null included.
     */
    protected List<DecisionOption> decisionOptions = new ArrayList<>();

    public List<DecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(List<DecisionOption> decisionOptions) {
        this.decisionOptions = decisionOptions;
    }

    protected String documentation;
    public String getDocumentation() {
        return documentation;
    }

    public void setExecutionListeners(List<ActivitiListener> executionListeners) {
        this.executionListeners = executionListeners;
    }

    /** The value of the node's custom parameter with that number; null when it has none. */
    public Object getCustomPropValue(String propertyName) {
        // Only flow nodes carry custom parameters. For any other element, or for a null list or a
        // null name, the result is null. Null entries are skipped, and the first match in list
        // order wins.
        if (this instanceof FlowNode && ((FlowNode) this).getCustomParams() != null) {
            for (CustomParam customParam : ((FlowNode) this).getCustomParams()) {
                if (customParam != null && propertyName != null && propertyName.equals(customParam.getNumber())) {
                    return customParam.getValue();
                }
            }
        }
        return null;
    }

    /**
     * The value of the element's setting with this name (as the designer names it, any case);
     * a name that is no setting of the element is looked up in its datas.
     */
    public Object getPropertyValue(String propertyName) {
        // Walks from the runtime class up to just below Object, so a subclass field hides a
        // same-named field further up. A matching field that holds null returns null, and datas is
        // then not consulted. Example: "NAME" matches the field name.
        for (Class<?> type = getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equalsIgnoreCase(propertyName)) {
                    try {
                        // setAccessible lets protected and private fields be read. A refused
                        // access is rethrown unchecked as IllegalStateException.
                        field.setAccessible(true);
                        return field.get(this);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return datas.get(propertyName);
    }

}
