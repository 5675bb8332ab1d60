/*
 * A plain mutable holder; both fields start null and are set by callers.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.List;

/**
 * Participants a plugin appoints for a next node at submit: the node's id and the ids of the
 * users who are to handle it.
 */
public class DynamicParticipateModel {

	private String nodeId;

	/**
	 * Ids are untyped Objects, so callers may put Long or String ids, and nothing here converts
	 * them.
	 */
	private List<Object> userIds;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public List<Object> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Object> userIds) {
		this.userIds = userIds;
	}
}
