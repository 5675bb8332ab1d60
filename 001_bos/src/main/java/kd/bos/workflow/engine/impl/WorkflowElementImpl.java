/*
 * Builds a serializable snapshot of the flow element that an execution is currently at. The
 * constructor does all the work: it copies the element's identity fields, then loads the element
 * type's property list from the domain model that matches the execution's process type. It keeps
 * only the values that are base data types or whitelisted, and turns any custom parameters into a
 * map keyed by number. The getters just read what was captured, and a null execution or element
 * leaves every field null.
 */
package kd.bos.workflow.engine.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.CustomParam;
import kd.bos.workflow.engine.WfUtils;

/**
 * 工作流程元素实现
 */
public class WorkflowElementImpl implements WorkflowElement, Serializable {

	private static final long serialVersionUID = -8159105836185224868L;

	private String id;
	private String number;
	private String name;
	private String type;
	private String bizIdentifyKey;
	/**
	 * Names of properties kept even when their value is not a base data type; filled before
	 * initPropertiesMap reads it.
	 */
	private Set<String> whiteListProps = new HashSet<>();

	private Map<String, Serializable> propertiesMap;// 基础类型或白名单指定的属性名和值
	/**
	 * Stays null unless a non-null customParams value was captured.
	 */
	private Map<String, Object> customPropMap;// 自定义属性的编号和值

	public WorkflowElementImpl(AgentExecution execution) {
		if (execution == null)
			return;

		WorkflowElement element = execution.getCurrentFlowElement();
		if (element == null)
			return;

		this.id = element.getId();
		this.number = element.getNumber();
		this.name = element.getName();
		this.type = element.getType();
		this.bizIdentifyKey = element.getBizIdentifyKey();

		// Must run before initPropertiesMap, otherwise a customParams list, which is not a base
		// type, would be filtered out.
		initWhiteListProps();
		initPropertiesMap(execution, element);
	}

	private void initWhiteListProps() {
		whiteListProps.add("customParams");
	}

	private void initPropertiesMap(AgentExecution execution, WorkflowElement element) {
		// Resolves process type to model type to domain model; when no domain model is found,
		// propertiesMap stays null and getPropertyValue returns null for every name.
		String processType = (String) execution.getVariable("processType");
		String modelType = GraphCodecUtils.getModelTypeByProcessType(processType);
		DomainModelType domainModelType = GraphCodecUtils.getDomainType(modelType);
		if (domainModelType == null)
			return;

		ElementType elementType = domainModelType.getElementType(this.type);
		if (elementType == null) {
			// 扩展节点，通过继承类型获取元素
			String parent = ModelConfigUtil.getExtendNodeInheritStencilType(this.type);
			elementType = domainModelType.getElementType(parent);
			// If neither the type nor its inherited stencil type is known, nothing is captured.
			if (elementType == null)
				return;
		}

		List<Property> properties = elementType.getProperties();
		propertiesMap = new HashMap<>(properties.size());
		for (Property prop : properties) {

			String propertyName = prop.getPropertyName();
			// Grouped properties are keyed as group and name joined by a dot, e.g. group "base"
			// with property "x" gives "base.x", so callers of getPropertyValue must use that
			// combined key.
			if (!WfUtils.isEmpty(prop.getGroupId())) {
				propertyName = String.format("%s.%s", prop.getGroupId(), propertyName);
			}

			Object value = GraphCodecUtils.safeGetPropertyValue(element, propertyName);
			// Skipping nulls means the map never holds a null value, so a null lookup result
			// always means "not captured".
			if (value == null)
				continue;

			// 仅获取基础类型的属性或白名单中指定的属性
			if (GraphCodecUtils.isBaseDataType(value.getClass()) || whiteListProps.contains(propertyName)) {
				// Non-serializable values are dropped even when whitelisted, because the whole
				// object must serialize.
				if (value instanceof Serializable) {
					propertiesMap.put(propertyName, (Serializable) value);// 需要序列化返回
				}
			}
		}

		// 获取自定义属性
		Object customParamsObj = propertiesMap != null ? propertiesMap.get("customParams") : null;
		if (customParamsObj != null) {
			@SuppressWarnings("unchecked")
			List<CustomParam> customParamsList = (List<CustomParam>) customParamsObj;
			customPropMap = new HashMap<>(customParamsList.size());
			for (CustomParam customParam : customParamsList) {
				// Parameters sharing a number overwrite each other, so the last one in list order
				// wins.
				customPropMap.put(customParam.getNumber(), customParam.getValue());
			}
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getBizIdentifyKey() {
		return bizIdentifyKey;
	}

	/**
	 * 获取属性值，基础类型属性或白名单中指定的属性返回属性值，否则返回null
	 */
	public Object getPropertyValue(String propertyName) {
		return propertiesMap != null ? propertiesMap.get(propertyName) : null;
	}

	/**
	 * 获取自定义属性值
	 */
	public Object getCustomPropValue(String propertyName) {
		return customPropMap != null ? customPropMap.get(propertyName) : null;
	}

}
