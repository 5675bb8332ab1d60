/*
 * Resolves process-level macros into values for an execution. "initiatorName" (any case) yields
 * the name of the user who started the process. Macros ending in "ForkResult" yield a branch's
 * result key, found through the fork's entry-cycle count in historic variables. Any other macro is
 * handed, by reflection, to a parser class registered under that number in wf_expressionext.
 * Unresolved cases give an empty string. When the execution asks for it, buildEnumText maps the
 * result key to a localized display name from the types map.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ReflectUtil;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 流程相关的宏变量
 */
public class ProcessMacroParserImpl extends  DefaultMacroParserImpl implements MacroParser  {

	private Log logger =  LogFactory.getLog(getClass());
	
	public static final String INITIATORNAME="initiatorName";//流程申请人姓名
	
	/**
	 * Maps result keys to display names; keys missing here get an empty name in buildEnumText.
	 */
	private Map<String,String> types = new LinkedHashMap<String,String>();
	
	public ProcessMacroParserImpl(String macro) {
		super(macro);
		types.put("emptyVal", ResManager.loadKDString("空", "ExpressionPropUtils_12","bos-wf-engine"));
		types.put("approve", ResManager.loadKDString("同意", "ExpressionPropUtils_13","bos-wf-engine"));
		types.put("reject", ResManager.loadKDString("驳回", "ExpressionPropUtils_14","bos-wf-engine"));
	}
	
	
	
	@Override
	@SuppressWarnings("rawtypes")
	public Object parseMacro(ExecutionEntity execution) {
		String prop = macro;
		if(INITIATORNAME.equalsIgnoreCase(prop)){
			long startUserId = execution.getProcessInstance().getStartUserId();
			// A non-positive starter id skips the lookup; a failed lookup is only logged, and both
			// cases return "".
			if(startUserId>0){
				try{
					Map<String,Object> user = UserServiceHelper.getUserInfoByID(startUserId);
					return (user!=null && user.get("name")!=null)?user.get("name"):"";
				}catch(Exception e){
					this.logger.error(String.format("cannot feture user name for id[%s]",startUserId));
				}
			}
			return "";
		}else if(prop.endsWith("ForkResult")){
			// 宏格式：前缀$分支节点$分支首节点ForkResult
			String [] exps=prop.substring(0, prop.length()-"ForkResult".length()).split("\\$");
			
			if(exps!=null && exps.length==3 ){
				String forkNode = exps[1];
				String forkNumber = ForkJoinUtils.getNumber(exps[1],execution.getProcessInstance());
				String forkFirstNode = exps[2];
				// The cycle counter is stored per fork under "<forkNumber>_forkNodeEnterCycle" and
				// is read from history for this process instance.
				String [] variables = new String[]{forkNumber+"_"+"forkNodeEnterCycle"};
				HistoricVariableInstanceEntityManager hivarMgr = Context
						.getCommandContext().getHistoricVariableInstanceEntityManager();
				Map<String, Object> vals = hivarMgr.findHistoricVariableInstancesByExecutionId(execution.getProcessInstanceId(), variables);
				if(vals!=null && !vals.isEmpty()){
					String cycle =String.valueOf(vals.get(variables[0]))  ;
					int cycleInt = Integer.parseInt(cycle);
					String result=ForkJoinUtils.getItemForkResult(forkNode, forkFirstNode,cycleInt,execution.getProcessInstance());
					// If the current cycle has no result yet, the previous cycle is tried once,
					// e.g. cycle 3 empty falls back to cycle 2; cycle 1 has no fallback.
					if(WfUtils.isEmpty(result)&&cycleInt>1){
						result=ForkJoinUtils.getItemForkResult(forkNode, forkFirstNode,(--cycleInt),execution.getProcessInstance());
					}
					buildEnumText(execution, result);
					return result;
				}else if(execution.getTransientVariable("percomputation_ctx")!=null){// 预计算时取通过的值
					String result="approve";
					buildEnumText(execution, result);
					return result;
				}
			}
			
			
			return "";
		}else {
			//查询是否配置了二次开发表达式
			try{
			// Looks up an extension parser whose number equals the macro; its class must have a
			// constructor taking the macro string and a parseMacro method taking the execution.
			// Any failure is logged at info level and "" is returned.
			QFilter[] qs = new QFilter[]{new QFilter("number","=",prop)};
			DynamicObject dyn = BusinessDataServiceHelper.loadSingle("wf_expressionext", "parseclass", qs);
			if(dyn!=null && dyn.getString("parseclass")!=null){
				Class cls = ReflectUtil.loadClass(dyn.getString("parseclass"));
				Constructor cst = cls.getDeclaredConstructor(String.class);
			return MethodUtils.invokeMethod(cst.newInstance(prop), "parseMacro", new Object[]{execution});
			}
			}catch(Exception e){
				this.logger.info(WfUtils.getExceptionStacktrace(e));
			}
		}
		return "";
	}
	
	/**
	 * Runs only while the "buildEnumMarcoMark" flag is set and clears it, so each request yields
	 * one single-item list in "enumMarcoCombos", e.g. key "reject" paired with its localized name.
	 */
	protected void buildEnumText(ExecutionEntity execution, String key) {
		if(execution.getTransientVariable("buildEnumMarcoMark")!=null){
			execution.removeTransientVariable("buildEnumMarcoMark");
			List<ValueMapItem> items = new ArrayList<>(1);
			ValueMapItem item = new ValueMapItem();
			item.setValue(key);
			String n = types.get(key);
			if(n==null){
				n="";
			}
			item.setName((LocaleString) WfUtils.getMultiLangValue(n));
			items.add(item);
			execution.setTransientVariable("enumMarcoCombos", items);
		}
	}
	
}
