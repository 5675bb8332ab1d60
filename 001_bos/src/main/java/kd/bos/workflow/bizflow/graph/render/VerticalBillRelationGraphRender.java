/*
 * Lays out a bill relation graph from top to bottom. The main axis maps to y and node height, and
 * the cross axis maps to x and node width, through the same base-class hooks as the horizontal
 * render. Flows leave each source at its bottom centre, both when first created and after
 * locations are recalculated. Relation icons are offset upward from the target.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.Map;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;
import kd.bos.workflow.bpmn.model.SequenceFlow;

public class VerticalBillRelationGraphRender extends AbstractBillRelationGraphRender {

	public VerticalBillRelationGraphRender(int stackLimit, boolean enableBillType) {
		super(stackLimit, enableBillType);
	}

	@Override
	protected int getGraphWidth(BillRelation root) {
		return this.getNodeCrossAxisWholeWidth(root);
	}

	@Override
	protected int getGraphHeight(BillRelation root) {
		return this.getNodeMainAxisWholeWidth(root);
	}

	@Override
	protected int getNodeSpacing() {
		return 100;
	}

	@Override
	protected int getRootLocationX(BillRelation root, int width, int pageWidth) {
		// Centres the root on x without regard to the graph width, so a page width of 616 gives
		// 200.
		return (pageWidth - 216) / 2;
	}

	@Override
	protected int getLocationY(int y) {
		// The next main-axis position is y plus 132 plus the spacing of 100, so 0 gives 232.
		return y + 132 + this.getNodeSpacing();
	}

	@Override
	protected void resetCrossAxisLocation(int x, int y) {
		locX = x;
	}

	@Override
	protected int getNodeCrossAxisWidth(BillRelation node) {
		return node.getWidth();
	}

	@Override
	protected int getNodeMainAxisWidth(BillRelation node) {
		return node.getHeight();
	}

	@Override
	protected int getCrossAxisLocation() {
		return locX;
	}

	@Override
	protected int getMainAxisLocation() {
		return locY;
	}

	@Override
	protected void setCrossAxisLocation(int location) {
		locX = location;
	}

	@Override
	protected void setNodeMainAxisLocation(BillRelation node, int location) {
		node.setY(location);
	}

	@Override
	protected void setNodeCrossAxisLocation(BillRelation node, int location) {
		node.setX(location);
	}

	@Override
	protected void setNodeCrossAxisGraphicInfo(GraphicInfo info, int location) {
		info.setX(location);
	}

	@Override
	protected int getNodeCrossAxisLocation(BillRelation node) {
		return node.getX();
	}

	@Override
	protected SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement source, FlowElement target) {
		SequenceFlow sequenceFlow = super.createSequenceFlow(bpmnModel, source, target);
		sequenceFlow.setStyle(String.format("%sexitX=0.5;exitY=1;", sequenceFlow.getStyle()));
		return sequenceFlow;
	}

	@Override
	protected void recalculateLocation(Map<String, GraphicInfo> locationMap, BillRelation relation,
			Map<String, Integer> distanceMap, Map<Integer, BillRelation> newLocMap) {
		super.recalculateLocation(locationMap, relation, distanceMap, newLocMap);
		for (SequenceFlow flow : relation.getSrcFlows()) {
			// Once the base class has placed the relation, the bottom-centre exit anchor is
			// appended again to each of its source flows.
			flow.setStyle(String.format("%s%s", flow.getStyle(), "exitX=0.5;exitY=1;"));
		}
	}

	@Override
	protected void createIconGraphicOffset(GraphIcon icon, GraphicInfo source, GraphicInfo target) {
		double x1 = source.getX() + source.getWidth() / 2d;
		double y1 = source.getY() + source.getHeight();
		double x2 = target.getX() + source.getWidth() / 2d;
		double y2 = target.getY();
		// Example: a source at x 0, y 0, width 216 and height 132, with a target at x 0 and y 232,
		// gives y1 132 and y2 232. A 20 by 20 icon then gets y 35. Because x1 equals x2, x is 10
		// and the offset is (-10, -35). A target to the left makes x positive.
		double y = (y2 - y1) / 4 + icon.getHeight() / 2d;
		if (x2 >= x1) {
			double x = (x2 - x1) / 2 + icon.getWidth() / 2d;
			icon.setOffset(new GraphicOffset(0 - x, 0 - y));
		} else {
			double x = (x1 - x2) / 2 - icon.getWidth() / 2d;
			icon.setOffset(new GraphicOffset(x, 0 - y));
		}
	}

}
