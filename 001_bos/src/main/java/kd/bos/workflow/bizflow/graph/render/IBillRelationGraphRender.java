/*
 * Contract for turning a list of bill relations, plus the bill being viewed, into graph data.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;

public interface IBillRelationGraphRender {

	BillRelationGraphData getBillRelationModel(List<BillRelation> datas, String currEntityNumber, String currBillId);
}
