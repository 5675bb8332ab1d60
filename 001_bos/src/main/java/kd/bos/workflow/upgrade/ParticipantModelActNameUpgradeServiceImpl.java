/*
 * Fills in the missing activity names of participant model records. beforeExecuteSql opens a new
 * transaction and gets (name, id) pairs from getParticipantModelUpdateParams. It then applies the
 * same pairs to the main table and to the zh_CN rows of its multi-language table. A name is
 * resolved from the row's process definition if it has one, otherwise from its model. In both
 * cases the code loads the stored BPMN JSON through the resource id and reads the name of the flow
 * element whose id matches the row's activity id. Rows that already have a name, or whose name
 * cannot be resolved, are left unchanged.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 修复参与人模型中缺失的节点名称
 */
public class ParticipantModelActNameUpgradeServiceImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(ParticipantModelActNameUpgradeServiceImpl.class);

	@Override
	public Map<String, Object> beforeExecuteSql(String arg0, String arg1, String arg2, String arg3) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		boolean success = true;
		String log = null;
		StringBuilder info = new StringBuilder();
		int partModelCount = 0;
		// Both updates share one new transaction, so a failure in either one rolls back both.
		TXHandle tx = TX.requiresNew();
		try {
			// The same parameter list feeds both statements, so the main row and its zh_CN row
			// receive the identical name.
			List<Object[]> params = getParticipantModelUpdateParams();
			String updatePartModelSql = "update t_wf_participantmodel set factivityname = ? where fid= ? ";
			// Only the main table's count is kept; it alone decides which result message is
			// reported below.
			partModelCount = WfUtils.executeBatch(updatePartModelSql, params, 5000);
			String updatePartModelMultiLangSql = "update t_wf_participantmodel_l set factivityname = ? where fid= ? and flocaleid = 'zh_CN' ";
			WfUtils.executeBatch(updatePartModelMultiLangSql, params, 5000);
		} catch (Exception e) {
			tx.markRollback();
			success = false;
			log = "ParticipantModelActNameUpgradeServiceImpl upgrade error!";
			info.append(WfUtils.getExceptionStacktrace(e));
			logger.info("ParticipantModelActNameUpgradeServiceImpl upgrade error,reason:" + info);
			// After rollback and logging, the exception propagates, so no result map is built on
			// failure.
			throw e;
		} finally {
			tx.close();
		}

		if (0 == partModelCount) {
			info.append("参与人模型表中没有需要修复的数据！");
		} else {
			info.append(String.format("成功修复参与人模型表：%s条数据！", partModelCount));
		}

		log = "ParticipantModelActNameUpgradeServiceImpl upgrade success!";
		UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info.toString());

		return resultMap;
	}

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return UpgradeServiceUtil.afterExecuteSql(null);
	}

	private List<Object[]> getParticipantModelUpdateParams() {
		List<Object[]> paramsList = null;
		// Every participant model row is read; the filtering on empty names happens in Java, not
		// in SQL.
		String sql = "select fid,fprocdefid,fmodelid,ftaskactivityid,factivityname from t_wf_participantmodel";
		try (DataSet ds = DB.queryDataSet("ParticipantModelActNameUpgradeServiceImpl.getParticipantModelUpdateParams",
				DBRoute.workflow, sql);) {
			if (!ds.isEmpty()) {
				paramsList = new ArrayList<>();
				Iterator<Row> rows = ds.iterator();
				Object[] params = null;
				while (rows.hasNext()) {
					Row row = rows.next();
					Long partModelId = row.getLong("fid");
					Long procDefId = row.getLong("fprocdefid");
					Long modelId = row.getLong("fmodelid");
					String activityId = row.getString("ftaskactivityid");
					String activityName = row.getString("factivityname");
					// Only rows whose stored name is empty are considered for repair.
					if (WfUtils.isEmpty(activityName)) {
						String flowElementName = "";
						// The process definition id takes precedence, and the model id is only
						// consulted when there is no process definition id.
						if (!WfUtils.isEmpty(procDefId)) {
							flowElementName = getActivityNameByProcDefId(procDefId, activityId);
						} else if (!WfUtils.isEmpty(modelId)) {
							flowElementName = getActivityNameByModelId(modelId, activityId);
						}
						// Unresolved names produce no parameter, so those rows are not overwritten
						// with an empty value.
						if (!WfUtils.isEmpty(flowElementName)) {
							params = new Object[] { flowElementName, partModelId };
							paramsList.add(params);
						}
					}
				}
			}
		}
		// Returns null when the participant model table has no rows at all, and a possibly empty
		// list otherwise.
		return paramsList;
	}

	/**
	 * Resolves the name through wf_processdefinition: it reads the bill entity number and the
	 * resource id, then delegates to getActivityNameByResourceId.
	 */
	private String getActivityNameByProcDefId(Long procDefId, String activityId) {
		QFilter[] filters = new QFilter[] { new QFilter("id", QCP.equals, procDefId) };
		DynamicObject procDef = QueryServiceHelper.queryOne("wf_processdefinition",
				String.format("%s,%s", "resourceid", "entrabill"), filters);
		if (procDef == null) {
			return null;
		}
		String entityNumber = procDef.getString("entrabill");
		// If the bill entity number is not registered in bos_entityobject, the failure is logged
		// and no name is returned.
		if (!validateEntityNumber(entityNumber)) {
			logger.error(String.format("%s not exist.", entityNumber));
			return null;
		}
		Long resourceId = procDef.getLong("resourceid");
		return getActivityNameByResourceId(activityId, resourceId);
	}

	/**
	 * Same lookup as the process definition path, but against wf_model, with bpmnxmlid used as the
	 * resource id.
	 */
	private String getActivityNameByModelId(Long modelId, String activityId) {
		QFilter[] filters = new QFilter[] { new QFilter("id", QCP.equals, modelId) };
		DynamicObject model = QueryServiceHelper.queryOne("wf_model", String.format("%s,%s", "bpmnxmlid", "entrabill"),
				filters);
		if (model == null) {
			return null;
		}
		String entityNumber = model.getString("entrabill");
		if (!validateEntityNumber(entityNumber)) {
			logger.error(String.format("%s not exist.", entityNumber));
			return null;
		}
		Long resourceId = model.getLong("bpmnxmlid");
		return getActivityNameByResourceId(activityId, resourceId);
	}

	private boolean validateEntityNumber(String entityNumber) {
		return QueryServiceHelper.exists("bos_entityobject", new QFilter[] { new QFilter("number", QCP.equals, entityNumber) });
	}

	/**
	 * Returns null at the first missing link: no resource id, no resource row, empty JSON,
	 * unparsable model, or no element with that activity id.
	 */
	private String getActivityNameByResourceId(String activityId, Long resourceId) {
		if (WfUtils.isEmpty(resourceId)) {
			return null;
		}
		QFilter[] filters = new QFilter[] { new QFilter("id", QCP.equals, resourceId) };
		DynamicObject resource = QueryServiceHelper.queryOne("wf_resource", "data", filters);
		if (resource == null) {
			return null;
		}
		String modelJson = resource.getString("data");
		if (WfUtils.isEmpty(modelJson)) {
			return null;
		}
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
		if (bpmnModel == null) {
			return null;
		}
		// The activity id stored on the participant model is used as the flow element id within
		// the parsed BPMN model.
		FlowElement flowElement = bpmnModel.getFlowElement(activityId);
		if (flowElement != null) {
			return flowElement.getName();
		}
		return null;
	}
}
