/*
 * Sets one variable on a running process instance. Each of the three arguments must be present, or
 * a KDBizException carrying a localized message that names the argument is thrown. The instance is
 * then looked up by id; if none is found, because it never existed or has ended, another localized
 * KDBizException is thrown. Otherwise the variable is set on that execution.
 */
package kd.bos.workflow.engine.impl.cmd.procinst;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class SetProcessInstanceVariableCmd implements Command<Void>{
	private Long procInstId;
	private String variableName;
	private Object value;
	
	public SetProcessInstanceVariableCmd(Long procInstId, String variableName, Object value){
	    this.procInstId = procInstId;
	    this.variableName = variableName;
	    this.value = value;
	}
    
    @Override
    public Void execute(CommandContext commandContext) {
    	// One message template serves all three checks, with %s filled by the argument's name.
    	String tipTpl = ResManager.loadKDString("参数 %s 不能为空。", "SetProcessInstanceVariableCmd_1", "bos-wf-engine", new Object[0]);
    	if(WfUtils.isEmpty(procInstId))
    		throw new KDBizException(String.format(tipTpl, "procInstId"));
    	if(WfUtils.isEmpty(variableName))
    		throw new KDBizException(String.format(tipTpl, "variableName"));
    	// A null value is rejected, so this command cannot clear a variable.
    	if(value == null)
    		throw new KDBizException(String.format(tipTpl, "value"));
    	
    	ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(procInstId);
    	if(processInstance==null)
    		throw new KDBizException(ResManager.loadKDString("找不到流程实例或流程已结束。", "SetProcessInstanceVariableCmd_2", "bos-wf-engine", new Object[0]));
    	
    	processInstance.setVariable(variableName, value);
        return null;
    }
}
