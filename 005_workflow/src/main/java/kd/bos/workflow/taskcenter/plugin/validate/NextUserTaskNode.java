/*
 * Plain bean for one next node; every field starts null and is set only through its setter, with
 * nothing checked or derived.
 */
package kd.bos.workflow.taskcenter.plugin.validate;

/**
 * One next node offered on the approval page for a decision, with the people who will handle it,
 * as cached by the page ("dataItems" of the next-node info).
 */
public class NextUserTaskNode {

	private String nodeValue;

	private String nodeText;

	private String nodeType;

	/**
	 * Nothing here ties the person fields to the node fields; each is an independent string.
	 */
	private String personValue;

	private String personName;

	private String personAvatar;

	/**
	 * A Boolean rather than a boolean, so isEndEvent returns null when the field was never set.
	 * Unboxing that null to boolean throws a NullPointerException.
	 */
	private Boolean endEvent;

	public String getNodeValue() {
		return nodeValue;
	}

	public void setNodeValue(String nodeValue) {
		this.nodeValue = nodeValue;
	}

	public String getNodeText() {
		return nodeText;
	}

	public void setNodeText(String nodeText) {
		this.nodeText = nodeText;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getPersonValue() {
		return personValue;
	}

	public void setPersonValue(String personValue) {
		this.personValue = personValue;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public String getPersonAvatar() {
		return personAvatar;
	}

	public void setPersonAvatar(String personAvatar) {
		this.personAvatar = personAvatar;
	}

	public Boolean isEndEvent() {
		return endEvent;
	}

	public void setEndEvent(Boolean endEvent) {
		this.endEvent = endEvent;
	}
}
