/*
 * Builds a scheduling diagnosis for one job when the form opens. It takes the "jobid" form
 * parameter, loads every t_sch_task row for that job and fills one "entryentity" row per task.
 * While filling the rows it compares the dispatch, start and end times and adds a line to the
 * "result" field for each condition it finds. The conditions are an unfinished task, a
 * dispatch-to-start gap above 1, a start-to-end gap above 1, or a second task record for the same
 * job. If no task rows exist, "result" gets a single message that no scheduling information was
 * found.
 */
package kd.bos.workflow.support.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.support.util.WfSupportUtil;

public class SearchWfJobrecordSchPlugin extends AbstractWorkflowPlugin {

    private static final String RUNAT = "runat";
    private static final String DISPATCHTIME = "dispatchtime";
    private static final String ENDTIME = "endtime";
    private static final String STATUS = "status";

    @Override
    public void afterCreateNewData(EventObject evt) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        final String id = (String) parameter.getCustomParam("jobid");

        // Without a job id nothing is queried and "result" is never written, so the form keeps its
        // default data.
        if(WfUtils.isEmpty(id)) {
            return;
        }

        initSchData(id);
    }

    private void initSchData(final String jobId) {
        // Rows are copied into plain string maps so that the DataSet is closed before any model
        // writes happen.
        List<Map<String,String>> schData = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        sb.append("select fid,frunat,fdispatchtime,fruntime,fendtime,fstatus from t_sch_task ");
        sb.append("where fjobid=? ");

        // The job id is bound as a query parameter, and try-with-resources closes the DataSet even
        // if reading a row throws.
        try (DataSet ds = DB.queryDataSet("SearchWfJobrecordSchPlugin.initSchData", DBRoute.base, sb.toString(), new Object[] {jobId})) {
            Iterator<Row> iter = ds.iterator();
            while(iter.hasNext()) {
                Row row = iter.next();
                Map<String,String> item = new HashMap<>(6);
                item.put("id",row.getString("fid"));
                item.put(RUNAT,row.getString("frunat"));
                item.put(DISPATCHTIME,row.getString("fdispatchtime"));
                item.put("runtime",row.getString("fruntime"));
                item.put(ENDTIME,row.getString("fendtime"));
                item.put(STATUS,row.getString("fstatus"));

                schData.add(item);
            }
        }

        StringBuilder resultBuilder = new StringBuilder();
        if(WfUtils.isNotEmptyForCollection(schData)) {
            int size = schData.size();
            // All entry rows are created in one batch. Index i then addresses both the entry row
            // and the list item, so list order becomes grid order.
            this.getModel().batchCreateNewEntryRow("entryentity", size);

            for(int i=0; i<size; i++) {
                Map<String,String> item = schData.get(i);
                this.getModel().setValue("id", item.get("id"), i);
                this.getModel().setValue(STATUS, item.get(STATUS), i);
                this.getModel().setValue(RUNAT, item.get(RUNAT), i);

                String dtime = item.get(DISPATCHTIME);
                String stime = item.get("runtime");
                String etime = item.get(ENDTIME);
                this.getModel().setValue(DISPATCHTIME, dtime, i);
                this.getModel().setValue("starttime", stime, i);
                this.getModel().setValue(ENDTIME, etime, i);

                // An empty end time is treated as "task did not finish". The message uses i+1, so
                // the first grid row is reported as row 1.
                if(WfUtils.isEmpty(etime)) {
                    resultBuilder.append(String.format(ResManager.loadKDString("第%s行任务未执行完成，说明调度队列异常。\n", "SearchWfJobrecordSchPlugin_1", "bos-wf-unittest", new Object[0]), i+1));
                }

                // The gap is parsed as a double only when calcDurations returns a non-empty
                // string. Otherwise the dispatch-delay check is skipped for this row.
                String dispatchDuration = WfSupportUtil.calcDurations(dtime, stime);
                if(WfUtils.isNotEmpty(dispatchDuration)) {
                    double dispatchValue = Double.parseDouble(dispatchDuration);
                    if(dispatchValue > 1) {
                        resultBuilder.append(String.format(ResManager.loadKDString("第%s行任务分发后执行延迟，调度队列有排队的可能。\n", "SearchWfJobrecordSchPlugin_2", "bos-wf-unittest", new Object[0]), i+1));
                    }
                }

                // This uses the same rule as the dispatch check, but it measures from run start to
                // end to flag a slow consumer.
                String runDuration = WfSupportUtil.calcDurations(stime, etime);
                if(WfUtils.isNotEmpty(runDuration)) {
                    double runValue = Double.parseDouble(runDuration);
                    if(runValue > 1) {
                        resultBuilder.append(String.format(ResManager.loadKDString("第%s行任务消费者执行缓慢。\n", "SearchWfJobrecordSchPlugin_3", "bos-wf-unittest", new Object[0]), i+1));
                    }
                }

                // The stored duration spans dispatch to end, so it covers both the waiting time
                // and the running time.
                String duration = WfSupportUtil.calcDurations(dtime, etime);
                this.getModel().setValue("duration", duration, i);

                // This is true only on the second row, so the retry message is added once whenever
                // two or more task rows exist. For example, 3 rows produce it once.
                if(i == 1) {
                    resultBuilder.append(ResManager.loadKDString("该消息被捡漏重试，请检查调度服务是否正常。\n", "SearchWfJobrecordSchPlugin_4", "bos-wf-unittest", new Object[0]));
                }
            }
        } else {
            resultBuilder.append(ResManager.loadKDString("未查询到调度信息，请检查调度服务是否正常。\n", "SearchWfJobrecordSchPlugin_5", "bos-wf-unittest", new Object[0]));
        }

        // "result" is always overwritten here. When no condition matches, it becomes an empty
        // string.
        this.getModel().setValue("result", resultBuilder.toString());
    }
}
