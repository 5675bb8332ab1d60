/*
 * Creates an event-dispatch job for a JSON payload only when the event number has at least one
 * subscription row joined to its event with both status columns equal to '1'. Otherwise it returns
 * null.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * @ObjectName GetEventTriggerCmd
 * @Description 根据事件编码判断是否存在有效订阅，存在则创建事件分发Job
 */
public class GetEventTriggerCmd implements Command<EvtJobEntity>, Serializable {

	protected String json;
	protected String eventNumber;

	public GetEventTriggerCmd() {
	};

	public GetEventTriggerCmd(String eventNumber, String json) {
		this.json = json;
		this.eventNumber = eventNumber;
	}

	@Override
	public EvtJobEntity execute(CommandContext commandContext) {
		// existEvent runs first, so the subscription query is made even when json is empty.
		if (!existEvent(eventNumber) || WfUtils.isEmpty(json))
			return null;
		EvtJobManager jobManager = commandContext.getEvtJobManager();
		Map<String, Object> params = new HashMap<String, Object>();
		// These three keys are the whole input handed to createEventDispatchJob; the eventType is
		// fixed to "jsonEvent".
		params.put("eventType", "jsonEvent");
		params.put("eventNumber", eventNumber);
		params.put("json", json);
		return jobManager.createEventDispatchJob(params);
	}

	protected boolean existEvent(String evtNumber) {
		String sql = "select feventnumber from t_evt_subscription a INNER JOIN t_evt_event b on a.FEVENT = b.fid where a.FSTATUS = '1' and feventnumber = ? AND b.FSTATUS = '1'";
		List<String> evtNumbers = DB.query(DBRoute.workflow, sql, new Object[] { evtNumber },
				new ResultSetHandler<List<String>>() {
					@Override
					public List<String> handle(ResultSet rs) throws SQLException {
						List<String> evtNumbers = new ArrayList<String>(5);
						while (rs.next()) {
							evtNumbers.add(rs.getString("feventnumber"));
						}
						return evtNumbers;
					}
				});
		// Any matching row counts, so several subscriptions to one event still give true.
		return !evtNumbers.isEmpty();
	}
}
