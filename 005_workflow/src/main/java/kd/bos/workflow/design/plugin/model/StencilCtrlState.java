/*
 * Holds the control states of a stencil configuration page for one scene: the StateItems to hide
 * and those to make read-only. Both lists start empty and are filled in place through the getters.
 */
package kd.bos.workflow.design.plugin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 节点配置界面在某一场景下的控件状态：隐藏与只读
 */
public class StencilCtrlState {

	private final List<StateItem> hidden = new ArrayList<>();
	private final List<StateItem> readonly = new ArrayList<>();

	public List<StateItem> getHidden() {
		return hidden;
	}

	public List<StateItem> getReadonly() {
		return readonly;
	}
}
