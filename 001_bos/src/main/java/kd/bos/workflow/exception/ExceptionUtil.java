/*
 * Builds workflow engine exceptions that carry process context, and decides where a failed job
 * goes next. Each factory method creates or reuses a WFEngineException subtype and passes it, with
 * a context object, to setExpContext. That method reads the element id, business key, process
 * definition and instance ids and task id from whichever engine type the context is, then writes
 * them onto the exception along with a readable context message. The business and message-service
 * builders then extend or replace that message. The job-handling methods use retry() and the
 * configured error-code strategies to move a failed job to a timer job or a dead-letter job.
 */
package kd.bos.workflow.exception;

import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.bpmn.helper.ErrorPropagation;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.jobexecutor.RetryType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.engine.runtime.Job;

public class ExceptionUtil {
	
	private static Log logger = LogFactory.getLog(ExceptionUtil.class);
     
    /**
     * Exceptions of the four listed types are returned as they are, cast to WFEngineException, and
     * keep whatever context they already had. Any other throwable is reused if it is already a
     * WFEngineException, or wrapped in one, and then gets the job as its context.
     */
    public static WFEngineException createContextException(Throwable exception, Job job){
		if( !(exception instanceof WFNullParticipantException )
				&& !(exception instanceof WFVoteParticipantException)
				&& !(exception instanceof WFConditionParseException )
				&& !(exception instanceof WFBizException )){
			WFEngineException engineException = null;
			if( exception instanceof WFEngineException ) {
				engineException = (WFEngineException)exception;
			} else {
				// The localized template receives the cause's message, then the cause itself,
				// which is rendered through its toString. The original throwable is kept as the
				// cause.
				engineException = new WFEngineException(String.format(ResManager.loadKDString("系统级异常:%1$s%2$s", "ExceptionUtil_1", "bos-wf-engine", new Object[0]),exception.getMessage(),
							exception), exception);		
			}
			// setExpContext recognises only JobEntity among job types. For any other Job it still
			// overwrites the ids with null and the context message with an empty string.
			setExpContext(engineException,job,null);
			return engineException;
		}else {
			return (WFEngineException )exception;
		}
	}
    
    /**
     * The execution must have a current flow element, because element.getName() is called on it
     * without a null check.
     */
    public static WFNullParticipantException  createWFNullParticipantException(DelegateExecution execution){
		FlowElement element = execution.getCurrentFlowElement();
		WFNullParticipantException exp = new WFNullParticipantException(null,WFErrorCode.participantIsNull(),
				String.format(ResManager.loadKDString( "请重新设置%s节点的参与人" , "ExceptionUtil_20", "bos-wf-engine", new Object[0] ), element.getName())); // 根据流程节点标识展示业务上的说明
		setExpContext(exp,execution,null);
		return exp;
	}
    
    /**
     * Returns the same instance it was given; only its context fields and context message are
     * refreshed from the scope.
     */
    public static WFNullParticipantException  createWFNullParticipantException(WFNullParticipantException exp,VariableScope execution){
		setExpContext(exp,execution,null);
		return exp;
	}
    
    /**
     * The message names the current node and the participant count voteNum. As above, the current
     * flow element must not be null.
     */
    public static WFVoteParticipantException  createWFVoteParticipantException(DelegateExecution execution,int voteNum){
		FlowElement element = execution.getCurrentFlowElement();
		WFVoteParticipantException exp = new WFVoteParticipantException(null,WFErrorCode.voteParticipantError(),
				String.format(ResManager.loadKDString( "请重新设置%1$s节点的参与人,目前有%2$s个参与人" , "ExceptionUtil_21", "bos-wf-engine", new Object[0] ), element.getName(),voteNum)); // 根据流程节点标识展示业务上的说明
		setExpContext(exp,execution,null);
		return exp;
	}
    
    /**
     * e must be non-null, since e.getMessage() is passed as an extra message argument alongside
     * the formatted expression text.
     */
    public static WFConditionParseException  createWFConditionParseException(String expression,VariableScope variableScope,Throwable e){
		WFConditionParseException exp = new WFConditionParseException(e,WFErrorCode.conditionParseError(),
				String.format(ResManager.loadKDString( "表达式:%s解析错误，请重新设置条件规则" , "ExceptionUtil_22", "bos-wf-engine", new Object[0] ),expression),e.getMessage()); 
		setExpContext(exp,variableScope,e);
		return exp;
	}
    
