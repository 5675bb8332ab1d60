/*
 * Saves bill links into botp_billtracker and checks the BPMN model BizFlowGraphUtil builds for one
 * bill's relation graph: how many elements and sequence flows it holds, and where the target cards
 * sit. Each link row goes from a source entity and bill id to a target entity and bill id. Element
 * counts show that a bill reached twice is drawn once, that bills of one kind made from one bill
 * share an edge, and that a bill without links stands alone. The last argument gives the layout
 * direction, and both directions are tried.
 */
package kd.bos.workflow.bizflow.graph.util;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;

class BizFlowGraphUtilTest {

    /**
     * A link row whose id is the target bill id; its source is always wf_testbill bill 2301.
     */
    private static DynamicObject link(String targetEntity, long targetId) {
        return row("botp_billtracker", targetId, "sentity", "wf_testbill", "sbillid", 2301L, "tentity", targetEntity, "tbillid", targetId);
    }

    @Test
    void relationGraphJoinsABillToEachOfItsThreeTargetsWithCardsApartAndDrawsALoneBillAlone() {
        startEngine("1");
        SaveServiceHelper.save(new DynamicObject[] {link("wf_testbill", 2302L), link("wf_graphpay", 2304L), link("wf_testbill", 2305L)});

        // Bill 2301 with three targets gives one source node, three target nodes and three flows,
        // 7 elements in all.
        BpmnModel linked = BizFlowGraphUtil.createBillBOTPRelationModel("wf_testbill", "2301", null, true).getBpmnModel();
        List<SequenceFlow> flows = linked.getMainProcess().findFlowElementsOfType(SequenceFlow.class);
        assertEquals(7, linked.getMainProcess().getFlowElementList().size());
        assertEquals(3, flows.size());
        List<Integer> tops = new ArrayList<>();
        for (SequenceFlow flow : flows) {
            assertNotNull(linked.getGraphicInfo(flow.getSourceRef()));
            // Every flow's source must have graphic info; the top y of each target is collected
            // for the spacing check.
            tops.add(linked.getGraphicInfo(flow.getTargetRef()).getY());
        }
        // the target cards (132 high) are drawn one below the other, none over another
        Collections.sort(tops);
        // After sorting, neighbouring tops must be at least the 132-high card apart; for example
        // tops 0, 132 and 264 pass, while 0, 100 and 264 fail.
        assertTrue(tops.get(1) - tops.get(0) >= 132 && tops.get(2) - tops.get(1) >= 132, tops.toString());
        // Bill 2303 has no links, so its graph holds only its own node.
        BpmnModel lone = BizFlowGraphUtil.createBillBOTPRelationModel("wf_testbill", "2303", null, true).getBpmnModel();
        assertEquals(1, lone.getMainProcess().getFlowElementList().size());
    }

    @Test
    void aBillReachedAgainAfterItWasDrawnHasTheGraphDrawnWithEachLink() {
        startEngine("1");
        // 14060 is made from 14057 and, two steps further down, from 14059; 14061 is made from 14060
        for (long[] link : new long[][] {{14057, 14058}, {14057, 14060}, {14058, 14059}, {14059, 14060}, {14060, 14061}}) {
            // The row id is the source times 100000 plus the target, so each link gets its own id.
            SaveServiceHelper.save(new DynamicObject[] {row("botp_billtracker", link[0] * 100000 + link[1], "sentity", "wf_testbill", "sbillid", link[0],
                    "tentity", "wf_testbill", "tbillid", link[1])});
        }

        BpmnModel graph = BizFlowGraphUtil.createBillBOTPRelationModel("wf_testbill", "14057", null, true).getBpmnModel();
        // Five links give five flows: 14060 is reached directly and again through 14058 and 14059,
        // and its own link to 14061 is still drawn.
        assertEquals(5, graph.getMainProcess().findFlowElementsOfType(SequenceFlow.class).size());
    }

    @Test
    void threeBillsOfOneKindAreStackedOnOneEdgeAndABillMadeFromTwoIsDrawnOnceInBothLayoutsAsAreTwoMadeFromOne() {
        startEngine("1");
        // 2311 with three bills of its own kind made from it; 2323 made from 2321 and 2322; 2334 made from 2332 and
        // 2333, both made from 2331, itself made from 2330
        for (long[] link : new long[][] {{2311, 2312}, {2311, 2313}, {2311, 2314}, {2321, 2323}, {2322, 2323},
                {2330, 2331}, {2331, 2332}, {2331, 2333}, {2332, 2334}, {2333, 2334}}) {
            // Only 2323 and 2334 are wf_graphpay bills; every other bill, sources included, is
            // wf_testbill.
            SaveServiceHelper.save(new DynamicObject[] {row("botp_billtracker", link[0] * 10000 + link[1], "sentity", "wf_testbill", "sbillid", link[0],
                    "tentity", link[1] == 2323 || link[1] == 2334 ? "wf_graphpay" : "wf_testbill", "tbillid", link[1])});
        }

        // The three wf_testbill targets of 2311 share one edge: a source, one target node and one
        // flow make 3 elements.
        BpmnModel stacked = BizFlowGraphUtil.createBillBOTPRelationModel("wf_testbill", "2311", null, true).getBpmnModel();
        assertEquals(3, stacked.getMainProcess().getFlowElementList().size());
        assertEquals(1, stacked.getMainProcess().findFlowElementsOfType(SequenceFlow.class).size());
        for (boolean horizontal : new boolean[] {true, false}) {
            // 2323 made from two sources gives three nodes and two flows, 5 elements, in both
            // layouts.
            BpmnModel joined = BizFlowGraphUtil.createBillBOTPRelationModel("wf_graphpay", "2323", null, horizontal).getBpmnModel();
            assertEquals(5, joined.getMainProcess().getFlowElementList().size());
            assertEquals(2, joined.getMainProcess().findFlowElementsOfType(SequenceFlow.class).size());
            // 2334 is reached through 2332 and 2333, both from 2331, which comes from 2330. That
            // is five nodes and five flows, 10 elements, with 2331 and 2330 each drawn once.
            BpmnModel shared = BizFlowGraphUtil.createBillBOTPRelationModel("wf_graphpay", "2334", null, horizontal).getBpmnModel();
            assertEquals(10, shared.getMainProcess().getFlowElementList().size());
            assertEquals(5, shared.getMainProcess().findFlowElementsOfType(SequenceFlow.class).size());
        }
    }
}
