/*
 * Decides, for a bill operation, whether to fire subscribed business events and whether to start a
 * workflow process, then passes the bills to WorkflowService. sendTriggerProcessMsg is the entry
 * point. It always runs triggerEvent first, then returns early for workflow-originated calls or
 * when neither a free-flow request nor an enabled process definition exists, and otherwise calls
 * tryTriggerProcess. existProcess and existEvent both read a cache first and, on a miss, query the
 * workflow database and write the result back. triggerEvent and existEvent share the evtLog
 * builder, which is only ever appended to, so text from earlier calls on one instance stays in
 * later logs.
 */
package kd.bos.workflow.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.dynprocess.FreeFlowUtil;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntityImpl;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TryTriggerProcessTask {

	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Event-trace text built up by triggerEvent and existEvent. It is logged after each trigger
	 * and saved as the event log content when triggering fails.
	 */
	private StringBuilder evtLog = new StringBuilder();

	/**
	 * The three arguments are not read. The result depends only on
	 * WfConfigurationUtil.canRunWorkflow, and a localized error is logged when it is false.
	 */
	public boolean canSendWfMsg(String entityNumber, String operation, Map<String, String> variable) {

		boolean canRun = WfConfigurationUtil.canRunWorkflow();
		if (!canRun) {
			logger.error("\u672a\u914d\u7f6e\u4f7f\u7528\u4e0b\u4e00\u4ee3\u5de5\u4f5c\u6d41\u6216\u8005\u6d41\u7a0b\u5f15\u64ce\u542f\u52a8\u5931\u8d25!");
			return false;
		}
		return true;
	}

	/**
	 * Any exception, including the one objs[0] raises for a null or empty array, is caught here
	 * and never reaches the caller.
	 */
	private void triggerEvent(DynamicObject[] objs, String operation, Map<String, String> variable) {
		logger.info(String.format("\u4e8b\u4ef6\u4e2d\u5fc3\u88ab\u89e6\u53d1\uff1a%s", System.currentTimeMillis()));
		// Set only in the catch block, so an EventLogEntity row is stored only when triggering
		// failed. On success the trace goes to the logger alone.
		boolean insertToDB = false;
		EventLogEntity eventLog = EventLogEntityImpl.create();
		try {
			evtLog.append("[triggerEvent]:");
			String entityNumber = objs[0].getDataEntityType().getName();
			// Each key is written with a leading comma that substring(1) strips later. For
			// example, keys 101 and 102 give ",101,102" and then "101,102".
			StringBuilder pks = new StringBuilder();
			for (DynamicObject o : objs) {
				pks.append(',').append(o.getPkValue());
			}
			// This is true whenever objs has at least one element, because each key adds at least
			// the comma and its text.
			if (pks.length() > 1) {
				evtLog.append("entityNumber-").append(entityNumber).append(',').append("busiensskeys-")
						.append(pks.substring(1)).append(',');
				eventLog.setEntitynumber(entityNumber);
				eventLog.setBusinesskey(pks.substring(1));
				eventLog.setScene("judeHaveEvent");
			}
			// Besides answering, existEvent appends its cache or database lookup details to
			// evtLog.
			if (existEvent(entityNumber, operation)) {
				evtLog.append(
						ResManager.loadKDString("\u8be5\u4e8b\u4ef6\u5df2\u7ecf\u88ab\u8ba2\u9605\uff0c\u51c6\u5907\u89e6\u53d1\u8be5\u4e8b\u4ef6\uff01", "TryTriggerProcessTask_0", "bos-wf-engine"));
				WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
				// The raw Map cast lets the String-valued map be passed where the service expects
				// Map<String, Object>.
				wfService.triggerEventSubscribeJobs(objs, operation, (Map) variable);
			} else {
				evtLog.append(ResManager.loadKDString("\u6ca1\u6709\u627e\u5230\u4e1a\u52a1\u4e8b\u4ef6\uff01", "TryTriggerProcessTask_1", "bos-wf-engine"));
			}
		} catch (Exception e) {
			insertToDB = true;
			evtLog.append(ResManager.loadKDString("!!\u89e6\u53d1\u4e8b\u4ef6error-\r\n", "TryTriggerProcessTask_2", "bos-wf-engine"))
					.append(WfUtils.getExceptionStacktrace(e)).append("\r\n");
		}

		finally {
			if (insertToDB) {
				eventLog.setContent(evtLog.toString());
				EvtLogUtils.saveEvtLog(eventLog);
			}
			logger.info(evtLog.toString());
			logger.info(String.format("\u4e8b\u4ef6\u4e2d\u5fc3\u89e6\u53d1\u5b8c\u6210\uff1a%s", System.currentTimeMillis()));
		}
	}

	public void sendTriggerProcessMsg(DynamicObject[] objs, String operation, Map<String, String> variable) {
		triggerEvent(objs, operation, variable);
		// This check comes after triggerEvent, so a null or empty array has already produced a
		// failure event log before this point.
		if ((objs == null) || (objs.length == 0)) {
			logger.info(String.format("sendTriggerProcessMsg,bill is empty,operation[%s]", new Object[] { operation }));
			return;
		}
		String entityNumber = objs[0].getDataEntityType().getName();
		StringBuilder sb = new StringBuilder();
		// objs is already known to be non-null and non-empty here.
		if (objs != null) {
			for (DynamicObject obj : objs) {
				sb.append(obj.getPkValue()).append(",");
			}
		}
		String logInfo = String.format("bill[%s],operation[%s],entityNumber[%s]",
				new Object[] { sb.toString(), operation, entityNumber });
		// A non-null "WF" entry marks the call as coming from the workflow itself, so nothing is
		// started.
		if ((variable != null) && (variable.size() > 0) && (variable.get("WF") != null)) {
			logger.info(String.format("From WF Invoke [%s]", new Object[] { logInfo }));
			return;
		}
		// Free-flow requests skip the process-definition lookup. Every other request needs an
		// enabled definition for this entity and operation.
		if (!FreeFlowUtil.isFreeFlow(variable)) {
			if (!existProcess(entityNumber, operation)) {
				logger.info(String.format("Not exist process OR Not Free FLOW [%s]", new Object[] { logInfo }));
				return;
			}
		}
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		try {

			// This stays null when variable is null or empty, and tryTriggerProcess then receives
			// null parameters.
			Map<String, Object> params = null;
			if ((variable != null) && (variable.size() > 0)) {
				// The entries are copied one by one into a new map so the values can be typed as
				// Object.
				params = new HashMap(variable.size());
				Iterator<Map.Entry<String, String>> iter = variable.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = (Map.Entry) iter.next();
					params.put(entry.getKey(), entry.getValue());
				}
				// Free-flow parameters are only added when variable is non-empty, because this
				// test sits inside the non-empty block.
				if (FreeFlowUtil.isFreeFlow(variable)) {
					String procdefId = variable.get("procdefid");
					// fall back to the default free-flow process definition
					if (WfUtils.isEmpty(procdefId)) {
						procdefId = "886006942529487872";
					}
					params.put("procdefid", procdefId);
					params.put("dynType", "freeflow");
					params.put("entityNumber", entityNumber);
				}
			}
			wfService.tryTriggerProcess(objs, operation, params);
		} catch (Exception e) {
			// Once the engine is initialized, a failure is rethrown as a KDException. Before that,
			// it is only logged with the bills and operation.
			if (ProcessEngines.isInitialized()) {
				this.logger.error(e.getMessage());
				throw new KDException(WFErrorCode.sendWorkflowMsgError(),
						new Object[] { e.getMessage() });
				}
			logger.error(
			String.format("\u672a\u914d\u7f6e\u4f7f\u7528\u4e0b\u4e00\u4ee3\u5de5\u4f5c\u6d41\u6216\u8005\u6d41\u7a0b\u5f15\u64ce\u542f\u52a8\u5931\u8d25\uff0c\u4e1a\u52a1\u4fe1\u606f:[%s-%s],\u9519\u8bef\u4fe1\u606f[%s]"
							, Arrays.toString(objs), operation, e.getMessage()));
		}
	}

	/**
	 * The cache helper returns a Boolean, and null means a cache miss. On a miss, enabled
	 * definitions are queried by entity number and operation, and the id list, empty included, is
	 * passed back to the cache helper.
	 */
	public boolean existProcess(String entityNumber, String operation) {
		Boolean ret = WfCacheHelper.cacheableOfProcessDefByEntityAndOperation(entityNumber, operation);
		if (ret != null) {
			return ret.booleanValue();
		}
		StringBuilder sb = new StringBuilder();

		sb.append("select a.fid from t_wf_procdef a ");
		sb.append("inner join t_wf_procdefinfo b on a.FID = b.FPROCDEFID ");
		// Only definitions whose fenable column holds the literal 'enable' count as existing.
		sb.append("where a.fenable = '").append("enable").append("' ");
		sb.append("and b.FENTITYNUMBER= ? and b.FOPERATION=? ");

		List<String> ids = (List) DB.query(DBRoute.workflow, sb.toString(),
				new Object[] { entityNumber, operation }, new ResultSetHandler<List<String>>() {
					public List<String> handle(ResultSet rs) {
						List<String> ids = new ArrayList(5);
						try {
							while (rs.next()) {
								ids.add(rs.getString("fid"));
							}
							return ids;
						} catch (Exception e) {
							throw new WFException(e.getMessage(), e);
						}
					}
				});
		// ids can only be null if DB.query returns null. Either null or an empty list yields
		// false.
		boolean t = (ids != null) && (!ids.isEmpty());
		WfCacheHelper.putProcessToCacheDefByEntityAndOperation(entityNumber, operation, ids);
		return t;
	}

	/**
	 * The cache holds one set of event numbers per account and entity, shared by all operations.
	 * For example, account "a1" and entity "bill" give key "a1.evt.cacheEvent.bill", and the
	 * operation "submit" is matched as "bill.submit".
	 */
	public boolean existEvent(String entityNumber, String operation) {
		boolean ret = false;
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
				"workflow", new DistributeCacheHAPolicy());
		StringBuilder sb = new StringBuilder();
		sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent").append('.')
				.append(entityNumber);
		String[] cachedEvtNumbers = cache.getSetValues(sb.toString());
		String eventNumber = String.format("%s.%s", new Object[] { entityNumber, operation });
		evtLog.append(
				ResManager.loadKDString("\u4ece\u7f13\u5b58\u4e2d\u83b7\u53d6\u4e8b\u4ef6\u8be5\u5355\u636e\u7684\u4e8b\u4ef6\u96c6\u5408\uff0ckey\uff1a\u3010", "TryTriggerProcessTask_3", "bos-wf-engine"))
				.append(sb)
				.append(ResManager.loadKDString("\u3011,\u7ed3\u679c\u3010", "TryTriggerProcessTask_4", "bos-wf-engine"))
				.append(Arrays.toString(cachedEvtNumbers)).append("\u3011\uff1b");
		// A missing or empty set is treated as a miss. After a miss the set is never empty,
		// because the database result or the placeholder is written back.
		if ((cachedEvtNumbers == null) || (cachedEvtNumbers.length == 0)) {
			evtLog.append(ResManager
					.loadKDString("\u7f13\u5b58\u4e2d\u6ca1\u6709\u627e\u5230\uff0c\u4ece\u6570\u636e\u5e93\u4e2d\u67e5\u627e\uff0c", "TryTriggerProcessTask_5", "bos-wf-engine"));

			// The query loads every event number for the entity whose event and subscription both
			// have FSTATUS '1', not only the one for this operation.
			String sql = "SELECT a.FNUMBER eventNumber FROM t_evt_event a INNER JOIN t_evt_subscription b on b.FEVENT = a.fid WHERE a.FSTATUS = '1' AND b.FSTATUS = '1' AND a.fentity = ? ";

			List<String> evtNumbers = (List) DB.query(DBRoute.workflow, sql, new Object[] { entityNumber },
					new ResultSetHandler<List<String>>() {
						public List<String> handle(ResultSet rs) {
							List<String> evtNumbers = new ArrayList(5);
							try {
								while (rs.next()) {
									evtNumbers.add(rs.getString("eventNumber"));
								}
								return evtNumbers;
							} catch (Exception e) {
								throw new WFException(e.getMessage(), e);
							}
						}
					});
			// The result is taken before the placeholder is added. "-1" has no dot, so it can
			// never equal an "entity.operation" number on a later cache hit.
			ret = (evtNumbers != null) && (evtNumbers.contains(eventNumber));
			// cache a placeholder so an entity without events is not queried again
			if ((evtNumbers == null) || (evtNumbers.isEmpty())) {
				evtNumbers = new ArrayList(1);
				evtNumbers.add("-1");
			}
			evtLog.append(ResManager.loadKDString("\u6570\u636e\u5e93\u4e2d\u627e\u5230\uff0c\u5e76\u653e\u5165\u7f13\u5b58\u4e2d\uff01", "TryTriggerProcessTask_6",
					"bos-wf-engine"));
			cache.addToSet(sb.toString(), evtNumbers.toArray(new String[0]), Integer.MAX_VALUE);
		} else {
			// On a hit, the answer comes only from the cached set, without touching the database.
			ret = Arrays.asList(cachedEvtNumbers).contains(eventNumber);
		}

		return ret;
	}
}
