/*
 * Describes one node of a workflow process model: its entry and exit strategies, branch flags,
 * exclusivity, custom parameters, a runtime behavior object, and the sequence flows that enter and
 * leave it. Graph walkers such as OrderedNodesInfo move between nodes through getIncomingFlows and
 * getOutgoingFlows, so those lists are the links between nodes. setValues copies another node into
 * this one. It clones the flows, parameters and control intensity and shares the behavior object.
 * Subclasses reach all of this state through the protected fields.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public abstract class FlowNode extends FlowElement implements IntermediateThrow {

	/** 出口策略：一次只进一个，可以是任意一个孔。全部到达后退通知，保持同步 */
	public static final String OUTSET_LEAVEWHENALLMEET = "leavewhenallmeet";

	/** 出口策略：一次只进一个，可以是任意一个孔， 全部到达后退通知，不进行汇聚 */
	public static final String OUTSET_LEAVEWITHALLNOTJOIN = "leavewithallnotjoin";

	/** 出口策略：任意一个孔到达后退触发 */
	public static final String OUTSET_LEAVEWHENONLYONE = "leavewhenonlyone";

	/** 出口策略：第一个到达的孔退触发，顺延的分支不再退。 前一个策略就是一次只触发一个分支 */
	public static final String OUTSET_LEAVEWHENFRISTONE = "leavewhenfristone";

	/** 入口策略：必须满足全部分支到达 */
	public static final String INSET_ENTERWHENALLARRIVE = "enterwhenallarrive";

	/** 入口策略：第一个分支到达即刻触发 */
	public static final String INSET_ENTERWHENFIRSTONE = "enterwhenfirstone";

	/** 入口策略：任意分支到达即刻触发 */
	public static final String INSET_ENTERWHENANYARRIVE = "enterwhenanyarrive";

	/**
	 * These are the values for passTypeAfterInnerReject; that field starts null, and neither its
	 * setter nor setValues checks the string against these two.
	 */
	public static final String PASSTYPEAFTERINNERREJECT_ALL = "all";

	public static final String PASSTYPEAFTERINNERREJECT_REJECT = "reject";

	/**
	 * The default has the same text as OUTSET_LEAVEWHENALLMEET, and inSet below defaults to
	 * INSET_ENTERWHENALLARRIVE; neither setter validates its string against the constants.
	 */
	protected String outSet = "leavewhenallmeet";

	protected String inSet = "enterwhenallarrive";

	// 分支控制属性
	protected Boolean fork;

	/**
	 * It is boxed like fork so that null means unset; setValues copies join and fork only when the
	 * source's value is non-null, otherwise this node keeps its own.
	 */
	protected Boolean join;
	protected String passTypeAfterInnerReject;

	protected String defaultFlow;

	protected boolean asynchronous = true;
	// 默认为排他
	protected boolean notExclusive;

	protected NodeControlIntensity controlIntensity;

	protected boolean triggerCompensation;

	protected String mapperThrowableCodes;

	/**
	 * It defaults to STRATEGY_ONLYTOSAVEPOINT; that static final constant may be referenced here
	 * before its declaration.
	 */
	protected String compensationStrategy = STRATEGY_ONLYTOSAVEPOINT;

	public static final String STRATEGY_ALLTOSAVEPOINT = "allToSavePoint";
	public static final String STRATEGY_ONLYTOSAVEPOINT = "onlyToSavePoint";

	protected List<CustomParam> customParams = new ArrayList<>();

	protected List<SequenceFlow> incomingFlows = new ArrayList<>();
	protected List<SequenceFlow> outgoingFlows = new ArrayList<>();

	/**
	 * JsonIgnore keeps it out of JSON, and setValues copies only the reference, so a node and its
	 * copy share one behavior object.
	 */
	@JsonIgnore
	protected Object behavior;

	public boolean isAsynchronous() {
		return asynchronous;
	}

	public void setAsynchronous(boolean asynchronous) {
		// 始终为异步，忽略传入值
		this.asynchronous = true;
	}

	/**
	 * Exclusivity is stored inverted in notExclusive, whose default false makes a new node
	 * exclusive; both pairs of accessors read and write that one field.
	 */
	public boolean isExclusive() {
		return !notExclusive;
	}

	public void setExclusive(boolean exclusive) {
		this.notExclusive = !exclusive;
	}

	public boolean isNotExclusive() {
		return notExclusive;
	}

	public void setNotExclusive(boolean notExclusive) {
		this.notExclusive = notExclusive;
	}

	public Object getBehavior() {
		return behavior;
	}

	public void setBehavior(Object behavior) {
		this.behavior = behavior;
	}

	public List<CustomParam> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(List<CustomParam> customParams) {
		this.customParams = customParams;
	}

	public List<SequenceFlow> getIncomingFlows() {
		return incomingFlows;
	}

	public void setIncomingFlows(List<SequenceFlow> incomingFlows) {
		this.incomingFlows = incomingFlows;
	}

	public List<SequenceFlow> getOutgoingFlows() {
		return outgoingFlows;
	}

	public void setOutgoingFlows(List<SequenceFlow> outgoingFlows) {
		this.outgoingFlows = outgoingFlows;
	}

	public String getDefaultFlow() {
		return defaultFlow;
	}

	public void setDefaultFlow(String defaultFlowId) {
		this.defaultFlow = defaultFlowId;
	}

	public String getOutSet() {
		return outSet;
	}

	public void setOutSet(String outSet) {
		this.outSet = outSet;
	}

	public Boolean getFork() {
		return fork;
	}

	public void setFork(Boolean fork) {
		this.fork = fork;
	}

	public Boolean getJoin() {
		return join;
	}

	public void setJoin(Boolean join) {
		this.join = join;
	}

	public String getInSet() {
		return inSet;
	}

	public void setInSet(String inSet) {
		this.inSet = inSet;
	}

	public String getPassTypeAfterInnerReject() {
		return passTypeAfterInnerReject;
	}

	public void setPassTypeAfterInnerReject(String passTypeAfterInnerReject) {
		this.passTypeAfterInnerReject = passTypeAfterInnerReject;
	}

	@Override
	public boolean isTriggerCompensation() {
		return triggerCompensation;
	}

	@Override
	public void setTriggerCompensation(boolean triggercompensation) {
		this.triggerCompensation = triggercompensation;
	}

	@Override
	public String getMapperThrowableCodes() {
		return mapperThrowableCodes;
	}

	@Override
	public void setMapperThrowableCodes(String mapperthrowablecodes) {
		this.mapperThrowableCodes = mapperthrowablecodes;
	}

	public NodeControlIntensity getControlIntensity() {
		return controlIntensity;
	}

	public void setControlIntensity(NodeControlIntensity controlIntensity) {
		this.controlIntensity = controlIntensity;
	}

	/**
	 * Copies otherNode into this node. Plain fields are overwritten even with null, except
	 * controlIntensity, join and fork, which keep this node's value when the source's is null.
	 * Both flow lists are always replaced by fresh lists of clones, empty if the source has none.
	 * customParams is replaced only when the source has at least one entry.
	 */
	public void setValues(FlowNode otherNode) {
		super.setValues(otherNode);
		setAsynchronous(otherNode.isAsynchronous());
		setNotExclusive(otherNode.isNotExclusive());
		setBehavior(otherNode.getBehavior());
		setDefaultFlow(otherNode.getDefaultFlow());
		setOutSet(otherNode.getOutSet());
		setInSet(otherNode.getInSet());
		if (otherNode.getControlIntensity() != null) {
			// It is cloned so the two nodes never share one mutable control-intensity object.
			setControlIntensity(otherNode.getControlIntensity().clone());
		}
		setPassTypeAfterInnerReject(otherNode.getPassTypeAfterInnerReject());
		if (otherNode.getJoin() != null) {
			setJoin(otherNode.getJoin());
		}
		if (otherNode.getFork() != null) {
			setFork(otherNode.getFork());
		}
		// The list is reset first so that flows already on this node are dropped, not merged with
		// the source's.
		incomingFlows = new ArrayList<>();
		if (otherNode.getIncomingFlows() != null && !otherNode.getIncomingFlows().isEmpty()) {
			for (SequenceFlow sequenceFlow : otherNode.getIncomingFlows()) {
				incomingFlows.add(sequenceFlow.clone());
			}
		}

		outgoingFlows = new ArrayList<>();
		if (otherNode.getOutgoingFlows() != null && !otherNode.getOutgoingFlows().isEmpty()) {
			for (SequenceFlow sequenceFlow : otherNode.getOutgoingFlows()) {
				outgoingFlows.add(sequenceFlow.clone());
			}
		}

		if (otherNode.getCustomParams() != null && !otherNode.getCustomParams().isEmpty()) {
			customParams = new ArrayList<>(otherNode.getCustomParams().size());
			for (CustomParam customParam : otherNode.getCustomParams()) {
				customParams.add(customParam.clone());
			}
		}
	}
}
