/*
 * Scheduled task that first repairs business fields on pending-task data for the entity numbers
 * returned by `WfConfigurationUtil`. It then asks the runtime service to handle failed jobs, but
 * only when the Yunzhijia, Yunzhijia eco or WeLink integration is enabled. If the repair fails,
 * the run ends without touching failed jobs.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class HandleFailedJobsTask extends AbstractTask {

	private Log log = LogFactory.getLog(this.getClass());
	

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		// The workflow services must be initialized before they are used, so runs that start
		// earlier do nothing.
		if (!ProcessEngines.isInitialized()) {
			return;
		}
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		try {
			// A blank setting skips the repair and goes straight to the integration check.
			String entityNumbers = WfConfigurationUtil.getNeedUpdateExtFieldEntitynumbers();
			if(StringUtils.isNotBlank(entityNumbers)){
				service.getTaskService().repairTaskBusinessField(entityNumbers);
			}
		}catch (Exception e){
			log.info("更新待办任务表的业务字段历史数据失败,失败原因:" + e.getMessage());
			// Returning here means a repair failure also skips failed-job handling in this run.
			return;
		}
        //是否启用云之家或WeLink
        if(WfConfigurationUtil.isEnabled("yunzhijia") || WfConfigurationUtil.isEnabled("yunzhijiaeco")||WfConfigurationUtil.isEnabled("welink")){
			// Failed-job handling is reached only when at least one of the three integrations is
			// enabled.
			service.getRuntimeService().scheduleHandleFailedJobs();
		}else{
			log.info("未启用云之家！不做处理。");
		}
	}
}
