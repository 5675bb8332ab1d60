/*
 * Loads the start configurations of one process definition for display or editing. A single SQL
 * query reads its T_WF_PROCESSCONFIG rows, left-joined to the condition rule text in the request
 * language, and turns each row into a BpmStartupItem in ascending FID order. Items that carry an
 * event number are collected on the side. A second query against evt_event then fills in all their
 * event names in one batch.
 */
package kd.bos.workflow.engine.impl.bpm.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetBpmStartupItemsCmd implements Command<List<BpmStartupItem>> {
	/**
	 * This is the process definition whose configuration rows are read, and it is bound as the
	 * second SQL parameter.
	 */
	private Long procDefId;

	public GetBpmStartupItemsCmd(Long procDefId) {
		this.procDefId = procDefId;
	}

	@Override
	public List<BpmStartupItem> execute(CommandContext commandContext) {
		List<BpmStartupItem> items = new ArrayList<BpmStartupItem>();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT P.FID, P.FCONDRULEID, P.FENTITYNUMBER, P.FOPERATION, P.FALLOWSTART, P.FBATCHNUMBER, P.FBATCHNUMNAME, C.FSHOWTEXT, P.FEVENTNUMBER, P.FSTARTTYPE ");
		sb.append(" FROM T_WF_PROCESSCONFIG P ");
		// Because this is a LEFT JOIN, a config row that has no condition rule, or no text in the
		// request language, still appears with a null FSHOWTEXT.
		sb.append("LEFT JOIN T_WF_CONDITIONRULE_L C ON P.FCONDRULEID = C.FID AND C.FLOCALEID = ? ");
        sb.append("WHERE P.FPROCDEFID = ? ORDER BY P.FID ASC;");
		String lang = RequestContext.get().getLang().toString();
		// The array order matches the placeholders. The language fills C.FLOCALEID in the join,
		// and the process definition id fills P.FPROCDEFID.
		Object[] params = new Object[] {lang, procDefId};
		List<String> eventNumbers = new ArrayList<String>();
		List<BpmStartupItem> eventItems = new ArrayList<BpmStartupItem>();
		try (DataSet ds = DB.queryDataSet("wf.engine.findBpmStartupItemsByProcDefId", DBRoute.workflow, sb.toString(),
				params)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
                Row row = iter.next();
                Long processConfigId = row.getLong("FID");
                Long conditionId = row.getLong("FCONDRULEID");
                String entityNumber = row.getString("FENTITYNUMBER");
                ILocaleString name = WfUtils.getEntityNameProperty(entityNumber,null);
                // The entity's display name is taken in the request language. An entity that
                // yields no name property gets an empty string rather than null.
                String entityName = name != null ? name.get(lang) : "";
                String condShowText = row.getString("FSHOWTEXT");
                boolean allowStart = row.getBoolean("FALLOWSTART");
                BpmStartupItem item = new BpmStartupItem(processConfigId, conditionId, entityName, entityNumber, condShowText, allowStart);
                item.setOperation(row.getString("FOPERATION"));
                item.setBatchNumber(row.getString("FBATCHNUMBER"));
                item.setBatchNumName(row.getString("FBATCHNUMNAME"));
                String eventNumber = row.getString("FEVENTNUMBER");
                if(WfUtils.isNotEmpty(eventNumber)) {
                	eventNumbers.add(eventNumber);
                	item.setEventNumber(eventNumber);
                	eventItems.add(item);
                }
                item.setStartType(row.getString("FSTARTTYPE"));

				items.add(item);
            }
        }

		// Skipping this lookup when no item has an event avoids an evt_event query with an empty
		// in-list.
		if(!eventItems.isEmpty()) {
			Map<String, String> eventMap = new HashMap<String, String>();
			QFilter[] filters = new QFilter[] {new QFilter("number", "in", eventNumbers)};
			DynamicObjectCollection events = QueryServiceHelper.query("evt_event", "name,number", filters);
			for(DynamicObject event : events) {
				eventMap.put(event.getString("number"), event.getString("name"));
			}

			for(BpmStartupItem item : eventItems) {
				// An event number not found in evt_event leaves the event name null. Items sharing
				// one event number all receive the same name.
				item.setEventName(eventMap.get(item.getEventNumber()));
			}
		}
		return items;
	}
}
