/*
 * Event arguments raised before a diagram is saved. They hand listeners the graph cells about to
 * be saved and a cancel flag that the raiser reads back after the listeners have run.
 */
package kd.bos.workflow.design.plugin.event;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.graph.model.GraphCell;

/**
 * 流程图保存前事件：监听插件可检查节点，并通过setCancel(true)取消保存
 */
public class BeforeSaveDigramEvent extends CustomEventArgs {

	private static final long serialVersionUID = 1L;

	private final List<GraphCell> cells;
	/**
	 * Starts false; whichever listener writes last decides the value the raiser sees.
	 */
	private boolean cancel;

	public BeforeSaveDigramEvent(Object source, String key, String eventName, String eventArgs, List<GraphCell> cells) {
		super(source, key, eventName, eventArgs);
		this.cells = cells;
	}

	public List<GraphCell> getCells() {
		return cells;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
