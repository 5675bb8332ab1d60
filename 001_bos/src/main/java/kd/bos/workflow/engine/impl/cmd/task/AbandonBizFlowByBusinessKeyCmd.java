/*
 * Terminates a whole process instance, starting from one of its executions. The execution is
 * looked up by id. When it is found, the work goes to BillBackOrProcessTerminateCmd with a
 * localized administrator-termination message and the "terminate" action, run inside the same
 * command context.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.BillBackOrProcessTerminateCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class AbandonBizFlowByBusinessKeyCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;
	private String executionId;

	public AbandonBizFlowByBusinessKeyCmd(String executionId){
		this.executionId = executionId;
	}
	
	@Override
	public Void execute(CommandContext commandContext) {

		// executionId must be a decimal string, because Long.valueOf throws NumberFormatException
		// otherwise. An id with no matching execution makes the command do nothing and return
		// null.
		ExecutionEntity exec = commandContext.getExecutionEntityManager().findById(Long.valueOf(executionId));
		if(exec!=null){
			//终止该流程实例
			BillBackOrProcessTerminateCmd terminateProcessInstanceCmd = new BillBackOrProcessTerminateCmd(exec, exec.getEntityNumber(), WfUtils.getPromptWordLocaleString(
		    		"管理员终止","TerminateProcessor_2","bos-wf-engine"), "terminate");
			terminateProcessInstanceCmd.execute(commandContext);
		}
		return null;
	}

}
