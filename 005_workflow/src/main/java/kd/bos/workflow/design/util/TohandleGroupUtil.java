/*
 * Lists, one page at a time, the to-handle groups of the tasks a user takes part in, using one SQL
 * query on the workflow database. A group's name comes from its row in the current language when
 * there is one, otherwise from the group itself. The results are distinct and ordered by group id.
 */
package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfUtils;

/**
 * The groups of a user's to-handle tasks.
 */
public class TohandleGroupUtil {

    private TohandleGroupUtil() {
    }

    /**
     * One page (a negative limit: all) of the groups (id, name) the user's open tasks fall in,
     * limited by a filter on the task (alias a) when given.
     */
    public static DynamicObjectCollection getTohandleGroupByUserId(int start, int limit, String userId, String filterSql,
            List<Object> params) {
        // Parameters follow the placeholders in order: the language for gl.flocaleid, the user id
        // for c.fuserid, then the filter's own parameters; userId must be numeric text.
        List<Object> sqlParams = new ArrayList<>();
        sqlParams.add(RequestContext.get().getLang().toString());
        sqlParams.add(Long.valueOf(userId));
        StringBuilder sql = new StringBuilder("SELECT DISTINCT g.fid id,COALESCE(gl.fname,g.fname) name ")
                .append("FROM t_wf_task a INNER JOIN t_wf_participant c ON a.fid = c.ftaskid ")
                .append("INNER JOIN t_wf_tohandlegroup g ON a.fgroupnumber = g.fid ")
                .append("LEFT JOIN t_wf_tohandlegroup_l gl ON g.fid = gl.fid AND gl.flocaleid = ? ")
                .append("WHERE c.fuserid = ? AND c.fcompositetaskid = 0 AND a.fisdisplay = '1' ");
        if (WfUtils.isNotEmpty(filterSql)) {
            // filterSql is appended straight after the WHERE conditions, so it must start with AND
            // and use one ? for each of its params; params is read only when filterSql is not
            // empty.
            sql.append(filterSql);
            sqlParams.addAll(params);
        }
        sql.append(" ORDER BY g.fid");
        try (DataSet ds = DB.queryDataSet("TohandleGroupUtil.groups", DBRoute.workflow, sql.toString(),
                sqlParams.toArray())) {
            // start and limit are applied while the rows are converted, and a negative limit means
            // no limit; the try block closes the data set.
            return ORM.create().toPlainDynamicObjectCollection(ds, start, limit < 0 ? Integer.MAX_VALUE : limit);
        }
    }
}
