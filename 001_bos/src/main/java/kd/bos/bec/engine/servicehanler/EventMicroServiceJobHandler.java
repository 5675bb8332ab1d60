/*
 * Runs a business-event job that calls a configured microservice. It restores the dispatch context
 * from the job configuration and reads the cloud, app, service, method and parameter list from the
 * subscription config. It then builds one argument per parameter and invokes the service either as
 * a BOS platform service or as a cloud business service. Values starting with "${" are evaluated
 * as expressions against the event's business object or JSON payload; all other values are
 * converted from text by their declared type through parseValue and the trans helpers. The whole
 * trace, with timings, is written to one StringBuilder, which the finally block logs and saves to
 * the event log; failures first publish an error message and then rethrow as KDException.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.RelationParticipantParser;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * All work happens in execute; the conversion helpers below work only on their arguments and the
 * trace builder passed in.
 */
public class EventMicroServiceJobHandler extends AbstractEventServiceJobHandler {
    protected static Log logger = LogFactory.getLog(RelationParticipantParser.class);
    /**
     * Handler type key returned by getType.
     */
    public static final String TYPE = "event-execute-microservice";
    /**
     * These key names are the same text as the subscription-config keys read in execute, which
     * uses string literals directly.
     */
    public static final String CLOUD = "cloud";
    public static final String APPID = "appid";
    public static final String SERVICENAME = "servicename";
    public static final String METHODNAME = "methodname";
    public static final String PARAMS = "params";


