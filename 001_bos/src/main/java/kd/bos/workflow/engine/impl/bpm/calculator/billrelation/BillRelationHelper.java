/*
 * Looks up the bills directly linked to a set of bills, upstream or downstream, for the workflow
 * engine. Each direction first reads the bill relation models held in the current command context
 * and resolves each model's relation type to a plugin class and app id. It then calls that plugin
 * remotely through the workflow service, merging the per-entity key sets it returns. When no
 * relation model applies, the lookup goes to the BOTP relation service instead; get hands out one
 * shared instance created on first use.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeEntity;

public class BillRelationHelper {
	
	private static BillRelationHelper instance;
	/**
	 * Shared BOTP service used by getBillsByBotp when configured relation models do not supply the
	 * answer.
	 */
	private static BotpRelationServiceImpl botpRelationService = new BotpRelationServiceImpl();
	
	private BillRelationHelper(){
		
	}
	
	public static BillRelationHelper get(){
		if(instance==null)
			instance = new BillRelationHelper();
		
		return instance;
	}
	
	private static Log logger = LogFactory.getLog(BillRelationHelper.class);
	
	
	public Map<String, Set<String>> getDirectSourceBill(String targetEntity,List<String> targetPks) {
		logger.info(String.format("getDirectSourceBill params %s - %s ", targetEntity,targetPks==null?"null":WfUtils.listToString(targetPks, ",")));
		Map<String, Set<String>>  directSourceBill = new HashMap<String, Set<String>>();
		// Needs a current command context, since the relation model and relation type managers
		// both come from it.
		CommandContext commandContext = Context.getCommandContext();
		List<BillRelationModelEntity> brme = commandContext.getBillRelationModelManager().getRelationModelByTargetBill(targetEntity);
		if(brme!=null&&!brme.isEmpty()){
			for(BillRelationModelEntity model:brme){
				String relationType = model.getRelationtype();
				// A model whose relation type is not found is skipped without a log line; one
				// whose parse class is blank is logged and skipped.
				BillRelationTypeEntity billRt = commandContext.getBillRelationTypeManager().getRelationTypeByNumber(relationType);
				if(billRt!=null){
					String parseClass = billRt.getParseClass();
					if(WfUtils.isNotEmpty(parseClass)){
						@SuppressWarnings("unchecked")
						Map<String,String> pluginConfig = (Map<String, String>) SerializationUtils.fromJsonString(parseClass, Map.class);
						String clazz = pluginConfig.get("class");
						String appId = pluginConfig.get("appid");
						String paramStr = model.getParamJson();
						// The model's own parameter JSON is handed to the plugin; a blank one
						// becomes an empty map.
						Map<String,Object> extraParam = WfUtils.isNotEmpty(paramStr) ? (Map<String, Object>) SerializationUtils.fromJsonString(paramStr, Map.class) : new HashMap<String,Object>();
						logger.info(String.format("invokeBOSServiceByAppId params %s, %s, %s",appId,clazz,paramStr));
						// Runs the plugin's getDirectSrcBillByTargetBill through
						// IWorkflowService.invokeBillRelationMethod in that app, passing the
						// target entity, keys and model parameters.
						Map<String,Set<String>> ret = (Map<String, Set<String>>) DispatchServiceHelper.invokeBOSServiceByAppId(appId, IWorkflowService.class.getSimpleName(), "invokeBillRelationMethod", new Object[] { clazz,"getDirectSrcBillByTargetBill", new Object[]{targetEntity,targetPks,extraParam} });
						logger.info(String.format("result %s", ret==null?"null":SerializationUtils.toJsonString(ret)));
						if(ret!=null){
							// Results of all models merge per entity: a known entity gains the new
							// keys, and a new one is added only if its set is non-empty. Example:
							// {x:[1]} followed by {x:[2], y:[]} gives {x:[1,2]}.
							for(Map.Entry<String,Set<String>> entry:ret.entrySet()) {
								String entityNumber = entry.getKey();
								Set<String> pks = directSourceBill.get(entityNumber);
								if(pks!=null)
									pks.addAll(entry.getValue());
								else{
									if(WfUtils.isNotEmptyForCollection(entry.getValue()))
										directSourceBill.put(entityNumber, entry.getValue());
								}
							}
						}
					}else logger.info("no find billRelationTpye number is " + relationType);
				}
			}
			// Models existed but none returned keys, so the BOTP service is asked as well.
			if(directSourceBill.isEmpty()){
				directSourceBill = getBillsByBotp("getDirectSrcBillByTargetBill",targetEntity,targetPks,new HashMap<String,Object>());
				logger.info(String.format("botpRelationService get %s", directSourceBill==null?"null":SerializationUtils.toJsonString(directSourceBill)));
			}
			return directSourceBill;
		}else {
			// 没有找到相关的单据关联，就用botp在找一次
			directSourceBill  = getBillsByBotp("getDirectSrcBillByTargetBill",targetEntity,targetPks,new HashMap<String,Object>());
			return directSourceBill;
		}
		
	}
	
	/**
	 * Any method name other than getDirectSrcBillByTargetBill goes to the target-bill direction.
	 */
	private Map<String, Set<String>> getBillsByBotp(String methodName,String entityNumber,List<String> pks,Map<String, Object> extraParams) {
		if("getDirectSrcBillByTargetBill".equals(methodName))
			return botpRelationService.getDirectSrcBillByTargetBill(entityNumber,pks,extraParams);
		else
			return botpRelationService.getDirectTargetBillBySrcBill(entityNumber,pks,extraParams);
	}

	/**
	 * Mirrors getDirectSourceBill downstream: models are chosen by both source and target entity,
	 * and the plugin gets the source entity and keys.
	 */
	public Map<String, Set<String>> getDirectTargetBill(List<String> srcPks,String srcEntity,String targetEntity){
		logger.info(String.format("getDirectSourceBill params %s - %s ", srcEntity,targetEntity,srcPks==null?"null":WfUtils.listToString(srcPks, ",")));
		Map<String, Set<String>>  directTargetBill  = new HashMap<String, Set<String>>();
		CommandContext commandContext = Context.getCommandContext();
		List<BillRelationModelEntity> brme = commandContext.getBillRelationModelManager().getRelationModelBySrcAndTargetBill(srcEntity,targetEntity);
		if(brme!=null&&!brme.isEmpty()){
			for(BillRelationModelEntity model:brme){
				String relationType = model.getRelationtype();
				BillRelationTypeEntity billRt = commandContext.getBillRelationTypeManager().getRelationTypeByNumber(relationType);
				if(billRt!=null){
					String parseClass = billRt.getParseClass();
					if(WfUtils.isNotEmpty(parseClass)){
						@SuppressWarnings("unchecked")
						Map<String,String> pluginConfig = (Map<String, String>) SerializationUtils.fromJsonString(parseClass, Map.class);
						String clazz = pluginConfig.get("class");
						String appId = pluginConfig.get("appid");
						String paramStr = model.getParamJson();
						Map<String,Object> extraParam = WfUtils.isNotEmpty(paramStr) ? (Map<String, Object>) SerializationUtils.fromJsonString(paramStr, Map.class) : new HashMap<String,Object>();
						logger.info(String.format("invokeBOSServiceByAppId params %s, %s, %s",appId,clazz,paramStr));
						Map<String,Set<String>> ret = (Map<String, Set<String>>) DispatchServiceHelper.invokeBOSServiceByAppId(appId, IWorkflowService.class.getSimpleName(), "invokeBillRelationMethod", new Object[] { clazz,"getDirectTargetBillBySrcBill", new Object[]{srcEntity,srcPks,extraParam} });
						logger.info(String.format("result %s", ret==null?"null":SerializationUtils.toJsonString(ret)));
						if(ret!=null){
							for(Map.Entry<String,Set<String>> entry:ret.entrySet()) {
								String entityNumber = entry.getKey();
								Set<String> pks = directTargetBill.get(entityNumber);
								if(pks!=null)
									pks.addAll(entry.getValue());
								else{
									if(WfUtils.isNotEmptyForCollection(entry.getValue()))
										directTargetBill.put(entityNumber, entry.getValue());
								}
							}
						}
					}else logger.info("no find billRelationTpye number is " + relationType);
				}
			}
			// Unlike getDirectSourceBill, an empty merge here is returned as is, without a BOTP
			// retry.
			return directTargetBill;
			
		} else {
			logger.info("no find billRelationModel targetEntity is " + targetEntity );
			// Only the source entity and keys reach the BOTP query; targetEntity is not passed to
			// it.
			directTargetBill  = getBillsByBotp("getDirectTargetBillBySrcBill",srcEntity,srcPks,new HashMap<String,Object>());
			return directTargetBill;
		}
	}
}
