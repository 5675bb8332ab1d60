/*
 * Finds target bills by calling a business plugin named in the flow's relationship model.
 * createBillContext keeps that model under the "relation" key for "findByPlugin" flows. convert
 * gathers the source keys, works out the target entity, and makes a remote call to the plugin's
 * getTargetBills in the source entity's app. Any ids it returns are added under that entity, and
 * no ids at all raises an exception.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 回调业务实现程序，获取目标单据
 */
public class PluginBillCalculator implements IBillCalculator {
	
	/**插件转换策略类型*/
	public static final String TYPE = "pluginBillCalculate";

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow, Map<String, Object> extraVars) {
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		if(incomgingFlow != null && incomgingFlow.getBillRelationshipModel() != null) {
			BillRelationshipModel relationModel = incomgingFlow.getBillRelationshipModel();
			// The model is stored under "relation" rather than the shared conversion-info key, and
			// convert reads it back under the same key.
			if (relationModel!=null&& "findByPlugin".equals(relationModel.getRelationType())) {
				ctx.setType(TYPE);
				Map<String, Object> extVars = new HashMap<>();
				extVars.put("relation", relationModel);
				ctx.setExtraVariable(extVars);
			}
			ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
			return ctx;
		}
		return ctx;
	}

	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
		BillRelationshipModel relation = (BillRelationshipModel) context.getExtraVariable().get("relation");
		// 流程中正在流转的主单据标识
		String srcEntityNumber = execution.getEntityNumber();
		List<String> srcPks = new ArrayList<String>();
		//支持从上下文获取当前正在流转的主单据id，也可使用execution.getBusinessKey()获取
		if(context.getSrcPkIds()!=null && !context.getSrcPkIds().isEmpty()){
			srcPks.addAll(context.getSrcPkIds());
		}else{
			srcPks.add(execution.getBusinessKey());
		}
		
		// A configured target range wins. Otherwise the target node's entity is used when the node
		// supports entities, and the range may stay empty.
		String targetBillRageStr = relation.getTargetBillRage();
		if(WfUtils.isEmpty(targetBillRageStr) && context.getTargetFlowElement() != null && context.getTargetFlowElement() instanceof IEntitySupport) {
			//未指定目标单据范围时，使用目标节点的实体
			targetBillRageStr = ((IEntitySupport)context.getTargetFlowElement()).getEntityNumber();
		}
		//回调业务插件进行自定义策略的目标单据查找
		String plugin = relation.getPlugin();
		// The plugin setting is stored as JSON, and only its "value" field names the plugin to
		// invoke.
		if(WfUtils.isNotEmpty(plugin)){
			JSONObject data = (JSONObject) JSONObject.parse(plugin);
			plugin = data.getString("value");
		}
		MainEntityType dt = EntityMetadataCache.getDataEntityType(srcEntityNumber);
		String appId = dt.getAppId();
		// The call is dispatched to the app that owns the source entity. It invokes the workflow
		// service's invokeBizPlugin with the plugin name, method "getTargetBills" and the source
		// entity, source keys and target range.
		Object targetBills = DispatchServiceHelper.invokeBOSServiceByAppId(appId, IWorkflowService.class.getSimpleName(), "invokeBizPlugin",
				new Object[]{plugin, "getTargetBills", new Object[]{srcEntityNumber, srcPks,targetBillRageStr}});
		// Only a non-empty Set is accepted, and its elements are used as Long ids. Any other
		// return type adds nothing and leads to the exception below.
		if (targetBills instanceof Set && !((Set) targetBills).isEmpty()) {
			for(Long pk : (Set<Long>) targetBills) {
				result.addTargetBill(targetBillRageStr, pk);
			}
		}
		if(result.getTargetBills().isEmpty()) {
			//没有目标单据，认为是错误
			throw new KDException(WFErrorCode.engineError(), new Object[]{ResManager.loadKDString("单据计算失败，竟然没有目标单！原因%s", "BotpBillCalculator_4", "bos-wf-engine")});
		}
		return result;
	}
}
