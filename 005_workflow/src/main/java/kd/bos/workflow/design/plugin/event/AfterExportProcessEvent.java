/*
 * Event arguments raised after processes are exported. Besides the source, key, event name and
 * argument string handed to CustomEventArgs, they carry the numbers of the exported processes for
 * listeners to read.
 */
package kd.bos.workflow.design.plugin.event;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;

/**
 * 流程导出后事件：携带流程编码
 */
public class AfterExportProcessEvent extends CustomEventArgs {

	private static final long serialVersionUID = 1L;

	private final List<String> processNumbers;

	public AfterExportProcessEvent(Object source, String key, String eventName, String eventArgs,
			List<String> processNumbers) {
		super(source, key, eventName, eventArgs);
		this.processNumbers = processNumbers;
	}

	public List<String> getProcessNumbers() {
		return processNumbers;
	}
}
