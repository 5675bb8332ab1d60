/*
 * Runs an event job that creates an RPA task. It reads the process code, robot id and parameter
 * list from the subscription configuration JSON. Each parameter map is rewritten: its keys become
 * RPA field names, and any "${...}" value is evaluated against the event's business record or JSON
 * payload. The resolved list is passed to the RPA service's addTask call. Progress and timings
 * build up in a StringBuilder that the finally block logs and, when an event log exists, saves,
 * even when the call fails and the exception is rethrown.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 执行RPA服务事件处理器.
 *
 */
public class EventExecuteRPAJobHandler extends AbstractEventServiceJobHandler {
	public static final String TYPE = "event-execute-rpa";
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getName() {
		return "execute event rpa service";
	}

	@Override
	public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		long begin = System.currentTimeMillis();
		log.info(String.format(ResManager.loadKDString("执行RpacpExecuteRPAJobHandler：%s", "EventExecuteRPAJobHandler_0", "bos-wf-engine", new Object[0]), begin));
		EventDispatchContext edContext = restoreEventContext(configuration);
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("开始执行调用RPA服务123453453435：", "EventExecuteRPAJobHandler_1", "bos-wf-engine", new Object[0]));
		EventLogEntity evtLog = null;


		// The subscription config must hold "procCode", "robotId" and "parms"; if either of the
		// first two is absent, toString throws before the try, so no event log is written.
		Map<String, Object> proceParm = SerializationUtils.fromJsonString(restoreEventContext(configuration).getSubscriptionConfig(), Map.class);
		String procCode = proceParm.get("procCode").toString();
		String robotId = proceParm.get("robotId").toString();
		List<HashMap<String, String>> parmsResult = (ArrayList<HashMap<String,String>>)proceParm.get("parms");

		// Parameters are resolved before the try block, so an expression failure here escapes
		// without the log text being saved.
		List<HashMap<String,java.lang.String>> pResult=getRealList(parmsResult,configuration,edContext);

		try {
			transferEvtLine(job, commandContext, sb);
			
			if(WfUtils.isNotEmpty(configuration)) {
				changeContext(configuration, edContext);
			}
			// The event log is built only after the earlier steps succeed; if they throw, evtLog
			// stays null and the finally block skips saving.
			evtLog = buildEventLog(edContext, job);
			long beginSendMessage = System.currentTimeMillis();
			log.info(String.format(ResManager.loadKDString("调用新建RPA任务接口：%s", "EventExecuteRPAJobHandler_2", "bos-wf-engine", new Object[0]), beginSendMessage));
			sb.append(ResManager.loadKDString("开始新建任务!", "EventExecuteRPAJobHandler_3", "bos-wf-engine", new Object[0]));
			// The arguments are process code, robot id, an empty string and the resolved parameter
			// maps; the result is cast to String and reported as the task id.
			String taskId= (String) DispatchServiceHelper.invokeBizService("rpac","rpacp","RpaService", "addTask", new Object[]{procCode, robotId,"",pResult});
			long endSendMessage = System.currentTimeMillis();
			log.info(String.format(ResManager.loadKDString("调用新建RPA任务接口完成：%s", "EventExecuteRPAJobHandler_4", "bos-wf-engine", new Object[0]), endSendMessage));
			sb.append(String.format(ResManager.loadKDString("流程编号:%s：新建任务完成!耗时：", "EventExecuteRPAJobHandler_5", "bos-wf-engine", new Object[0]),procCode))
					.append(endSendMessage-beginSendMessage).append("ms。");

			sb.append(String.format(ResManager.loadKDString("任务id为:%s。任务执行情况请进入【RPA服务云-RPA控制台-任务列表】查看","EventExecuteRPAJobHandler_6", "bos-wf-engine", new Object[0]),taskId));
		}catch (Exception e){
			// The failure text carries the exception message followed by the resolved parameters,
			// and the exception is then rethrown to the caller.
			sb.append(String.format(ResManager.loadKDString("新建任务失败，失败原因:%s","EventExecuteRPAJobHandler_7", "bos-wf-engine", new Object[0]),e.getMessage()+pResult.toString()));
			throw e;
		} finally {
			long end = System.currentTimeMillis();
			log.info(String.format(ResManager.loadKDString("EventSendMsgJobHandler执行完毕：%s", "EventExecuteRPAJobHandler_8", "bos-wf-engine", new Object[0]), end));
			sb.append(ResManager.loadKDString("执行RpacpExecuteRPAJobHandler耗时", "EventExecuteRPAJobHandler_9", "bos-wf-engine", new Object[0])).append(end - begin).append("ms。");
			log.info(sb.toString());
			if (evtLog != null) {
				evtLog.setContent(sb.toString());
				EvtLogUtils.saveEvtLog(evtLog);
			}
		
		}
		
	}

	/**
	 * Returns new maps and leaves the input list unchanged. For example,
	 * {"name_parm":"amount","value_parm":"${x}"} becomes {"Name":"amount","Value":<value of x>}.
	 */
	private static List<HashMap<String, String>> getRealList(List<HashMap<String, String>> list, String configuration, EventDispatchContext edContext) {
		//解析占位符
		List<HashMap<String, String>> pResult = new ArrayList<HashMap<String, String>>(16);
		// 遍历list
		for (HashMap<String, String> map : list
				  ) {
			HashMap<String,String> m =new HashMap<>() ;

			for (Map.Entry<String, String> entry : map.entrySet()
					 ) {
				// Unknown keys all map to "", so several of them collide in m and only the last
				// one iterated is kept.
				String realResultKey = getRealResult(entry.getKey());
				String realResultVal = "";
                // Only the entry that came from "value_parm" goes through expression resolution;
                // all other values are copied as-is.
                if(realResultKey.equals("Value")){
                    realResultVal=getRealValue(entry.getValue(),configuration,edContext);
                }else{
                    realResultVal=entry.getValue();
                }
				m.put(realResultKey, realResultVal);
			}
			pResult.add(m);
		}

		return pResult;

	}

	/**
	 * Evaluates a value only when it is wrapped as "${...}"; any other string is returned
	 * unchanged.
	 */
	private static String getRealValue(String value, String configuration, EventDispatchContext edContext) {
        Object val=null;
	    if(value.startsWith("${")&&value.endsWith("}")){
	        KDBizEvent event = edContext.getEvent();
            if(event instanceof EntityEvent) {
            EntityEvent entityEvent = (EntityEvent)event;
            String entityNumber = entityEvent.getEntityNumber();
            List<String> businesskeys = entityEvent.getBusinesskeys();

            // Only the first business key is used, and an empty key list throws here.
            String busineseeKey = businesskeys.get(0);

            VariableScope bvs = new BusinessModelVariableScope(busineseeKey, entityNumber);
             // Loads that single record and evaluates the expression against it within a
             // business-model scope.
             val = ExpressionCalculatorUtil.parseValue(
                            BusinessDataServiceHelper.loadSingle(busineseeKey,entityNumber),
                            bvs, value, new HashMap<>());
            }else{
                // 业务无实体，属性由json提供
                Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
                // Without an entity, the configuration's "json" entry seeds the variable scope,
                // and no data object is passed to the parser.
                String entityNumber = (String)payload.get("json");
                // 构建变量作用域scope
                VariableScope bvs = new EventModelVariableScope(entityNumber);
                 val = ExpressionCalculatorUtil.parseValue(null, bvs, value, new HashMap<>() );
            }
        }else{
            val=value;
        }
		// A null result from parsing becomes the string "null".
		return String.valueOf(val);
	}

	/**
	 * Maps the configured parameter keys to the field names the RPA call expects; any unlisted key
	 * yields "", and a null key makes the switch throw.
	 */
	private static String getRealResult(String parm) {
		String result = "";
		switch (parm) {
			case "required_parm":
				result = "IsEmpty";
				break;
			case "des_parm":
				result = "Desc";
				break;
			case "type_parm":
				result = "Type";
				break;
			case "help":
				result = "Help";
				break;
			case "fileextname":
				result = "FileExtName";
				break;
			case "value_parm":
				result = "Value";
				break;
			case "itempos":
				result = "ItemPos";
				break;
			case "childnode":
				result = "ChildNode";
				break;
			case "name_parm":
				result = "Name";
				break;
		}
		return result;
	}
}
