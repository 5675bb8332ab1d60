/*
 * A plain holder with no logic: it pairs a decision option with the names of the bill operations
 * run on approval and on recall, and each field stays null until its setter is called.
 */
package kd.bos.workflow.design.plugin;

import kd.bos.workflow.bpmn.model.DecisionOption;

/**
 * 建模向导中一个节点决策项的配置：决策项，及通过、撤回时执行的单据操作
 */
public class NodeConfig {

	private DecisionOption decisionOption;
	private String operation;
	private String recallOperation;

	public DecisionOption getDecisionOption() {
		return decisionOption;
	}

	public void setDecisionOption(DecisionOption decisionOption) {
		this.decisionOption = decisionOption;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getRecallOperation() {
		return recallOperation;
	}

	public void setRecallOperation(String recallOperation) {
		this.recallOperation = recallOperation;
	}
}
