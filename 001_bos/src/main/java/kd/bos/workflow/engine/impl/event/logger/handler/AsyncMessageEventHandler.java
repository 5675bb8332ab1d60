/*
 * Turns an asynchronous message event into a workflow event log entry, or into no entry at all.
 * The entry carries the cause's stack trace and the message data. Its type text is built from the
 * event type, the message name and the job id. Message names registered as event job handlers are
 * not logged. Job id, bill number, job type and element id are filled from the event only where
 * the entry has none.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiAsyncMessageEvent;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

public class AsyncMessageEventHandler extends AbstractDatabaseEventLoggerEventHandler{
	@Override
	public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {
		if( event instanceof ActivitiAsyncMessageEvent){
			ActivitiAsyncMessageEvent messageEvent=(ActivitiAsyncMessageEvent)event;
			Map<String, Object> data = new HashMap<String, Object>();
			if(messageEvent.getCause()!=null){
				putInMapIfNotNull(data, "exception", WfUtils.getExceptionStacktrace(messageEvent.getCause())); 
			}
		    
			putInMapIfNotNull(data, "messageData", messageEvent.getMessageData());
			EventLogEntryEntity tmp=createEventLogEntry(messageEvent.getProcessDefinitionId(), messageEvent.getProcessInstanceId(), messageEvent.getExecutionId(), 
					 null, messageEvent.getBusinessKey(), data);
			tmp.setElementId(messageEvent.getActivityId());
			//如果自定义事件不记录日志
			try {
				// A message name that is a key in the engine's event job handler map yields no
				// entry. If the lookup throws, the error is only logged and the entry is still
				// built.
				if(Context.getProcessEngineConfiguration().getEvtJobHandlers().containsKey(messageEvent.getMessageName())) {
					return null;
				}
			}
			catch(Exception e) {
				logger.info("generateEventLogEntry error:"+WfUtils.getExceptionStacktrace(e));
			}
			// The event type's name serves as the format pattern. Its first argument joins the
			// message name and the type code with "#", so name M and code C give "M#C". The second
			// argument is the job id.
			String type =String.format(messageEvent.getType().getName(), messageEvent.getMessageName()+"#"+messageEvent.getType().getCode(), messageEvent.getJobId());
		    tmp.setType(type);
		    // Each fill-in below runs only when the field is empty, so values already set on the
		    // new entry are kept.
		    if(WfUtils.isEmpty(tmp.getJobId())){
		    	tmp.setJobId(messageEvent.getJobId());
		    }
		    if(WfUtils.isEmpty(tmp.getBillNo())){
		    	setBillNo(messageEvent.getBusinessKey(),tmp,messageEvent.getEntityNumber());
		    }
		    if(WfUtils.isEmpty(tmp.getJobType())){
		    	tmp.setJobType(messageEvent.getMessageName());
		    }
		    if(WfUtils.isEmpty(tmp.getElementId())){
		    	tmp.setElementId(messageEvent.getActivityId());
		    }
		    return tmp;
		}
		// Events that are not asynchronous message events produce no log entry.
		return null;
	}

}
