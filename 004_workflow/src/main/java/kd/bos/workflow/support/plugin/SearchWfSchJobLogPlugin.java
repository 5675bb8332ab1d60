/*
 * Lets the user pick a "wf" scheduling job definition and browse its recent task log. The combo
 * box is filled during initialize from T_SCH_JOB joined to the task definitions. The search button
 * clears the grid, asks the workflow support tool service for that job's task list and shows at
 * most 20 rows. Status codes are turned into localized labels, and failed rows get a link text.
 * Clicking a link reads the row's hidden task id, looks up its error-job record, and opens
 * "sch_errorjob_details" as a modal form with the job number, job name and plan name.
 */
package kd.bos.workflow.support.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.support.util.WfSupportUtil;

/**
 * 通过任务名称查询调度任务
 * 首次进入界面，执行initialize方法，获取任务类型列表
 * 点击查询按钮，获取任务对应的列表数据
 */
public class SearchWfSchJobLogPlugin extends AbstractWorkflowSupportPlugin implements HyperLinkClickListener {
    // 查询日志按钮
    private static final String BUTTON_SEARCH_LOG = "button_search_log";
    // 关闭按钮
    private static final String BUTTON_CLOSE = "btnclose";
    // 下拉框关键字
    private static final String SELECT_CONTROL_KEY = "combofield";
    // 实体表名
    private static final String ENTRY_ENTITY_SCHJOB_LOG = "entryentity_log";
    // 查询错误日志按钮
    private static final String BUTTON_SEARCH_ERROR_LOG = "button_search_error_log";
    // 页面显示数据
    private static final int PAGE_SIZE = 20;
    /**
     * This is bound as the FAPPID filter in initDropdown, so only job definitions of this app are
     * offered.
     */
    private static final String APPID = "wf";
    /**
     * Serves two purposes: it names the SQL parameter in hyperLinkClick, and it is the map key
     * under which that method stores the job number read from "fnumber".
     */
    private static final String FTASKID = "ftaskid";
    private static final String PLANNAME = "planname";

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject event) {
        // Makes hyperLinkClick fire for link cells in the log grid, such as the "view log" text
        // set on failed rows.
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY_SCHJOB_LOG);
        entryGrid.addHyperClickListener(this);
        addClickListeners(new String[]{BUTTON_SEARCH_LOG, BUTTON_SEARCH_ERROR_LOG,BUTTON_CLOSE});
    }

    @Override
    public void initialize() {
        // The combo is filled before the user can click search, so getSchJobLogDataList can rely
        // on the selection holding a job FID.
        produceSelector(SELECT_CONTROL_KEY, initDropdown());
    }

    /**
     * 处理界面点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        if (BUTTON_SEARCH_LOG.equals(ctrl.getKey())) {
            this.getSchJobLogDataList();
        }
        if (BUTTON_CLOSE.equals(ctrl.getKey())) {
            this.getView().close();
        }
    }

    /**
     * 成生下拉框
     */
    private void produceSelector(String selectControlKey, Map<String, String> dataMap) {
        // Each item's caption is the definition name (the map key) and its value is the job FID.
        List<ComboItem> comboItems = new ArrayList<>(dataMap.size());
        for (String key : dataMap.keySet()) {
            ComboItem comboItem = new ComboItem();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(key);
            comboItem.setCaption(localeString);
            comboItem.setValue(String.valueOf(dataMap.get(key)));
            comboItems.add(comboItem);
        }
        ComboEdit combEdit = getControl(selectControlKey);
        combEdit.setComboItems(comboItems);
    }

    /**
     * 列表中取得调度任务数据
     */
    private void getSchJobLogDataList() {
        // Old rows are removed before validation, so an empty selection or an empty result still
        // leaves an empty grid.
        this.getModel().deleteEntryData(ENTRY_ENTITY_SCHJOB_LOG);
        IDataModel model = this.getModel();
        Object selectedObj = model.getValue(SELECT_CONTROL_KEY);
        // checkParam returns true for a null value or an empty string value, and the search stops
        // with a tip.
        if (this.checkParam(selectedObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择调度类型。", "SearchWfSchJobLogPlugin_1", "bos-wf-unittest", new Object[0]));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        // The selected job FID is sent as "jobNumber". The second entry is passed to the service
        // unchanged.
        param.put("jobNumber", selectedObj == null ? "" : selectedObj);
        param.put("sch_job_log", "sch_job_log");
        List<Map<String, String>> dataList = getWorkflowSupportToolService().searchSchJobList(param);
        // The row count is capped at PAGE_SIZE. For example, 35 results show the first 20 in
        // service order, and 7 results show all 7.
        int pageSize = dataList.size() < PAGE_SIZE ? dataList.size() : PAGE_SIZE;
        if (this.checkPageSize(pageSize)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据，请稍后再次查询。", "SearchWfSchJobLogPlugin_2", "bos-wf-unittest", new Object[0]));
            return;
        }
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_SCHJOB_LOG, pageSize);
        // The status-label map is built once per search, not once per row.
        Map<String, String> status = this.getJobStatus();
        for (int i = 0; i < pageSize; i++) {
            Map<String, String> item = dataList.get(i);
            // Every value goes through String.valueOf, so a missing map entry appears as the text
            // "null" instead of an empty cell.
            this.getModel().setValue("job_inner_number", String.valueOf(item.get("jobId")), i);
            this.getModel().setValue("job_dispatch_time", String.valueOf(item.get("dispatchtime")), i);
            this.getModel().setValue("job_exe_server_name", String.valueOf(item.get("runat")), i);
            String btime = String.valueOf(item.get("runtime"));
            String etime = String.valueOf(item.get("endtime"));
            this.getModel().setValue("job_begin_time", btime, i);
            this.getModel().setValue("job_end_time", etime, i);
            // The duration cell is written only when calcDurations yields a non-empty string.
            // Otherwise the cell stays blank.
            String durations = WfSupportUtil.calcDurations(btime, etime);
            if(WfUtils.isNotEmpty(durations)) {
                this.getModel().setValue("duration", durations, i);
            }

            String jobStatus = String.valueOf(item.get("status"));
            // A status code not among the five in getJobStatus looks up null, and the state cell
            // is set to null.
            this.getModel().setValue("job_state", status.get(jobStatus), i);

            // Only FAILED rows receive the link caption, which makes their error log reachable
            // through hyperLinkClick.
            if("FAILED".equals(jobStatus)) {
                this.getModel().setValue("job_error_log", ResManager.loadKDString("查看日志", "SearchWfSchJobLogPlugin_4", "bos-wf-unittest", new Object[0]), i);
            }

            // The task id stored here is what hyperLinkClick reads back to query the error-job
            // record.
            this.getModel().setValue("taskid", String.valueOf(item.get("id")), i);
        }
    }

    /**
     * Returns true when the value is missing, meaning the check failed.
     */
    private boolean checkParam(Object param) {
        if (Objects.isNull(param) || WfUtils.isEmpty(String.valueOf(param))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Returns true when no row is to be shown.
     */
    private boolean checkPageSize(int pageSize) {
        if (0 == pageSize) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 调度任务类型列表初始化
     */
    private Map<String, String> initDropdown() {
        // Insertion order keeps the combo in query order. A repeated name keeps its first position
        // but takes the last FID read.
        Map<String, String> resultMap = new LinkedHashMap<>();
        StringBuilder sqlBuilder = new StringBuilder("SELECT A.FID,B.FNUMBER,c.FNAME FROM T_SCH_JOB A  ");
        sqlBuilder.append(" LEFT JOIN T_SCH_TASKDEFINE B ON A.FTASKDEFINEID = B.FID ");
        sqlBuilder.append(" left join t_sch_taskdefine_l c on a.ftaskdefineid = c.fid ");// 程序调度定义名称取名称字段值
        // The name locale is fixed to zh_CN, so captions do not follow the user's language. A
        // definition without a zh_CN name row is filtered out.
        sqlBuilder.append(" WHERE B.FAPPID =? and C.flocaleid ='zh_CN' ");
        try (DataSet ds = DB.queryDataSet
                ("wf.support.ProduceSchJobComboxCmd.ids", DBRoute.base, sqlBuilder.toString(), new Object[]{APPID})) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                // 程序调度定义名称取名称字段值
                resultMap.put(String.valueOf(row.get("FNAME")), String.valueOf(row.get("FID")));
            }
        }
        return resultMap;
    }

    /**
     * Maps the raw status codes from the job list to localized display labels.
     */
    private Map<String, String> getJobStatus() {
        Map<String, String> ret = new HashMap<>();
        ret.put("SCHEDULED", ResManager.loadKDString("计划中", "SearchWfSchJobLogPlugin_5", "bos-wf-unittest", new Object[0]));
        ret.put("BEGIN", ResManager.loadKDString("运行中", "SearchWfSchJobLogPlugin_6", "bos-wf-unittest", new Object[0]));
        ret.put("FAILED", ResManager.loadKDString("失败", "SearchWfSchJobLogPlugin_7", "bos-wf-unittest", new Object[0]));
        ret.put("COMPLETED", ResManager.loadKDString("已完成", "SearchWfSchJobLogPlugin_8", "bos-wf-unittest", new Object[0]));
        ret.put("TIMEOUT", ResManager.loadKDString("超时", "SearchWfSchJobLogPlugin_9", "bos-wf-unittest", new Object[0]));
        return ret;
    }

    /**
     * Opens the error details for the clicked grid row, using the task id hidden in that row.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        int currentRowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY_SCHJOB_LOG, currentRowIndex);
        String taskId = entryRowEntity.getString("taskid");
        MainEntityType type = EntityMetadataCache.getDataEntityType("sch_errorjob");
        FormShowParameter showParameter = new FormShowParameter();
        // 查看异常任务号中的任务信息
        String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_" + RequestContext.get().getLang().getLocale().getCountry();
        StringBuilder sqlBuffTemp = new StringBuilder();
        String sql = sqlBuffTemp
                .append("SELECT A.fjobid,A.fjobid\"id\",A.fexecutetime,E.fnumber,A.ftaskid,A.frunat,A.ferrorreason ,B.FSCHEDULEID ,B.FNUMBER,D.FNAME,C.FNAME \"jobName\" FROM t_sch_errorjob A ")
                .append("LEFT JOIN T_SCH_TASK B ON A.FTASKID = B.FID ")
                .append("LEFT JOIN T_SCH_JOB_L C ON A.FJOBID = C.FID AND C.FLOCALEID ='").append(lang).append("'")
                .append("LEFT JOIN T_SCH_JOB E ON C.FID  = E.FID ")
                .append("LEFT JOIN T_SCH_SCHEDULE_L D ON D.FID = B.FSCHEDULEID AND D.FLOCALEID ='").append(lang).append("'")
                .append("WHERE A.FTASKID IN").append("(").append("?").append(")")
                .toString();
        final Map<String, String> data = new HashMap<>();
        // The task id is bound with the database type of the sch_errorjob primary key.
        SqlParameter[] params = {new SqlParameter(FTASKID, type.getPrimaryKey().getDbType(), taskId)};
        // If several error records share the task id, later rows overwrite earlier ones and data
        // keeps the last. With no rows, data stays empty and the custom parameters below become
        // null.
        DB.query(DBRoute.basedata, sql, params, rs -> {
            while (rs.next()) {
                data.put(FTASKID, rs.getString("fnumber"));
                data.put("id", rs.getString(FTASKID));
                data.put("jobnametemp", rs.getString("jobName"));
                data.put(PLANNAME, rs.getString("fname"));
                data.put("frunat", rs.getString("frunat"));
                data.put("ferrorreason", rs.getString("ferrorreason"));
            }
            return data;
        });
        // The details form gets the task id from the grid plus the job number, job name and plan
        // name collected in data.
        showParameter.setFormId("sch_errorjob_details");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("taskId", taskId);
        showParameter.setCustomParam("jobnumber", data.get(FTASKID));
        showParameter.setCustomParam("jobname", data.get("jobnametemp"));
        showParameter.setCustomParam(PLANNAME, data.get(PLANNAME));
        this.getView().showForm(showParameter);
    }
}
