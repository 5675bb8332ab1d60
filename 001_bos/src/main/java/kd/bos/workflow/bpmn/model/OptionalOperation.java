/*
 * Named operation element; clone makes a new instance and copies the BaseElement fields and the
 * name through setValues.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 可选操作
 * 
 */
public class OptionalOperation extends BaseElement {

	/**
	 * 操作名称
	 */
	private String name;

	/**
	 * 操作名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public OptionalOperation clone() {
		OptionalOperation optionalOperation = new OptionalOperation();
		optionalOperation.setValues(this);
		return optionalOperation;
	}

	public void setValues(OptionalOperation otherOptionalOperation) {
		super.setValues(otherOptionalOperation);
		setName(otherOptionalOperation.getName());
	}

}