    /**
     * The throwable is first wrapped with the caller's error code, so the overload below takes its
     * WFBizException branch and does not wrap it again.
     */
    public static WFBizException createBusinessException(String opNum,String entityNumber,Object[] params,
    		Object context,Throwable e,ErrorCode errCode){
    	WFBizException bizExp = new WFBizException(e,errCode,e.getMessage());
    	return createBusinessException(opNum,entityNumber,params,context,bizExp);
	}
    
    /**
     * A throwable that is not a WFBizException is wrapped twice: first in a KDBizException with
     * the code "bizOperationUnKnowError", then in a WFBizException with the unknown-operation
     * code. The resulting context message is the process context followed by the entity, operation
     * and parameters in brackets. For example, params {a, b} end the message with "参数:a,b,]",
     * keeping the trailing comma.
     */
    public static WFBizException createBusinessException(String opNum,String entityNumber,Object[] params,
    		Object context,Throwable e){
    	WFBizException bizExp =  null;
    	if(e instanceof WFBizException){
    		bizExp = (WFBizException)e;
    	}else{
    		KDBizException t = new KDBizException(e,new ErrorCode("bizOperationUnKnowError", "%s"),
    				e.getMessage());
    		bizExp = new WFBizException(t,WFErrorCode.businessUnknowOperationError(),e.getMessage());
    	}
    	// Must run before the message is built, because setExpContext replaces the context message
    	// that the next line reads and extends.
    	setExpContext(bizExp,context,e);
    	StringBuilder msg = new StringBuilder();
		msg.append(bizExp.getContextMsg()).append(',');
		msg.append(ResManager.loadKDString( "调用实体操作时的信息[", "ExceptionUtil_8", "bos-wf-engine", new Object[0] )).append(ResManager.loadKDString( "实体编码:", "ExceptionUtil_9", "bos-wf-engine", new Object[0] )).append(entityNumber)
			.append(',').append(ResManager.loadKDString( "操作编码:", "ExceptionUtil_10", "bos-wf-engine", new Object[0] )).append(opNum)
			.append(',').append(ResManager.loadKDString( "参数:", "ExceptionUtil_11", "bos-wf-engine", new Object[0] ));
		// A null or empty params array leaves nothing between the label and the closing bracket.
		if(params!=null && params.length>0){
			for(Object param : params){
				msg.append(param).append(',');
			}
		}
		msg.append(']');
		bizExp.setContextMsg(msg.toString());
    	return bizExp;
	}
    
    /**
     * Same pattern as the operation variant: wrap with the given code, then delegate so the
     * throwable is not wrapped a second time.
     */
    public static WFBizException createBusinessException(Object context,Throwable e,String listener,ErrorCode errCode){
    	WFBizException bizExp = new WFBizException(e,errCode,e.getMessage()); 
    	return createBusinessException(context,bizExp,listener);
	}
    
    /**
     * Wrapping follows the same rules as the entity-operation overload. The suffix added to the
     * context message is the listener name in brackets.
     */
    public static WFBizException createBusinessException(Object context,Throwable e,String listener){
    	WFBizException bizExp =  null;
    	if(e instanceof WFBizException){
    		bizExp = (WFBizException)e;
    	}else{
    		KDBizException t = new KDBizException(e,new ErrorCode("bizOperationUnKnowError", "%s"),
    				e.getMessage());
    		bizExp = new WFBizException(t,WFErrorCode.businessUnknowOperationError(),e.getMessage());
    	}
    	setExpContext(bizExp,context,e);
    	StringBuilder msg = new StringBuilder();
		msg.append(bizExp.getContextMsg()).append(',');
		msg.append(ResManager.loadKDString( "调用插件[", "ExceptionUtil_12", "bos-wf-engine", new Object[0] )).append(listener)
			.append(']');
		bizExp.setContextMsg(msg.toString());
    	return bizExp;
	}
    
