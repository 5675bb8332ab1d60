/*
 * Scheduled task that rebuilds base-data reference records for every dynamic config scheme whose
 * process definition is enabled. It first reads all (scheme, definition) pairs into a list, then
 * calls ManagementService.initBaseDataRef for each pair, reporting progress before each call. A
 * failing pair is logged and counted without stopping the loop, and the success count, failure
 * count and collected failure messages are reported at the end as custom data.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class BaseDataRefRecordInitTask extends AbstractTask {

	private Log log = LogFactory.getLog(this.getClass());

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		final StringBuilder sql = new StringBuilder();
		sql
			.append("SELECT a.FID schemeid,a.FPROCDEFID procdefid ")
			.append("FROM t_wf_dynconfscheme a ")
			.append("INNER JOIN t_wf_procdef b ")
			.append("ON a.FPROCDEFID = b.FID ")
			.append("WHERE b.FENABLE = 'enable';");
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		ManagementService mService = wfService.getManagementService();
		List<DataInfo> dataInfos = new ArrayList<DataInfo>(16);
		// try-with-resources closes the data set before any initialisation runs, which is why the
		// pairs are buffered first.
		try(DataSet ds = DB.queryDataSet("InitBaseDataRefRecordCmd", DBRoute.workflow, sql.toString())) {
			Iterator<Row> iterator = ds.iterator();
			while(iterator.hasNext()) {
				Row row = iterator.next();
				Long procDefId = (Long) row.get("procdefid");
				Long schemeId = (Long) row.get("schemeid");
				final DataInfo dataInfo = new DataInfo();
				dataInfo.setProcDefId(procDefId);
				dataInfo.setSchemeId(schemeId);
				dataInfos.add(dataInfo);
			}
		}
		// With no schemes the task returns without reporting any custom data.
		if(dataInfos.isEmpty()) {
			return;
		}
		int progress = 0;
		int success = 0;
		int fail = 0;
		StringBuilder failedMsg = new StringBuilder();
		int size = dataInfos.size();
		for(int i = 0; i < size; i++) {
			String desc = String.format(ResManager.loadKDString("初始化基础资料引用数据  %1$s / %2$s", "BaseDataRefRecordInitTask_0", "bos-wf-engine", new Object[0]), i + 1, size);
			// Progress is based on pairs already done: with 4 pairs it reports 0, 25, 50 and 75,
			// never 100.
			progress = (100 * i) / size;
			this.feedbackProgress(progress, desc, null);
			if (this.isStop()){
	            this.stop();
	        }
			DataInfo dataInfo = dataInfos.get(i);
			Long procDefId = dataInfo.getProcDefId();
			Long schemeId = dataInfo.getSchemeId();
			try {
				mService.initBaseDataRef(procDefId, schemeId);
				success++;
			} catch (Exception e) {
				failedMsg.append(String.format(ResManager.loadKDString("流程：%1$s，方案：%2$s，失败原因：%3$s", "BaseDataRefRecordInitTask_1", "bos-wf-engine", new Object[0]), procDefId, schemeId, e.getMessage()));
				log.error(String.format("%s %s", procDefId, WfUtils.getExceptionStacktrace(e)));
				fail++;
			}
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", success);
		result.put("failed", fail);
		result.put("failedMessage", failedMsg.toString());
		this.feedbackCustomdata(result);
	}

	/**
	 * Holds one (process definition id, scheme id) pair read from the query.
	 */
	private static class DataInfo {
		private Long procDefId;
		private Long schemeId;

		public Long getProcDefId() {
			return procDefId;
		}

		public void setProcDefId(Long procDefId) {
			this.procDefId = procDefId;
		}

		public Long getSchemeId() {
			return schemeId;
		}

		public void setSchemeId(Long schemeId) {
			this.schemeId = schemeId;
		}
	}

}
