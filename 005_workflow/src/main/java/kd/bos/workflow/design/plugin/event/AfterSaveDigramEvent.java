/*
 * Event arguments raised after a process diagram is saved. They carry the saved process's number
 * and version, both fixed by the constructor, next to the standard CustomEventArgs values.
 */
package kd.bos.workflow.design.plugin.event;

import kd.bos.form.events.CustomEventArgs;

/**
 * 流程图保存后事件：携带流程编码与版本
 */
public class AfterSaveDigramEvent extends CustomEventArgs {

	private static final long serialVersionUID = 1L;

	private final String processNumber;
	private final String version;

	public AfterSaveDigramEvent(Object source, String key, String eventName, String eventArgs, String processNumber,
			String version) {
		super(source, key, eventName, eventArgs);
		this.processNumber = processNumber;
		this.version = version;
	}

	public String getProcessNumber() {
		return processNumber;
	}

	public String getVersion() {
		return version;
	}
}