    /**
     * 创建消息服务异常，上下文信息统一设为无方案提示文案。
     * @param context
     * @param cause
     * @param errorCode
     * @param args
     * @return
     */
    public static WFMessageServiceException createWFMessageServiceException(Object context, Throwable cause, ErrorCode errorCode, Object... args) {
    	// With no args, the message text is the cause's message, or an empty string when cause is
    	// null. Otherwise args are passed to the exception together with the error code.
    	WFMessageServiceException exception;
		if ((args == null) || (args.length == 0)){
			exception = new WFMessageServiceException(cause, errorCode, (null != cause) ? cause.getMessage(): "");
		} else {
			exception = new WFMessageServiceException(cause, errorCode, args);
		}
    	setExpContext(exception,context,null);
    	// Replaces the message that setExpContext just built. Only the id fields set from the
    	// context survive, so this line must stay after that call.
    	exception.setContextMsg(WFMultiLangConstants.getNoSolutionTip());
    	return exception;
    }
    
    public static WFMessageServiceException createWFMessageServiceException(Object context, KDException kdException) {
    	// Copies the error code and arguments of kdException, which must therefore be non-null.
    	WFMessageServiceException exception = new WFMessageServiceException(kdException, kdException.getErrorCode(), kdException.getArgs());
    	setExpContext(exception,context,null);
    	exception.setContextMsg(WFMultiLangConstants.getNoSolutionTip());
    	return exception;
    }
   
