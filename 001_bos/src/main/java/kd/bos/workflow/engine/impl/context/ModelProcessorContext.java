/*
 * Caches lookup data for workflow model processing. It holds SQL parameter rows grouped by SQL
 * text, and participant model ids grouped by task activity id, which are loaded from
 * T_WF_PARTICIPANTMODEL on first use.
 */
package kd.bos.workflow.engine.impl.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

public class ModelProcessorContext {
	private Log logger = LogFactory.getLog(this.getClass());
	private Map<String, List<Long>> actDataMap =  new HashMap<>(32);
	private Map<String, List<Object[]>> sqlParamMap = new HashMap<>(16);//参数集合
	/**
	 * Appends params to any rows already stored for the same sql, so repeated calls with one
	 * statement build up one list. params must not be null, because addAll rejects it.
	 */
	public void addSqlParams(String sql, List<Object[]> params) {
		List<Object[]> sqlParams = sqlParamMap.get(sql);
		if (sqlParams == null) {
			sqlParams = new ArrayList<Object[]>();
			sqlParamMap.put(sql, sqlParams);
		}
		sqlParams.addAll(params);
	}
	
	
    public List<Long> getParticipantModelIdsByActId(Long modelId, Long schemeId,String activityId){
        // The query runs only while the cache is empty. The first call's modelId, or schemeId if
        // modelId is empty, decides which rows are loaded. A query that finds no rows leaves the
        // cache empty, so the next call queries again.
        if (actDataMap.isEmpty()) {
            Object[] params = null;
            StringBuilder sql = new StringBuilder("SELECT FID,FTASKACTIVITYID FROM T_WF_PARTICIPANTMODEL WHERE  ");
            if(WfUtils.isNotEmpty(modelId)) {
                sql.append("FMODELID = ? ");
                params =new Object[] {modelId};
            }else if(WfUtils.isNotEmpty(schemeId)) {
                sql.append("FSCHEMEID = ? ");
                params =new Object[] {schemeId};
            }else {
                logger.info("modelId or schemeId is empty!");
                // With neither id set, nothing is queried and null is returned.
                return null;
            }
            try(DataSet ds = DB.queryDataSet("wf.engine.queryParticipantModel", DBRoute.workflow, sql.toString(),params)) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    Long id = row.getLong("FID");
                    String actId=row.getString("FTASKACTIVITYID");
                    List<Long> ids = actDataMap.get(actId);
                    if(ids==null) {
                        ids = new ArrayList<>();
                        actDataMap.put(actId, ids);
                    }
                    ids.add(id);
                }
            }	
        }
        
		// Null when no participant model row names activityId.
		return actDataMap.get(activityId);		
	}
	public Map<String, List<Object[]>> getSqlParamMap() {
		return sqlParamMap;
	}
	
	
	
	

}
