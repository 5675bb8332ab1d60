/*
 * Reports whether the approval-duration repair is marked complete: false when the work calendar is
 * off, true only when the config-center key reads "true" ignoring case, false otherwise.
 */
package kd.bos.workflow.workcalendar.cmd;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.support.util.WfSupportUtil;

public class QueryCompleteRepairApproveDurationCmd implements Command<Boolean>, Serializable {
	private static final long serialVersionUID = 7254422030465298499L;
	private static Log logger = LogFactory.getLog(QueryCompleteRepairApproveDurationCmd.class);

	@Override
	public Boolean execute(CommandContext context) {
		// The value is read before the calendar check but is only consulted when the calendar is
		// open; a missing or empty value counts as not complete.
		String tempValue = WfSupportUtil.getWfConfCenterInfo("workflow.isCompleteRepairApproveDuration");
		if(!WfConfigurationUtil.getIsOpenWorkCalendar()){
			logger.info("not open workCalendar");
			return false;
		}
		if(!WfUtils.isEmpty(tempValue)&&"true".equalsIgnoreCase(tempValue)){
			return true;
		}
		logger.info("unCompleted repair realDuration");
		return false;
	}
}
