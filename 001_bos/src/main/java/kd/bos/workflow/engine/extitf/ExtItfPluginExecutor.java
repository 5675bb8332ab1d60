/*
 * Runs workflow plugin callbacks, either in this process or through a remote service call.
 * executeExtItf creates an instance of the class named by value and reflectively invokes the
 * method mapped from the caller type. executeByMicroService first derives an event name and entity
 * number from the arguments. Caller types that cannot run remotely are handed to this.execute; the
 * others are dispatched to the invokeBizPlugin operation of the app that owns the entity. The
 * entity number comes from the first DynamicObject, AgentTask or AgentExecution argument, or else
 * from an EntityNumberParam-annotated parameter of the matching IWorkflowPlugin method.
 */
package kd.bos.workflow.engine.extitf;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;

import org.apache.commons.beanutils.MethodUtils;

public class ExtItfPluginExecutor extends AbstractExtItfExecutor{

	@Override
	public Object executeExtItf(ExtItfCallerType type, Object value, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		
		String method = ExternalInterfaceUtil.getMethodName(type);
		// value.toString() is used as the type name to instantiate, so a null value throws
		// NullPointerException before anything is invoked.
		Object o = TypesContainer.createInstance(value.toString());
		Object result = null;
		try {
			// MethodUtils chooses a public method compatible with the runtime argument types. Any
			// failure is logged with its stack trace and rethrown unchanged.
			result = MethodUtils.invokeMethod(o, method, args);
		} catch (Exception e) {
			log.error(String.format("Invoke %s's %s Error! %s %s",o, method, e.getMessage(), WfUtils.getExceptionStacktrace(e)));
			throw e;
		}
		
		return result;
	}
	
	/**
	 * 判断插件方法是否支持微服务调用<br>
	 * @param type
	 * @param event
	 * @return
	 */
	private boolean isSupportMicroService(ExtItfCallerType type, String event) {
		// The caller types listed here always qualify for remote execution. LISTENER qualifies
		// only when its event name starts with approverModify and the current thread is not a job
		// thread. For example, an approverModify listener running inside a job thread returns
		// false and runs locally.
		if (ExtItfCallerType.CUSTOMBUSINESS == type //自定义业务标识
			|| ExtItfCallerType.VALIDATION == type
			|| ExtItfCallerType.LISTENER_WITHDRAW == type //撤销
			|| ExtItfCallerType.PARTICIPANT == type //参与者类型
			|| ExtItfCallerType.CALCULATEPARTICIPANT == type //计算参与者
			|| ExtItfCallerType.GETPERMISSIONS == type //获取数据权限
			|| ExtItfCallerType.GETPUSHSTATUS == type //获取消息推送状态
				) {
			return true;
		} else if (ExtItfCallerType.LISTENER == type 
				&& event != null && event.startsWith("approverModify")){ //审批人修改事件
			//不允许嵌套线程调用
			if (!JobUtil.isInJobThread()) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public Object executeByMicroService(ExtItfCallerType type, Object value, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String method = ExternalInterfaceUtil.getMethodName(type);

		ExtItfParameter parameter = getExtItfParameter(method, args);
		if (!isSupportMicroService(type, parameter.getEvent())) {
			log.info(String.format("%s not support execute by microService.", type));
			return this.execute(type, value, args);
		}
		
		String entityNumber = parameter.getEntityNumber();
		
		// The default "wf" app is used only when no entity number was found; otherwise the app id
		// comes from the entity's metadata.
		String appId = "wf";
		
		if (WfUtils.isNotEmpty(entityNumber)) {
			MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber); 
			appId = dt.getAppId();
		} else {
			log.info("entityNumber is null.");
		}
		
		Object[] params = getMicroServiceInvokeParams(args);
		Object result = null;
		try {
			// The plugin class name, the method name and the converted arguments travel as one
			// Object array to IWorkflowService's invokeBizPlugin under the resolved app.
			result = DispatchServiceHelper.invokeBOSServiceByAppId(appId, IWorkflowService.class.getSimpleName(), "invokeBizPlugin", new Object[]{value,method,params});
		} catch (Exception e) {
			log.error(String.format("Invoke %s's %s Error! %s",value,method,WfUtils.getExceptionStacktrace(e)));
			throw e;
		}
		return result;
	}
	
	/**
	 * 获取外部接口参数<br>
	 * @param args	
	 * @return
	 */
	private ExtItfParameter getExtItfParameter(String methodName, Object... args) {
		ExtItfParameter parameter = new ExtItfParameter();
		if (args == null || args.length < 1) {
			return parameter;
		}
		
		// Only the first argument of a recognised type is used, and the loop stops there. Each
		// unrecognised argument before it writes a log line. A DynamicObject supplies only the
		// entity number, so no event is set in that case.
		for (Object obj : args) {
			if (obj instanceof DynamicObject) {
				DynamicObject dynObj = (DynamicObject)obj;
				parameter.setEntityNumber(dynObj.getDataEntityType().getName());
				break;
			} else if (obj instanceof AgentTask) {
				AgentTask task = (AgentTask)obj;
				parameter.setEvent(task.getEventName());
				parameter.setEntityNumber(task.getEntityNumber());
				break;
			} else if (obj instanceof AgentExecution) {
				AgentExecution execution = (AgentExecution)obj;
				parameter.setEvent(execution.getEventName());
				parameter.setEntityNumber(execution.getEntityNumber());
				break;
			} else {
				log.info("no DynamicObject、 agentTask or agentExecution in args.");
			}
		}
		
		// Once an entity number is known, the reflective lookup below is skipped.
		if (parameter.getEntityNumber() != null) {
			return parameter;
		}
		
		try {
			Method extItfMethod = this.getMethod(methodName, args);
			if (extItfMethod == null) {
				return parameter;
			}
			
			Annotation[][] paramAnnotations = extItfMethod.getParameterAnnotations();
			if (paramAnnotations == null) {
				return parameter;
			}
			
			boolean find = false;
			Annotation[] annotations = null;
			
			// The parameter index i is used directly on args, which relies on getMethod matching
			// the argument count exactly. A non-String value at that index throws
			// ClassCastException, which is caught below and leaves the entity number unset.
			for (int i = 0; i < paramAnnotations.length; i++) {
				annotations = paramAnnotations[i];
				for (Annotation annotation : annotations) {
					if (annotation instanceof EntityNumberParam) {
						find = true;
						parameter.setEntityNumber((String) args[i]);
						break;
					}
				}
				
				if (find) {
					break;
				}
			}
			
		} catch(Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		
		return parameter;
	}
	
	/**
	 * 根据方法名 + 参数集合来获取方法<br>
	 * @param methodName
	 * @param args
	 * @return
	 */
	private Method getMethod(String methodName, Object... args) {
		// The first public IWorkflowPlugin method matches if it has the same name and parameter
		// count and every declared type matches the argument's runtime class per isSameClass. A
		// null argument throws NullPointerException on getClass, and getExtItfParameter catches
		// it.
		Method[] methods = IWorkflowPlugin.class.getMethods();
		for (Method method : methods) {
			if (methodName.equals(method.getName())) {
				Class<?>[] types = method.getParameterTypes();
				if (types.length == args.length) {
					boolean match = true;
					for(int i = 0; i < args.length; i++) {
						if (!ExternalInterfaceUtil.isSameClass(types[i], args[i].getClass())) {
							match = false;
							break;
						}
					}
					
					if (match) {
						return method;
					}
				}
			}
		}
		return null;
	}
	

}
