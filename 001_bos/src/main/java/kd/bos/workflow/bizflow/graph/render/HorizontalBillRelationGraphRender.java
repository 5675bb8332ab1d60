/*
 * Lays out a bill relation graph from left to right. The main axis, along which a bill leads to
 * its target bills, maps to x and node width, and the cross axis maps to y and node height. The
 * base class drives the layout through these axis hooks. Flows enter each target at the middle of
 * its left edge, and relation icons are offset back from the target toward the source.
 */
package kd.bos.workflow.bizflow.graph.render;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;
import kd.bos.workflow.bpmn.model.SequenceFlow;

public class HorizontalBillRelationGraphRender extends AbstractBillRelationGraphRender {

	public HorizontalBillRelationGraphRender(int stackLimit, boolean enableBillType) {
		super(stackLimit, enableBillType);
	}

	@Override
	protected int getGraphWidth(BillRelation root) {
		return this.getNodeMainAxisWholeWidth(root);
	}

	@Override
	protected int getGraphHeight(BillRelation root) {
		return this.getNodeCrossAxisWholeWidth(root);
	}

	@Override
	protected int getNodeSpacing() {
		return 80;
	}

	@Override
	protected int getRootLocationY(BillRelation root, int height, int pageHeight) {
		// Centres the root on y without regard to the graph's own height, so a page height of 532
		// gives 200.
		return (pageHeight - 132) / 2;
	}

	@Override
	protected int getLocationX(int x) {
		// The next main-axis position is x plus 216 plus the spacing of 80, so 100 gives 396.
		return x + 216 + this.getNodeSpacing();
	}

	@Override
	protected void resetCrossAxisLocation(int x, int y) {
		locY = y;
	}

	@Override
	protected int getNodeCrossAxisWidth(BillRelation node) {
		return node.getHeight();
	}

	@Override
	protected int getNodeMainAxisWidth(BillRelation node) {
		return node.getWidth();
	}

	@Override
	protected int getCrossAxisLocation() {
		return locY;
	}

	@Override
	protected int getMainAxisLocation() {
		return locX;
	}

	@Override
	protected void setCrossAxisLocation(int location) {
		locY = location;
	}

	@Override
	protected void setNodeMainAxisLocation(BillRelation node, int location) {
		node.setX(location);
	}

	@Override
	protected void setNodeCrossAxisLocation(BillRelation node, int location) {
		node.setY(location);
	}

	@Override
	protected void setNodeCrossAxisGraphicInfo(GraphicInfo info, int location) {
		info.setY(location);
	}

	@Override
	protected int getNodeCrossAxisLocation(BillRelation node) {
		return node.getY();
	}

	@Override
	protected SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement source, FlowElement target) {
		SequenceFlow sequenceFlow = super.createSequenceFlow(bpmnModel, source, target);
		// Appends the entry anchor straight after the inherited style, so flows reach a target at
		// half its height on its left edge.
		sequenceFlow.setStyle(String.format("%sentryX=0;entryY=0.5;", sequenceFlow.getStyle()));
		return sequenceFlow;
	}

	@Override
	protected void createIconGraphicOffset(GraphIcon icon, GraphicInfo source, GraphicInfo target) {
		double x1 = source.getX() + source.getWidth();
		double y1 = source.getY() + source.getHeight() / 2d;
		double x2 = target.getX();
		double y2 = target.getY() + target.getHeight() / 2d;
		// Example: a source at x 0, width 216, y 0 and height 132, with a target at x 512 and y 0,
		// gives x1 216, y1 66, x2 512 and y2 66. A 20 by 20 icon then gets x 84 and y 10, so its
		// offset is (-84, -10). A target placed higher flips y to positive.
		double x = (x2 - x1) / 4 + icon.getWidth() / 2d;
		if (y2 >= y1) {
			double y = (y2 - y1) / 2 + icon.getHeight() / 2d;
			icon.setOffset(new GraphicOffset(0 - x, 0 - y));
		} else {
			double y = (y1 - y2) / 2 - icon.getHeight() / 2d;
			icon.setOffset(new GraphicOffset(0 - x, y));
		}
	}

}
