/*
 * Event arguments raised before a node is added to a diagram. Listeners read the node's info map
 * and may choose a new name, which the raiser reads back through getName after the listeners have
 * run.
 */
package kd.bos.workflow.design.plugin.event;

import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

/**
 * 向流程图添加节点前事件：监听插件可读取节点信息（name、style），并通过setName改名
 */
public class BeforeAddNodeToDigramEvent extends CustomEventArgs {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructor stores the caller's map itself, so a listener that changes entries changes
	 * the map the raiser holds.
	 */
	private final Map<String, String> nodeInfo;
	private String name;

	public BeforeAddNodeToDigramEvent(Object source, String key, String eventName, String eventArgs,
			Map<String, String> nodeInfo) {
		super(source, key, eventName, eventArgs);
		this.nodeInfo = nodeInfo;
	}

	public Map<String, String> getNodeInfo() {
		return nodeInfo;
	}

	/** The name a listener gave the node, or null to keep the stencil name. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
