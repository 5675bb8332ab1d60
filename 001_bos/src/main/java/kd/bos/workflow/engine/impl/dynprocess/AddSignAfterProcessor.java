/*
 * Inserts after-the-current-node add-sign tasks into a running process's BPMN model, and merges a
 * stored dynamic model back into a fresh one. createDynProcess reads the add-sign settings from
 * the execution variable "addsigninfo", and the create methods place one task or a chain of tasks
 * after the current node. The current node's static outgoing flows move onto the last inserted
 * task, and the current node keeps one new flow into the first inserted task. mergeDynBpmnModel
 * replays such a dynamic model onto newBpmnModel, relinking flows by id and shifting node
 * positions.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 后加签处理器（一人处理或多人会签）
 */
public class AddSignAfterProcessor extends AddSignAbstractProcessor {



    /**
     * The current node is taken from newBpmnModel, so the new elements are attached to the node
     * objects that newBpmnModel holds. dynBpmnModel and params are not read here, and the result
     * is always null.
     */
    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution,String flowNodeId, BpmnModel newBpmnModel,BpmnModel dynBpmnModel, kd.bos.workflow.bpmn.model.Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        String addSignInfoStr=(String)execution.getVariable("addsigninfo");
        AddSignInfo addSignInfo=(AddSignInfo)SerializationUtils.fromJsonString(addSignInfoStr, AddSignInfo.class);
        // flowNodeId must name a FlowNode in newBpmnModel, because any other element type fails
        // this cast.
        FlowNode currentFlowNode = (FlowNode)newBpmnModel.getFlowElement(flowNodeId);
        //创建全新附加信息(当前节点之后的任务节点，各个任务节点，当前任务节点的输出顺序流等)
        createAddSignAfterElements(execution, currentFlowNode, newBpmnModel, dynProcess, addSignInfo);
        //处理多实例子流程
        handleMulBpmnModel(dynProcess, mulBpmnModel, addSignInfo,execution);
        return null;
    }


    /**
     * Elements whose id already exists in newBpmnModel are patched in place: sequence flows get
     * the dynamic source, and user tasks get the dynamic outgoing flows. New sequence flows and
     * flow nodes are linked against both models and then added. A null content, or content that
     * yields no model, leaves newBpmnModel unchanged, and new elements of any other type are
     * skipped.
     */
    @Override
    public void mergeDynBpmnModel(BpmnModel newBpmnModel, String content)
    {
        if (content != null)
        {
        	// Try-with-resources closes the span even if parsing the content throws.
        	try(TraceSpan ts = Tracer.create("ProcessDefinitionUtil", "mergeBpmnModel")){
        		//动态content转动态Bpmn模型
	            ts.addTag("content", content);
	            BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
	            

	            if (dynBpmnModel != null) {
		            //判断newBpmnModel中是否已经存在,如果存在需要替换
		            kd.bos.workflow.bpmn.model.Process newProcess = newBpmnModel.getMainProcess();
		            for(FlowElement  dynFlowElement : dynBpmnModel.getMainProcess().getFlowElementList())
		            {
		            	// Elements are matched purely by id against the main process of
		            	// newBpmnModel.
		            	if(newProcess.getFlowElement(dynFlowElement.getId()) != null)//需要替换
		            	{
		            		if(dynFlowElement instanceof SequenceFlow)
		            		{
		            			SequenceFlow dynSequenceFlow = (SequenceFlow)dynFlowElement;
		            			
		            			SequenceFlow dyn = (SequenceFlow)newProcess.getFlowElement(dynSequenceFlow.getId());
		            			dyn.setSourceRef(dynSequenceFlow.getSourceRef());
		            			// The source element is looked up by the dynamic flow's source
		            			// ref.
		            			dyn.setSourceFlowElement(dynBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef()));
		            		}
		            		else if(dynFlowElement instanceof kd.bos.workflow.bpmn.model.UserTask)
		            		{
		            			// The existing node takes the outgoing flows of the dynamic user or
		            			// audit task, which redirects it to the inserted nodes.
		            			UserTask dynUserTask = (UserTask)dynBpmnModel.getFlowElement(dynFlowElement.getId());
		            			List<SequenceFlow> outgoingFlows = dynUserTask.getOutgoingFlows();
		            			FlowNode flowNode = (FlowNode)newBpmnModel.getFlowElement(dynFlowElement.getId());
		            			flowNode.setOutgoingFlows(outgoingFlows);
		            			
		            			//移动相关节点
		            			FlowElement  flowElement = newBpmnModel.getFlowElement(dynFlowElement.getId());
		    
		            			// This cast assumes the matched element is an Activity, which
		            			// holds here because the dynamic element is a UserTask.
		            			Activity activity = (Activity)flowElement;
		            			List<BoundaryEvent> boundaryEvents = activity.getBoundaryEvents();
		            			// Only nodes with boundary events need this step. The targets
		            			// reached from each boundary event's outgoing flows are shifted by
		            			// twice the node's height, so a node 60 high shifts them by 120.
		            			if(CollectionUtil.isNotEmpty(boundaryEvents)) {
		            				//1.获取节点flowNode y数值, height数值
		                			GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(flowElement.getId());
		                	    	//后面要加减的数量
		                			double moveHeight = graphicInfo.getHeight() * 2;
		                			for (BoundaryEvent boundaryEvent : boundaryEvents) {
		    	            			//2.获取节点关联的边界事件的flowElement
		    	            			List<SequenceFlow> outgoingFlows2 = boundaryEvent.getOutgoingFlows();
		    	            			for(SequenceFlow outgoingFlow : outgoingFlows2 ) {
		    	            				FlowElement  targetFlowElement=outgoingFlow.getTargetFlowElement();
		    	            				// A new list is passed for each flow, so nothing
		    	            				// recorded in it carries over from one flow to the
		    	            				// next.
		    	            				JSONArray movedNodeIds = new JSONArray();
		    	            				adjustElementPosition(targetFlowElement,newBpmnModel,dynBpmnModel,moveHeight,movedNodeIds);
		    	            			}
		    	            		}
		            			}
		            		
		            		}

		            	}
		            	else
		            	{
		            		if(dynFlowElement instanceof SequenceFlow)
		            		{
		            			SequenceFlow dynSequenceFlow = (SequenceFlow)dynFlowElement;
		            			// A missing endpoint is resolved by id, first in the dynamic model
		            			// and then in newBpmnModel. The fallback covers a flow that joins
		            			// a new node to a node that exists only in newBpmnModel.
		            			if(dynSequenceFlow.getTargetFlowElement() == null)
		            			{
		            				FlowElement flowElement = dynBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef());
		            				if(flowElement == null)
		            				{
		            					flowElement = newBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef());
		            				}
		            				dynSequenceFlow.setTargetFlowElement(flowElement);
		            			}
		            			
		            			if(dynSequenceFlow.getSourceFlowElement() == null)
		            			{
		            				FlowElement flowElement = dynBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef());
		            				if(flowElement == null)
		            				{
		            					flowElement = newBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef());
		            				}
		            				dynSequenceFlow.setSourceFlowElement(flowElement);
		            			}
		            			
		            			//image data
		            	    	
		            	    	newBpmnModel.addFlowGraphicInfoList(dynFlowElement.getId(), dynBpmnModel.getFlowLocationMap().get(dynFlowElement.getId()));
		            			newProcess.addFlowElement(dynFlowElement);
		            		}
		            		else if(dynFlowElement instanceof FlowNode)
		            		{	
		            			FlowNode dynFlowNode = (FlowNode)dynFlowElement;

		            			//只处理静态的输入连线
		            			List<SequenceFlow> incomingFlows = dynFlowNode.getIncomingFlows();
		            			for(SequenceFlow incomingFlow : incomingFlows)
		            			{
		            				// Only static incoming flows are used for positioning, with
		            				// the preceding element in newBpmnModel as the anchor. Dynamic
		            				// incoming flows are left as parsed.
		            				if(!incomingFlow.isDynamic())
		            				{
		            					//1.静态节点和动态节点链接处 获取左侧节点的中心坐标原理实现
		            					//2.在当前动态节点y基础上加/减当前动态节点高度的数量，实现将右侧节点自动往下顺移
		                				FlowElement  flowElement = getBeforeFlowElement(newBpmnModel, dynBpmnModel, incomingFlow);
		                				// If no preceding element is found, the new node gets no
		                				// GraphicInfo here and nothing is moved.
		                				if(flowElement != null) {
		                					
		                					//1.获取节点flowNode y数值, height数值
		                        			GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(flowElement.getId());
		                        			//2.获取动态节点的GraphicInfo对象 clone, 防止浅拷贝导致数据紊乱
		                        			GraphicInfo graphicInfoClone = graphicInfo.clone();
		                        			//3.匹配到动态节点 坐标
		                        			newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);
		                        			
		                        			//4.后面节点的坐标 ,加减的数量
		                        			double moveHeight = graphicInfo.getHeight() * 2;
		                        			// For example, with a predecessor 60 high, moveHeight
		                        			// is 120. The new node starts on a copy of the
		                        			// predecessor's box, and adjustElementPosition is
		                        			// started from the new node with that amount.
		                        			JSONArray movedNodeIds = new JSONArray();
		                        			adjustElementPosition(dynFlowNode,newBpmnModel,dynBpmnModel,moveHeight,movedNodeIds);
		                        			// The static flow's source is rebound to the object
		                        			// held in the main process, so the flow points at
		                        			// newBpmnModel's node.
		                        			incomingFlow.setSourceFlowElement(newBpmnModel.getMainProcess().getFlowElement(incomingFlow.getSourceRef()));
		                				}
	                        		
		            				}
		            			}
		            			
		            			List<SequenceFlow> outcomingFlows = dynFlowNode.getOutgoingFlows();
		            			for(SequenceFlow sequence:outcomingFlows)
		            			{
		            				// Dynamic outgoing flows keep their targets as parsed. Static
		            				// ones are rebound to the target object in the main process.
		            				if( sequence.isDynamic() ) //dynamic即不连接
		            				{
		            					continue;
		            				}
		            				else
		            				{
		            					sequence.setTargetFlowElement(newBpmnModel.getMainProcess().getFlowElement(sequence.getTargetRef()));
		            				}
		            			}
		            			newProcess.addFlowElement(dynFlowNode);
		            		}
		                }      
		            }
	            }     
        	}   
        }
    }



	/**
	 * 按加签处理方式创建后加签的任务节点和顺序流
	 * @param newBpmnModel   新流程后记录加签信息的acitvi表中的业务流程模型
	 * @param dynProcess  在newBpmnModel中将要增 修改或删除的 流程元素
	 * @param addSignInfo  加签信息对象,其中记录了用户输入的人员等等加签选择信息
	 */
	private void createAddSignAfterElements(ExecutionEntity execution,FlowNode flowNode, BpmnModel newBpmnModel,kd.bos.workflow.bpmn.model.Process dynProcess, AddSignInfo addSignInfo) {
        //判断任务单处理方式，一人或多个人；一人:一人处理或一人抢
        String addSignDealType = addSignInfo.getAddSignDealType();//获取任务处理类型
        // The deal type picks the shape. "one" or "anyone" gives a single audit task for all
        // selected users, and "yzj" gives a single Yunzhijia task. Any other value, null included,
        // gives a serial chain with one audit task per user.
        if ("one".equals(addSignDealType) || "anyone".equals(addSignDealType)) { //一人处理或一人抢，那么创建一个任务
        	//创建后加签任务
            createAddSignAfterInfoForOneAuditTask(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
        } else if ("yzj".equals(addSignDealType)) { //yzj:创建云之家类型的加签任务，直接创建一个云之家任务节点
        	//创建后加签任务，云之家任务必须单独处理
            createAddSignAfterInfoforOneYunzhijiaTask(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);  
        } else { //会签
        	//会签
        	createAddSignAfterInfoForManyAuditTask(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
        }
	}
	
	/**
	 * 创建会签的节点，每个用户一个节点并依次串联
	 */
    private void createAddSignAfterInfoForManyAuditTask(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel, kd.bos.workflow.bpmn.model.Process dynProcess, AddSignInfo addSignInfo) {
        // userIds must hold at least one id. With an empty list no task is made, and
        // auditTasks.get(-1) below throws IndexOutOfBoundsException.
        List<Long> userIds = addSignInfo.getUserIds();//总用户个数
        List<AuditTask> auditTasks = new ArrayList<AuditTask>(userIds.size());//可以理解为要创建的 会审节点的数量
        for (int i=0;i<userIds.size();i++) { //逐个创建会审节点
            //此行作用是给新增的会审节点分配用户ID
            List<Long> list = new ArrayList<Long>();
            list.add(userIds.get(i));
            // Each task in the chain gets a one-element list holding only its own user.
            AuditTask auditTask = createDynamicAuditEvent(execution, flowNode, newBpmnModel, addSignInfo, list, dynProcess);
            auditTasks.add(auditTask);
            // Each task must be in the main process before adjustOutgoingFlows runs, because that
            // method looks the last task up there by id.
            newBpmnModel.getMainProcess().addFlowElement(auditTask);
            dynProcess.addFlowElement(auditTask);
        }
        //修改父节点的后序顺序流
        adjustOutgoingFlows(auditTasks.get(auditTasks.size() - 1), flowNode, newBpmnModel, dynProcess);
        SequenceFlow firstSequence = null;
        // For example, users [a, b, c] give flowNode -"addSign"-> T0 -> T1 -> T2 -> old targets.
        // Only the first flow carries the name "addSign"; the later links get an empty name.
        for (int i=0;i<auditTasks.size();i++) {
            if (i == 0) {//第一个
                firstSequence = DynProcessProcessorUtil.createStaticSequenceFlow(flowNode.getId(), auditTasks.get(0).getId(), "addSign", newBpmnModel, dynProcess); //父节点的id<-->会审节点的id,,"addSign"代表顺序流的名称
            } else {//中间之后
                DynProcessProcessorUtil.createStaticSequenceFlow(auditTasks.get(i-1).getId(), auditTasks.get(i).getId(), "", newBpmnModel, dynProcess);
            }
        }
        //顺序流的添加
        saveFlowNodeOutgoingInfoToNewBmpnModel(firstSequence, flowNode, newBpmnModel, dynProcess);

    }
    
    /**
	 * 创建云之家自定义节点
	 */
    private void createAddSignAfterInfoforOneYunzhijiaTask(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel, kd.bos.workflow.bpmn.model.Process dynProcess,	AddSignInfo addSignInfo) {
        YunzhijiaTask yunzhijiaTask = createDynamicYunzhijiaEvent(execution, flowNode, newBpmnModel, addSignInfo, dynProcess);  //设置节点属性，详见方法内注释
        newBpmnModel.getMainProcess().addFlowElement(yunzhijiaTask);
        dynProcess.addFlowElement(yunzhijiaTask);
        // Same order as the audit-task case: the task is added to the main process before the
        // outgoing flows move, and flowNode's list is replaced last. Passing yunzhijiaTask here
        // requires YunzhijiaTask to be an AuditTask.
        adjustOutgoingFlows(yunzhijiaTask, flowNode, newBpmnModel, dynProcess);
        SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(flowNode.getId(), yunzhijiaTask.getId(), "addSign", newBpmnModel, dynProcess);
        saveFlowNodeOutgoingInfoToNewBmpnModel(staticSequenceFlow, flowNode, newBpmnModel, dynProcess);
    }
    
    /**
     * 创建一个人处理的节点
     */
    private void createAddSignAfterInfoForOneAuditTask(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel, 	kd.bos.workflow.bpmn.model.Process dynProcess,AddSignInfo addSignInfo) {
        // All selected user ids go to the single task rather than one task each.
        AuditTask auditTask = createDynamicAuditEvent(execution, flowNode, newBpmnModel, addSignInfo, addSignInfo.getUserIds(), dynProcess); //设置节点属性，详见方法内注释
        
        newBpmnModel.getMainProcess().addFlowElement(auditTask);
        dynProcess.addFlowElement(auditTask);
        adjustOutgoingFlows(auditTask, flowNode, newBpmnModel, dynProcess);
        SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(flowNode.getId(), auditTask.getId(), "addSign", newBpmnModel, dynProcess);
        saveFlowNodeOutgoingInfoToNewBmpnModel(staticSequenceFlow, flowNode, newBpmnModel, dynProcess);//保存为flowNode的json流程数据
    }
	 
	 /**
	  * 将flowNode的目标连线的来源改为auditTask
	  */
	 private void adjustOutgoingFlows(AuditTask auditTask, FlowNode flowNode, BpmnModel bpmnModel, kd.bos.workflow.bpmn.model.Process dynProcess){
	     // Only static flows are moved. Dynamic flows stay in flowNode's old list, which
	     // saveFlowNodeOutgoingInfoToNewBmpnModel later swaps out, so this method does not attach
	     // them to auditTask.
	     List<SequenceFlow> outgoingFlows=flowNode.getOutgoingFlows();
	     for(SequenceFlow sequenceFlow:outgoingFlows){
	         if(sequenceFlow.isDynamic()){
	             continue;
	         }else{
	             // Both the id reference and the object reference are updated, so lookups by
	             // sourceRef and by source element agree.
	             sequenceFlow.setSourceRef(auditTask.getId());
	             sequenceFlow.setSourceFlowElement(auditTask);
	             kd.bos.workflow.bpmn.model.Process mainProcess=bpmnModel.getMainProcess();
	             ((AuditTask)mainProcess.getFlowElement(auditTask.getId())).getOutgoingFlows().add(sequenceFlow);
	             mainProcess.addFlowElement(sequenceFlow);
	             dynProcess.addFlowElement(sequenceFlow);
	         }
	     }
	 }

	 
    /**
     * 将staticSequenceFlow设为flowNode唯一的输出顺序流，并把flowNode写入新流程模型和动态流程
     */
    private void saveFlowNodeOutgoingInfoToNewBmpnModel(SequenceFlow staticSequenceFlow,FlowNode flowNode, BpmnModel newBpmnModel, kd.bos.workflow.bpmn.model.Process dynProcess) {
        List<SequenceFlow> outgoingFlows = new ArrayList<SequenceFlow>();
        outgoingFlows.add(staticSequenceFlow);
        flowNode.setOutgoingFlows(outgoingFlows);
        // flowNode is added again so that both processes hold the node with its new single
        // outgoing flow.
        newBpmnModel.getMainProcess().addFlowElement(flowNode); //更新的流程模型添加flowNode
        dynProcess.addFlowElement(flowNode);
    }
}