    /**
     * Parameter type names matched in parseValue and transList; "int", "long" and "STRUCT" are
     * matched there as literals.
     */
    public static final String TYPE_STRING = "string";
    public static final String TYPE_DOUBLE = "double";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_DATETIME = "datetime";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getName() {
        return "execute event operation service";
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
        CommandContext commandContext) {
        // Start time for the total duration appended in the finally block.
        long begin = System.currentTimeMillis();
        log.info(String.format("执行EventMicroServiceJobHandler：%s", begin));
        // Restored outside the try, so a failure here propagates without the error message, trace
        // or event log.
        EventDispatchContext edContext = restoreEventContext(configuration);
        String executorvalue = edContext.getExecutorvalue();
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("开始执行事件", "EventMicroServiceJobHandler_0", "bos-wf-engine", new Object[0]))
            .append(edContext.getEvent().getEventNumber()).append(ResManager.loadKDString("触发的微服务，", "EventMicroServiceJobHandler_1", "bos-wf-engine", new Object[0]));
        EventLogEntity evtLog = null;
        try {
            transferEvtLine(job, commandContext, sb);
            
            // The executor note is added to the trace only when an executor value is set;
            // changeContext runs only for a non-empty configuration.
            if (WfUtils.isNotEmpty(configuration)) {
                if (!executorvalue.isEmpty()) {
                    sb.append(ResManager.loadKDString("添加指定的操作执行人，", "EventMicroServiceJobHandler_2", "bos-wf-engine", new Object[0]));
                }
                changeContext(configuration, edContext);
            }
            // From here on evtLog is non-null, so the finally block saves the trace; a failure in
            // the steps above leaves it null and nothing is saved.
            evtLog = buildEventLog(edContext, job);
           
            String subscriptionCfg = edContext.getSubscriptionConfig();
            // Without a subscription config no service is called; only the trace and timings are
            // logged and saved.
            if(WfUtils.isNotEmpty(subscriptionCfg)) {
            	Map<String,Object> cfg = SerializationUtils.fromJsonString(subscriptionCfg, Map.class);
            	
            	String cloud = (String) cfg.get("cloud");
            	DynamicObject cloudobj = null;
            	ILocaleString cloudname = null;
            	// The cloud is optional, and its display name is used only in trace text; the app
            	// lookup below has no such guard.
            	if(WfUtils.isNotEmpty(cloud)) {
            	 cloudobj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud", "id", new QFilter[] { new QFilter("number", "=", cloud) });
            	 cloudname = cloudobj.getLocaleString("name");
            	}
            	String app = (String) cfg.get("appid");
            	DynamicObject appobj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id", new QFilter[] { new QFilter("number", "=", app) });
            	ILocaleString appname = appobj.getLocaleString("name");
            	String servicename = (String) cfg.get("servicename");
            	String methodname = (String) cfg.get("methodname");
            	ArrayList<Map> params = (ArrayList<Map>) cfg.get("params");
            	Object result = null;
            	// LinkedHashMap keeps insertion order, so argument positions follow the params
            	// list. A repeated name replaces the earlier value but keeps the first position:
            	// params a, b, a give two arguments, the second a value at position 0 and b at
            	// position 1.
            	Map<String,Object> extraParams = new LinkedHashMap<String,Object>();
            	for(int i = 0; i < params.size(); i ++)
            	{
            		Map param = params.get(i);
            		String name = (String) param.get("name");
            		String expression = (String) param.get("val");
            		String type = (String) param.get("type");
            		Object value = expression;
            		Map<Object,Object> map = new HashMap<Object,Object>();
            		// A "${" prefix marks an expression; it is evaluated rather than converted,
            		// and the declared type is not applied.
            		if(expression.startsWith("${"))
            		{
            			Object val = null;
            			KDBizEvent event = edContext.getEvent();
            			if(event instanceof EntityEvent) {
            				EntityEvent entityEvent = (EntityEvent)event;
            				String entityNumber = entityEvent.getEntityNumber();
            				List<String> businesskeys = entityEvent.getBusinesskeys();
            				// Only the first business key is used; an empty key list throws, and
            				// the exception is reported through the catch block.
            				String busineseeKey = businesskeys.get(0);
            				VariableScope bvs = new BusinessModelVariableScope(busineseeKey, entityNumber);
            				val = ExpressionCalculatorUtil
            						.parseValue(BusinessDataServiceHelper.loadSingle(busineseeKey, entityNumber), bvs, expression, new HashMap());
            				extraParams.put(name, val);
            			}else {
            				// For non-entity events the configuration is parsed again to read its
            				// "json" field, which becomes the variable scope for the expression.
            				Map<String,Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            				String json = (String)payload.get("json");
            				VariableScope bvs = new EventModelVariableScope(json);
            				val = ExpressionCalculatorUtil.parseValue(null, bvs, expression ,new HashMap());
            				extraParams.put(name, val);
            			}
            	 	}
            		else
            		{
            			// A fresh map is passed for each parameter, so Map-typed parameters never
            			// share entries.
            			value = parseValue(sb,expression,type,value,map);
            			extraParams.put(name, value);
            		}
            	 }
            	 // Copies the values in map order into the positional array the dispatch helpers
            	 // take.
            	 Object[] objParams = new Object[extraParams.size()];
            	 int i = 0;
            	 for(Map.Entry<String,Object> entry :extraParams.entrySet())
            	 {
            		 objParams[i] = entry.getValue();
            		 i++;
            	 }
            	 
            	 // Cloud numbers treated as platform clouds; their apps are called through
            	 // invokeBOSService.
            	 List<String> list = new ArrayList<>();
            	 list.add("WFS");
            	 list.add("DEV");
            	 list.add("EIP");
            	 list.add("SYS");
            	 
            	 // platform clouds are invoked as BOS services
            	 String cloudNumber = (String) cfg.get("cloud");
            	 // A platform cloud number is nulled out, so it takes the BOS branch below, just
            	 // as a missing or empty cloud does.
            	 if(list.contains(cloudNumber))
            	 {
            		 cloudNumber = null;
            	 }
            	 
            	long beginMicroService = System.currentTimeMillis();
    			log.info(String.format("调用微服务接口：%s", beginMicroService));
            	if (WfUtils.isNotEmpty(cloudNumber)) {
            		sb.append(ResManager.loadKDString("执行【", "EventMicroServiceJobHandler_5", "bos-wf-engine", new Object[0])).append(cloudname)
                    .append(ResManager.loadKDString("】云下【", "EventMicroServiceJobHandler_6", "bos-wf-engine", new Object[0])).append(appname)
                    .append(ResManager.loadKDString("】应用的微服务接口，", "EventMicroServiceJobHandler_7", "bos-wf-engine", new Object[0]));
            	  // The cloud number is lower-cased for dispatch, and the app number from the
            	  // config is passed as is; cloudname and appname serve only the trace.
            	  result = DispatchServiceHelper.invokeBizService(cloud.toLowerCase(), app, servicename, methodname, objParams);
            	}else
            	{
            	  sb.append(ResManager.loadKDString("执行平台【", "EventMicroServiceJobHandler_8", "bos-wf-engine", new Object[0])).append(appname)
                  .append(ResManager.loadKDString("】应用的微服务接口，", "EventMicroServiceJobHandler_9", "bos-wf-engine", new Object[0]));
            	  result = DispatchServiceHelper.invokeBOSService(app, servicename, methodname, objParams);
            	}
            	
            	long endMicroService = System.currentTimeMillis();
    			log.info(String.format("微服务接口调用完成：%s", endMicroService));
    			sb.append(ResManager.loadKDString("执行微服务接口耗时", "EventMicroServiceJobHandler_22", "bos-wf-engine", new Object[0]))
						.append(endMicroService - beginMicroService);
            	 
            	sb.append(ResManager.loadKDString("微服务执行完毕。", "EventMicroServiceJobHandler_10", "bos-wf-engine", new Object[0]));
            	
            	// A null result is recorded as "no return value", so void methods and methods
            	// returning null read the same in the trace.
            	if(result != null)
            	{
            		sb.append(ResManager.loadKDString("微服务接口返回结果为：", "EventMicroServiceJobHandler_11", "bos-wf-engine", new Object[0])).append(result);
            	}else
            	{
            		sb.append(ResManager.loadKDString("微服务接口无返回值。", "EventMicroServiceJobHandler_21", "bos-wf-engine", new Object[0]));        	
            	}
            }
        } catch (Exception e) {
            // The job id and the exception message go into the trace before the error message is
            // built and sent.
            sb.append(ResManager.loadKDString("微服务【", "EventMicroServiceJobHandler_12", "bos-wf-engine", new Object[0])).append(job.getId())
                .append(ResManager.loadKDString("】执行失败，原因：", "EventMicroServiceJobHandler_13", "bos-wf-engine", new Object[0])).append(e.getMessage()).append("。");

            String errorMsg = formatExecptionMsg(job, edContext, e);
            // The send is wrapped separately so that a failure while publishing only adds its
            // stack trace to the trace and does not replace the original exception thrown below.
            try {
                //执行出错则发布异常消息
                sendEventErrorMsg(edContext, errorMsg, job);
            } catch (Exception se) {
                sb.append(ResManager.loadKDString("发送异常消息失败！详细信息：", "EventMicroServiceJobHandler_14", "bos-wf-engine", new Object[0]))
                        .append(WfUtils.getExceptionStacktrace(se));
            }
            // Wraps the original exception so callers see a bizEventError carrying its message;
            // the finally block still runs and saves the trace.
            throw new KDException(e, WFErrorCode.bizEventError(),
                new Object[] {String.format(ResManager.loadKDString("执行微服务失败：%s", "EventMicroServiceJobHandler_15", "bos-wf-engine", new Object[0]), e.getMessage())});
        } finally {
            long end = System.currentTimeMillis();
            log.info(String.format("EventMicroServiceJobHandler执行完毕：%s", end));
            sb.append(ResManager.loadKDString("EventMicroServiceJobHandler耗时：", "EventMicroServiceJobHandler_17", "bos-wf-engine", new Object[0])).append((end - begin)).append("ms。");
            log.info(sb.toString());
            // Both the total time and the full trace reach the log, but they are stored only when
            // the event log was built.
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    /**
     * Converts a literal parameter text into a typed value chosen by type. From execute, value is
     * the same string as expression. A type not listed in the switch returns that string
     * unchanged.
     */
    private Object parseValue(StringBuilder sb,String expression,String type,Object value,Map<Object,Object> map) throws Exception
    {
    	 switch (type) {
         case TYPE_STRING:
        	 value = transString(expression,value);
             break;
         case "int":
        	 value  = transInt(expression,value);
             break;
         case TYPE_DOUBLE:
        	 value = transDouble(expression,value);
             break;
         case "long":
        	 value = transLong(expression,value);
             break;
         case TYPE_BOOLEAN:
        	 value = transBoolean(expression,value);
             break;
         case TYPE_DATETIME:
        	 value =  transDate(expression,value);
             break;
         // STRUCT parameters hold a JSON object whose "collection" field selects List or Map and
         // whose "value" field holds the bracketed text.
         case "STRUCT":
         	List aList = new ArrayList();
         	// From execute this is always true, because value starts as the expression string.
         	if(value instanceof String)
         	{
         		JSONObject jsonObject = JSONObject.parseObject((String)value);
         		if("List".equals(jsonObject.get("collection")))
         		{
         			// Example: value "[1,2,3]" becomes "1,2,3" and then the elements "1", "2",
         			// "3". Elements are not trimmed, so "[1, 2]" gives " 2", which the int and
         			// long parsers reject.
         			String[] strs = formatList(jsonObject);
         			// combofield1 names the element type; a type not listed adds nothing and
         			// yields an empty list.
         			switch((String)jsonObject.get("combofield1")) {
         			case TYPE_STRING:
         				 for(int j = 0; j < strs.length; j++)
         			     {
         					Object val = strs[j];
         					String listVal = (String) transString(strs[j],val);
         					aList.add(listVal);
         			     }
         				break;
         			case "int":
         				 for(int j = 0; j < strs.length; j++)
         			     {
         					Object val = strs[j];
         					Integer listVal = (Integer) transInt(strs[j],val);
         					aList.add(listVal);
         			     }
         				 break;
         			case TYPE_DOUBLE:
         				 for(int j = 0; j < strs.length; j++)
         			     {
         					Object val = strs[j];
         					Double listVal = (Double) transDouble(strs[j],val);
         					aList.add(listVal);
         			     }
         				 break;
         			case "long":
         				 for(int j = 0; j < strs.length; j++)
         			     {
         					Object val = strs[j];
         					Long listVal = (Long) transLong(strs[j],val);
         					aList.add(listVal);
         			     }
         				 break;
         			case TYPE_BOOLEAN:
         				 for(int j = 0; j < strs.length; j++)
         			     {
         					Object val = strs[j];
         					Boolean listVal = (Boolean) transBoolean(strs[j],val);
         					aList.add(listVal);
         			     }
         				 break;
         			case TYPE_DATETIME:
         				 for(int j = 0; j < strs.length; j++)
         			     {
         					Object val = strs[j];
         					Date listVal = (Date) transDate(strs[j],val);
         					aList.add(listVal);
         			     }
         				 break;
         			}
         			value = aList;
         		}
         		// A Map collection uses combofield2 as the key type and combofield3 as the value
         		// type.
         		if("Map".equals(jsonObject.get("collection")))
         		{
         			String objValue = (String) jsonObject.get("value");
         			if(WfUtils.isNotEmpty(objValue))
         			{
         				String combofield2 = (String) jsonObject.get("combofield2");
         				String combofield3 = (String) jsonObject.get("combofield3");
         				// Example: "{a=1,b=2}" becomes "a=1,b=2" and then the pairs "a=1" and
         				// "b=2", which give aList [a, 1, b, 2] with String keys and int values.
         				String str = objValue.substring(1,objValue.length()-1);
         			    String[] strs = str.split(",");
         				try {
         					 // each "key=value" pair is appended to aList as key, then value
         					 for(int j = 0; j < strs.length; j++)
         				     {
         						String strList = strs[j];
         						String[] strLists = strList.split("=");
         						String  param1 = strLists[0];
         						String param2 = strLists[1];
         						Object parValue1 = strLists[0];
         						Object parValue2 = strLists[1];
         						transList(aList,combofield2,param1,parValue1);
         						transList(aList,combofield3,param2,parValue2);
         				     }
         				} catch (Exception e) {
         					sb.append(ResManager.loadKDString("Map值", "EventMicroServiceJobHandler_3", "bos-wf-engine", new Object[0]))
         					.append(objValue)
         					.append(ResManager.loadKDString("格式转化错误。", "EventMicroServiceJobHandler_4", "bos-wf-engine", new Object[0]));
         					// Leaves the outer switch, so the parameter keeps its raw JSON text
         					// and the map is not used; only a trace note records the failed
         					// conversion.
         					break;
         				}
         				 // Reads aList two entries at a time, key then value, so the list has to
         				 // hold complete pairs.
         				 for(int j = 0; j < aList.size(); j += 2)
         			     {
         					 Object key = aList.get(j);
         					 Object listValue = aList.get(j + 1);
         					 map.put(key, listValue);
         			     }
         				 value = map;
         				 break;
         			}
         			// An empty "value" yields an empty map.
         			value = map;
         		}
         	}

         	break;
     }
		 return value;
    }

    /**
     * Converts one key or value text by combofield and appends it; an unknown combofield appends
     * nothing, which would leave the key and value entries out of step.
     */
    private void transList(List aList,String combofield,String param,Object parValue) throws Exception
    {
    	  switch(combofield) {
 			case TYPE_STRING:
 				Object listVal = null;
 				listVal = (String) transString(param,parValue);
 				aList.add(listVal);
 				break;
 			case "int":
 				Object listVal1 = (Integer) transInt(param,parValue);
 				aList.add(listVal1);
 				 break;
 			case TYPE_DOUBLE:
 				Object listVal2 = transDouble(param,parValue);
 				aList.add(listVal2);
 				 break;
 			case "long":
 				Object listVal3 = (Long) transLong(param,parValue);
 				aList.add(listVal3);
 				 break;
 			case TYPE_BOOLEAN:
 				Object listVal4 = (Boolean) transBoolean(param,parValue);
 				aList.add(listVal4);
 				 break;
 			case TYPE_DATETIME:
 				Object listVal5 = (Date) transDate(param,parValue);
 				aList.add(listVal5);
 				 break;
 			}
  		}
    
    /**
     * Keeps a String value as it is; any other value is replaced by the expression text.
     */
    public Object transString(String expression,Object value) throws Exception
    {
    	 if (!(value instanceof String)) {
    		 value = expression;
         }
		 return value;
    }
    
    /**
     * Parses expression rather than value; from the callers here both hold the same text. Bad text
     * throws NumberFormatException, not the KDException below, which covers only values that are
     * neither text nor a Number.
     */
    public Object transDouble(String expression,Object value) throws KDException 
    {
    	 if (value instanceof String) {
    		 value =  Double.parseDouble(expression);
         } else if (!(value instanceof Number)) {
             throw new KDException(WFErrorCode.bizEventError(), new Object[] {
                 String.format(ResManager.loadKDString("val类型应该为数字类型，但是不能转换成数字；val=%s", "EventMicroServiceJobHandler_16", "bos-wf-engine", new Object[0]), value)});
         }
		 return value;
    }
    
    /**
     * Unlike transDouble, a non-String value must already be an Integer; a Long or Double is
     * rejected.
     */
    public Object transInt(String expression,Object value) throws KDException 
    {
    	 if (value instanceof String) {
    		 value =  Integer.parseInt(expression);
         } else if (!(value instanceof Integer)) {
             throw new KDException(WFErrorCode.bizEventError(), new Object[] {
                 String.format(ResManager.loadKDString("val类型应该为int类型，但是不能转换成int类型；val=%s", "EventMicroServiceJobHandler_17", "bos-wf-engine", new Object[0]), value)});
         }
		 return value;
    }
    
    /**
     * Parses value itself rather than expression; bad text throws NumberFormatException.
     */
    public Object transLong(String expression,Object value) throws KDException 
    {
    	 if (value instanceof String) {
    		 value = Long.valueOf((String) value);
         } else if (!(value instanceof Long)) {
             throw new KDException(WFErrorCode.bizEventError(), new Object[] {
                 String.format(ResManager.loadKDString("val类型应该为Long类型，但是不能转换成Long；val=%s", "EventMicroServiceJobHandler_18", "bos-wf-engine", new Object[0]), value)});
         }
		 return value;
    }
    
    /**
     * Boolean.valueOf never fails on text: only "true", in any case, gives true, and any other
     * text gives false.
     */
    public Object transBoolean(String expression,Object value) throws KDException 
    {
    	 if (value instanceof String) {
    		 value = Boolean.valueOf((String) value);
         } else if (!(value instanceof Boolean)) {
             throw new KDException(WFErrorCode.bizEventError(), new Object[] {
                 String.format(ResManager.loadKDString("val类型应该为Boolean类型，但是不能转换成Boolean；val=%s", "EventMicroServiceJobHandler_19", "bos-wf-engine", new Object[0]), value)});
         }
		 return value;
    }
    
    /**
     * The String constructor of Date parses with Date.parse rules and throws
     * IllegalArgumentException on text it cannot read.
     */
    public Object transDate(String expression,Object value) throws KDException 
    {
    	 if (value instanceof String) {
    		 value = new Date((String) value);
         } else if (!(value instanceof Date)) {
             throw new KDException(WFErrorCode.bizEventError(), new Object[] {
                 String.format(ResManager.loadKDString("val类型应该为日期类型，但是不能转换成日期；val=%s", "EventMicroServiceJobHandler_20", "bos-wf-engine", new Object[0]), value)});
         }
		 return value;
    }
    
    /**
     * Strips the first and last characters, normally brackets, then splits on commas; an empty or
     * missing "value" returns null rather than an empty array.
     */
    public String[] formatList(JSONObject jsonObject)
    {
    	String value = (String) jsonObject.get("value");
    	String str = "";
    	String[] strs = null;
    	if(WfUtils.isNotEmpty(value))
    	{
    		str = value.substring(1,value.length()-1);
    		strs = str.split(",");
    	}
    	return strs;
    }
}
