/*
 * Pairs a control key with a hide or read-only flag.
 */
package kd.bos.workflow.design.plugin.model;

/**
 * 控件状态项：控件标识及其状态值（隐藏或只读）
 */
public class StateItem {

	private String key;
	private boolean value;

	public StateItem(String key, Boolean value) {
		this.key = key;
		// A null Boolean is stored as false, so the flag is always a plain true or false.
		this.value = Boolean.TRUE.equals(value);
	}

	public String getKey() {
		return key;
	}

	public boolean getValue() {
		return value;
	}
}
