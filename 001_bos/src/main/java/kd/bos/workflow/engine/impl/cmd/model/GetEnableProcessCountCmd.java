/*
 * Returns the number of enabled process definitions by passing the call to the context's process
 * definition entity manager; the command holds no state.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetEnableProcessCountCmd implements Command<Long>, Serializable {

	private static final long serialVersionUID = -4960223919865002083L;

	@Override
	public Long execute(CommandContext commandContext) {
		return commandContext.getProcessDefinitionEntityManager().getEnableProcessCount();

	}

}
