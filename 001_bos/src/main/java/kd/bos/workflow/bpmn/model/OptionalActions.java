/*
 * Groups the optional operations and decision items of a workflow element as two lists of
 * OptionalOperation. clone creates an empty instance and fills it through setValues.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 可选操作
 * 
 */
public class OptionalActions extends BaseElement {

	/**
	 * 操作处理
	 */
	private List<OptionalOperation> optionalOperations = new ArrayList<>();

	/**
	 * 决策项处理
	 */
	private List<OptionalOperation> optionalDecisionItems = new ArrayList<>();

	public List<OptionalOperation> getOptionalOperations() {
		return this.optionalOperations;
	}

	public void setOptionalOperations(List<OptionalOperation> optionalOperations) {
		this.optionalOperations = optionalOperations;
	}

	public List<OptionalOperation> getOptionalDecisionItems() {
		return this.optionalDecisionItems;
	}

	public void setOptionalDecisionItems(List<OptionalOperation> optionalDecisionItems) {
		this.optionalDecisionItems = optionalDecisionItems;
	}

	@Override
	public OptionalActions clone() {
		OptionalActions optionalActions = new OptionalActions();
		optionalActions.setValues(this);
		return optionalActions;
	}

	/**
	 * Copies the base fields, then gives this object new lists holding the same OptionalOperation
	 * objects as the source. Adding or removing entries in one object does not affect the other,
	 * but edits to an entry are seen by both. A null or empty source list leaves this object's
	 * list as it was, which for a fresh clone is its own empty list.
	 */
	public void setValues(OptionalActions otherOptionalActions) {
		super.setValues(otherOptionalActions);
		List<OptionalOperation> optionalOperations = otherOptionalActions.getOptionalOperations();
		if (optionalOperations != null && !optionalOperations.isEmpty()) {
			List<OptionalOperation> tempOptionalOperations = new ArrayList<>(optionalOperations.size());
			for (OptionalOperation optionalOperation : optionalOperations) {
				tempOptionalOperations.add(optionalOperation);
			}
			this.setOptionalOperations(tempOptionalOperations);
		}
		List<OptionalOperation> optionalDecisionItems = otherOptionalActions.getOptionalDecisionItems();
		if (optionalDecisionItems != null && !optionalDecisionItems.isEmpty()) {
			List<OptionalOperation> tempOptionalDecisionItems = new ArrayList<>(optionalDecisionItems.size());
			for (OptionalOperation optionalDecisionItem : optionalDecisionItems) {
				tempOptionalDecisionItems.add(optionalDecisionItem);
			}
			this.setOptionalDecisionItems(tempOptionalDecisionItems);
		}
	}

}
