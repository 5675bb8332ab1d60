/*
 * Contract for copying a source cell's properties onto its pasted copy; the four-argument variant
 * also receives the copy's new parent.
 */
package kd.bos.workflow.design.paste;

import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.design.graph.model.GraphModel;

/**
 * 复制粘贴节点时，把源节点的属性复制到新节点
 */
public interface IPropertiesReplicator {

	void copyProperties(GraphModel model, GraphCell cell, GraphCell oriCell);

	/** A child of a pasted cell: its properties follow its new parent. */
	void copyProperties(GraphModel model, GraphCell child, GraphCell parent, GraphCell oriChild);
}