    /**
     * Fills the exception from the first branch whose type matches the context. A null or
     * unrecognised context leaves every value null and produces an empty message. Only
     * BusinessModelVariableScope and JobEntity supply an entity number. Only the execution, task
     * and MessageContext branches supply a task id.
     */
    private static void setExpContext(WFEngineException exp,Object context,Throwable e1){
    	
    	String actId= null,businessKey = null,entityNumber = null;
    	Long processDefId = null,processInstanceId = null,taskId=null;
    	ProcessDefinition def = null;
    	FlowElement element = null;
    	StringBuilder msg = new StringBuilder();
    	if(context instanceof ExecutionEntityImpl){
    		ExecutionEntityImpl execution = (ExecutionEntityImpl)context;
    		actId = execution.getActivityId();
       	 	businessKey = execution.getBusinessKey();
       	 	processDefId = execution.getProcessDefinitionId();
       	 	processInstanceId = execution.getProcessInstanceId();
       	 	def = ProcessDefinitionUtil.getProcessDefinition(execution.getProcessDefinitionId());
       	 	element = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
       	 			execution.getProcessInstanceId(),execution.getActivityId());
       	 	// For executions, the task id is the execution's current task, which may be null.
       	 	taskId = execution.getCurrentTaskId();
    	}else if(context instanceof PreComputatorExecutionEntityImpl){
    		PreComputatorExecutionEntityImpl execution = (PreComputatorExecutionEntityImpl)context;
    		actId = execution.getActivityId();
       	 	businessKey = execution.getBusinessKey();
       	 	processDefId = execution.getProcessDefinitionId();
       	 	processInstanceId = execution.getProcessInstanceId();
       	 	def = ProcessDefinitionUtil.getProcessDefinition(execution.getProcessDefinitionId());
       	 	element = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
       	 			execution.getProcessInstanceId(),execution.getActivityId());
       	 	taskId = execution.getCurrentTaskId();
    	}else if(context instanceof TaskEntityImpl){
    		TaskEntityImpl task = (TaskEntityImpl)context;
    		actId = task.getTaskDefinitionKey();
       	 	businessKey = task.getBusinessKey();
       	 	processDefId = task.getProcessDefinitionId();
       	 	processInstanceId = task.getProcessInstanceId();
       	 	def = ProcessDefinitionUtil.getProcessDefinition(task.getProcessDefinitionId());
       	 	element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
       	 			task.getProcessInstanceId(),task.getTaskDefinitionKey()); 
       	 	taskId = task.getId();
    	}else if(context instanceof HistoricTaskInstanceEntityImpl){
    		HistoricTaskInstanceEntityImpl hisTask = (HistoricTaskInstanceEntityImpl)context;
    		actId = hisTask.getTaskDefinitionKey();
       	 	businessKey = hisTask.getBusinessKey();
       	 	processDefId = hisTask.getProcessDefinitionId();
       	 	processInstanceId = hisTask.getProcessInstanceId();
       	 	def = ProcessDefinitionUtil.getProcessDefinition(hisTask.getProcessDefinitionId());
       	 	element = ProcessDefinitionUtil.getFlowElement(hisTask.getProcessDefinitionId(),
       	 			hisTask.getProcessInstanceId(),hisTask.getTaskDefinitionKey());
       	 	taskId = hisTask.getId();
    	}else if(context instanceof BusinessModelVariableScope){
    		BusinessModelVariableScope bm = (BusinessModelVariableScope)context;
       	 	businessKey = bm.getBusinessKey();
       	 	entityNumber = bm.getEntityNumber();
    	}else if(context instanceof JobEntity){
    		 // The job's definition and flow element are looked up only when the corresponding ids
    		 // are non-empty, because a job may lack a process definition or element id.
    		 AbstractJobEntity job = (AbstractJobEntity)context ;
    	    businessKey = job.getBusinessKey();
			entityNumber = job.getEntityNumber();
			processDefId = job.getProcessDefinitionId();
			processInstanceId = job.getProcessInstanceId();
			if(WfUtils.isNotEmpty(processDefId)) {
				def = ProcessDefinitionUtil.getProcessDefinition(job.getProcessDefinitionId());
			}
			actId = job.getElementId();
			if(WfUtils.isNotEmpty(actId)) {
				element = ProcessDefinitionUtil.getFlowElement(job.getProcessDefinitionId(),
				 			job.getProcessInstanceId(),actId);
			}
    	}else if(context instanceof MessageContext){
    		MessageContext mc = (MessageContext)context;
    		actId = mc.getElementId();
    		businessKey = mc.getBusinessKey();
    		processDefId = mc.getProcessDefinitionId();
    		processInstanceId = mc.getProcessInstanceId();
    		def = ProcessDefinitionUtil.getProcessDefinition(mc.getProcessDefinitionId());
    		element = ProcessDefinitionUtil.getFlowElement(mc.getProcessDefinitionId(),
    				mc.getProcessInstanceId(),mc.getElementId());
    		taskId = mc.getTaskId();
    	}
    	// All four fields are written on every call, even when they are null, so any values set on
    	// the exception earlier are replaced.
    	exp.setElementId(actId == null ? null : actId);
    	exp.setBusinessKey(businessKey == null ? null : businessKey);
    	exp.setProcessDefId(processDefId == null ? null : processDefId);
    	exp.setProcessInstanceId(processInstanceId == null ? null : processInstanceId); 
    	// Sections are appended in a fixed order (process, node, business key, task, instance)
    	// with no separators between them. For example, a task context yields
    	// "流程信息:[key,name,version]节点信息:[name]业务主键:[...]任务id:[...]流程实例:[...]".
    	if(def!=null){
    		msg.append(ResManager.loadKDString( "流程信息:[", "ExceptionUtil_13", "bos-wf-engine", new Object[0] )).append(def.getKey()).append(',').append(def.getName())
			   .append(',').append(def.getVersion()).append(']');
    	}
    	if(element!=null){
    		msg.append(ResManager.loadKDString( "节点信息:[", "ExceptionUtil_14", "bos-wf-engine", new Object[0] )).append(element.getName()).append(']');
    	}
    	if(businessKey!=null){
    		// The entity number is appended even when null, so contexts that do not set it print
    		// the text "null" there.
    		msg.append(ResManager.loadKDString( "业务主键:[", "ExceptionUtil_15", "bos-wf-engine", new Object[0] )).append(businessKey).append(ResManager.loadKDString( ",实体编码:", "ExceptionUtil_16", "bos-wf-engine", new Object[0] )).append(entityNumber).append(']');
    	}
    	if(taskId!=null){
    		msg.append(ResManager.loadKDString( "任务id:[", "ExceptionUtil_17", "bos-wf-engine", new Object[0] )).append(taskId).append(']');
    	}
    	if(processInstanceId!=null){
    		msg.append(ResManager.loadKDString( "流程实例:[", "ExceptionUtil_18", "bos-wf-engine", new Object[0] )).append(processInstanceId).append(ResManager.loadKDString( "],流程定义:[", "ExceptionUtil_19", "bos-wf-engine", new Object[0] )).append(processDefId).append(']');
    	}
    	
    	exp.setContextMsg(msg.toString());
    }
    

    
    /**
     * A job is retried only when it has more than one retry left and retry() approves. Even then,
     * a config-center "denyRetry" value of "true" (case-insensitive) sends it to the dead-letter
     * queue instead. For example, a job with retries = 1 always goes to the dead-letter queue.
     * Returns the entity created by the job manager.
     */
    public static AbstractJobEntity handleJobStrategy(CommandContext commandContext,JobEntity job,Throwable exception){
    	AbstractJobEntity newJobEntity = null;
    	if (job.getRetries() > 1 && retry(exception)) {//可重试时仍受denyRetry配置项控制
    		Object val = WfConfigurationUtil.getConfigCenterVal("denyRetry");
    		if(val!=null && "true".equalsIgnoreCase(val.toString())){
    			newJobEntity = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
    		}else{
    			newJobEntity = commandContext.getJobManager().moveJobToTimerJob(job);
    		}
		} else { /*not try*/
		  newJobEntity = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
		}
    	return newJobEntity;
    }
    
    public static AbstractJobEntity handleEventJobStrategy(CommandContext commandContext,EvtJobEntity job,Throwable exception,String errorStrategy){
    	// "donothing" returns null and leaves the event job untouched. The literal-first equals
    	// also makes a null strategy safe.
    	if("donothing".equals(errorStrategy)){
    		return null;
    	}
    	AbstractJobEntity newJobEntity = null;
    	// Under "retry", a job with one or zero retries left goes to the dead-letter queue, and
    	// any other job becomes a timer job. Any other strategy string, including null, goes to
    	// the dead-letter queue.
    	if("retry".equals(errorStrategy)){
    		if (job.getRetries() <= 1) {
    			newJobEntity = commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job,exception);
    		}else{
    			newJobEntity = commandContext.getEvtJobManager().moveEvtJobToTimerJob(job);
    		}
    	}else {//放入死信队列
    		newJobEntity = commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job,exception);
    	}
    	return newJobEntity;
    }
    
    /**
     * In testing mode nothing is retried. Engine and bill-calculation exceptions decide for
     * themselves through needsRetry(), and every other throwable is retried.
     */
    private static boolean retry(Throwable exception){
    	if( WfUtils.isTesting()) {
    		return false;
    	}
    	if(exception instanceof WFEngineException){
    		return ((WFEngineException)exception).needsRetry();
    	}else if(exception instanceof WFBillCalcException){ //单据转换异常处理
    		return ((WFBillCalcException)exception).needsRetry();
    	}else{
    		return true;
    	}
    }
    
    /**
     * Each outgoing flow is listed by its name, or by its id when the name is empty, and each
     * entry is followed by a comma. For example, a flow named "A" and an unnamed flow with id "f2"
     * give "A,f2,".
     */
    public static WFOutSetException createWFOutSetException(FlowNode flowNode,List<SequenceFlow> outgoingSequenceFlows,
    		DelegateExecution execution){
		StringBuilder flows = new StringBuilder();
		for(SequenceFlow s : outgoingSequenceFlows){
			if(WfUtils.isNotEmpty(s.getName())){
				flows.append(s.getName()).append(',');
			}else{
				flows.append(s.getId()).append(',');
			}
		}
		WFOutSetException exp = new WFOutSetException(WFErrorCode.outSetError(),new String[]{flowNode.getName(),
				flows.toString()});
		setExpContext(exp,execution,null);
		return exp;
	}
    
    public static Throwable getRealBizException( Throwable t ){
		
		// Unwraps nested WFEngineException layers until it reaches another type. A throwable that
		// is not a WFEngineException is returned unchanged. The result is null if the chain ends
		// at a WFEngineException with no cause.
		while( t instanceof WFEngineException ){
			t = t.getCause(); 
		}
		return t;
	}
    
    /**
     * Raises a BpmnError on the execution and returns whether ErrorPropagation matched it to a
     * boundary event.
     */
    public static boolean matchBoundryException( KDBizException e , ExecutionEntity execution ){
		boolean matchError = false;
		String errorCode = "WF_INNER_CODE";
		String message = "";
		// Uses e's code and message only when e has a non-empty error code. Otherwise the code
		// stays "WF_INNER_CODE" and the message stays empty, which also covers a null e.
		if(e != null && e.getErrorCode() != null && WfUtils.isNotEmpty(e.getErrorCode().getCode())){
			errorCode = e.getErrorCode().getCode();
			message = e.getMessage();
		}
		matchError = ErrorPropagation.propagateError(new BpmnError(errorCode,message), execution, e );
		if(matchError){
			logger.info(String.format( ResManager.loadKDString( "满足边界异常条件，异常编码[%1$s],异常信息[%2$s]" , "AbstractOperation_5", "bos-wf-engine", new Object[0] ),errorCode,WfUtils.getExceptionStacktrace(e)));
		}
		return matchError;
	}
    
    /**
     * Unwraps e first, so the lookup uses the code of the underlying business exception rather
     * than an engine wrapper.
     */
    public static ErrorHandlerStrategy getErrorHandleStrategy( ExecuteJob  job , Throwable e){
    	Throwable t1 = getRealBizException( e );
    	String errCode = null;
    	if((t1 instanceof KDException) && ((KDException)t1).getErrorCode() != null){
    		errCode = ((KDException)t1).getErrorCode().getCode();
    		 // The config-center value is parsed as a JSON list of strategies, and the first entry
    		 // whose code matches case-insensitively is returned.
    		 String errors = WfConfigurationUtil.getErrorCodeStrategy();
    		 if(WfUtils.isNotEmpty(errCode) && WfUtils.isNotEmpty(errors)){
    			 try{
    				 List<ErrorHandlerStrategy> es = SerializationUtils.fromJsonStringToList(errors, ErrorHandlerStrategy.class);
    				 if(es!=null && !es.isEmpty()){
    					 for(ErrorHandlerStrategy strategy : es){
        					 if(errCode.equalsIgnoreCase(strategy.getErrorCode())){
        						 return strategy;
        					 }
        				 }
    				 }
    			 }catch(Exception e1) {
    				 logger.error(String.format("error format for confcenterval ERRORCodeStrategy [%s],msg[%s]",
    						 							errors,WfUtils.getExceptionStacktrace(e1)));
    			 }
    		 }
    	}
    	// The fallback is a RETRY strategy carrying the code found, which is null when the cause
    	// is not a KDException with an error code.
    	return new ErrorHandlerStrategy( errCode,RetryType.RETRY.getCode(), -1 , -1);
    }
   
     public static WFBotpCalcExecption createBotpCalcExeption(Exception e, ExecutionEntity execution, BillCalculatorCtx context){
		FlowElement element = execution.getCurrentFlowElement();

		// Arguments are the conversion type, source entity, comma-joined source ids, target
		// entity, current and target node numbers, and the stack trace of e. A missing current or
		// target element becomes an empty string.
		WFBotpCalcExecption exp = new WFBotpCalcExecption(WFErrorCode.botpCalcExcpetion(), 
				new Object[] { context.getType(), context.getSrcEntityNumber(), WfUtils.listToString(context.getSrcPkIds(), ","), context.getTagEntityNumber(),element == null ? "" : element.getNumber(),
						context.getTargetFlowElement() == null ? "" : context.getTargetFlowElement().getNumber(), WfUtils.getExceptionStacktrace(e) });
		
		setExpContext(exp,execution,null);
		return exp;
	} 
     
     /**
      * The declared return type is RuntimeException, but the value returned is always a
      * WFBillCalcException. retry() will consult that exception's needsRetry().
      */
     public static RuntimeException createBillCalcExeption(Exception e, ExecutionEntity execution, BillCalculatorResult result, FlowElement elem) {
			FlowElement element = execution.getCurrentFlowElement();

			// A missing current element gives "" but a null elem gives null. elem's entity number
			// is filled only when elem implements IEntitySupport.
			WFBillCalcException exp = new WFBillCalcException(WFErrorCode.billCalcExcpetion(), new Object[] {
					result.getConversionType(), execution.getEntityNumber(), execution.getBusinessKey(),
					elem instanceof IEntitySupport ? ((IEntitySupport) elem).getEntityNumber() : null, 
							element == null ? "" : element.getNumber(),
							elem == null ? null : elem.getNumber(), WfUtils.getExceptionStacktrace(e) });

			setExpContext(exp, execution, null);
			return exp;
		}
     
    
}
