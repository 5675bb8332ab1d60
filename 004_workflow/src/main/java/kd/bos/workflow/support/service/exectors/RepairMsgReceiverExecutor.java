/*
 * Copies message fields from wf_msg_message records onto the wf_msg_receiver records that point to
 * them, walking backward through receiver createdate one time window at a time. execute calls
 * repairMsgReceiverData up to times rounds. Each round reads up to limitSize receivers between a
 * start and end time, looks up their messages in groups of SAVECOUNT and saves the copied fields.
 * The require map is the shared state: each round stores the next window end in it under lastdate,
 * and it goes back in the result so a later run resumes there. An empty window at or before
 * firstdate writes a global completion flag, and the task reports FINISHED.
 */
package kd.bos.workflow.support.service.exectors;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;

public class RepairMsgReceiverExecutor implements HistoryRepairTaskExecutor {
    /**
     * Keys into the require map; both values are strings in the yyyy-MM-dd HH:mm:ss pattern of
     * format below.
     */
    private static final String LASTDATE = "lastdate";
    private static final String FIRSTDATE = "firstdate";
    /**
     * Used as firstdate when no receiver with a createdate is found or that query fails.
     */
    private static final String FIRSTDATE_VALUE = "2017-01-01 00:00:00";
    /**
     * Group size for message lookups in repairMsgReceiverData and for saves in
     * updateMsgReceiverData.
     */
    private static final int SAVECOUNT = 300;
    /**
     * Default window length, already negative because it is added to the end time to get the
     * start.
     */
    private static final int LIMITDAYS = -10;
    private static final String WF_MSG_MESSAGE = "wf_msg_message";
    private static final String WF_MSG_RECEIVER = "wf_msg_receiver";
    private static final String CREATEDATE = "createdate";
    private static final String MESSAGEID = "messageId";
    private Log logger = LogFactory.getLog(RepairMsgReceiverExecutor.class);
    /**
     * Parses lastdate and firstdate and writes them back, so stored values always keep this
     * pattern.
     */
    private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Every round works on the same require map, so lastdate moves back round by round; a RUNNING
     * result carries the position to resume from, and the first round returning true stops the
     * loop with FINISHED.
     */
    public HistoryRepairTaskResult execute(HistoryRepairTaskParam param) {
        int times = param.getTimes();
        int limitSize = param.getLimitSize();
        Map<String, Object> require = param.getRequire();
        // A missing map is replaced by a new one, which is then returned in the result so later
        // calls reuse it.
        if (require == null) {
            require = new HashMap(3);
        }
        // firstdate is computed only on the first call and then travels along in require.
        if (require.get(FIRSTDATE) == null) {
            require.put(FIRSTDATE, getFirstDate());
        }
        HistoryRepairTaskResult result = new HistoryRepairTaskResult();
        this.logger.info("RepairMsgReceiverExecutor--limitSize: " + limitSize + ", times: " + times + ", require: " + require);
        for (int i = 0; i < times; i++) {
            if (repairMsgReceiverData(limitSize, require).booleanValue()) {
                this.logger.info("RepairMsgReceiverExecutor--repair is finished");
                updateCompleteTag();
                result.setState(RepairTaskState.FINISHED);
                result.setRequire(require);
                return result;
            }
        }
        result.setRequire(require);
        result.setState(RepairTaskState.RUNNING);
        return result;
    }

    /**
     * Reads createdate from the first receiver row ordered by id among rows with a non-null
     * createdate; any query error is only logged and the fixed fallback date is returned.
     */
    private String getFirstDate() {
        Date date = null;
        QFilter[] timeFilter = new QFilter[]{new QFilter(CREATEDATE, "is not null", null)};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_indataenddate", WF_MSG_RECEIVER, CREATEDATE, timeFilter, "id", 1)) {
            Iterator<Row> it = dataSet.iterator();
            if (it.hasNext()) {
                date = it.next().getDate(CREATEDATE);
            }
        } catch (Exception e) {
            this.logger.info(String.format("RepairMsgReceiverExecutor--getFirstDate is Error %s", new Object[]{WfUtils.getExceptionStacktrace(e)}));
        }
        if (date != null) {
            return this.format.format(date);
        }
        return FIRSTDATE_VALUE;
    }

    private Boolean repairMsgReceiverData(int limitSize, Map<String, Object> require) {
        DataSet dataSet = null;
        // For example, lastdate "2020-03-11 00:00:00" with the default -10 days gives a window
        // from 2020-03-01 00:00:00 to 2020-03-11 00:00:00, both bounds strict.
        Date endTime = getEndTime(require);
        Date startTime = getStartTime(endTime, require);
        this.logger.info("RepairMsgReceiverExecutor--repairMsgReceiverData endTime: " + endTime + ", startTime: " + startTime);
        QFilter startFilter = new QFilter(CREATEDATE, ">", startTime);
        QFilter endFilter = new QFilter(CREATEDATE, "<", endTime);
        QFilter[] timeFilter = new QFilter[]{startFilter, endFilter};
        try {
            // Newest first, so the last row read carries the oldest createdate this batch reached.
            dataSet = QueryServiceHelper.queryDataSet("query_indataenddate", WF_MSG_RECEIVER, "id,messageId,createdate", timeFilter, "createdate desc", limitSize);
            if (dataSet.isEmpty()) {
                String firstDate = (String) require.get(FIRSTDATE);
                try {
                    // an empty window that still lies after the first date: move back and keep going
                    if (this.format.parse(firstDate).before(startTime)) {
                        require.put(LASTDATE, this.format.format(startTime));
                        this.logger.info("RepairMsgReceiverExecutor--repairMsgReceiverData lastDate: " + this.format.format(startTime));
                        return Boolean.valueOf(false);
                    }
                } catch (ParseException e) {
                    this.logger.info("repairMsgReceiverData first date is null:" + e.getMessage());
                }
                // An empty window whose start is at or before firstdate ends the repair.
                this.logger.info("RepairMsgReceiverExecutor--repairMsgReceiverData is finished");
                return Boolean.valueOf(true);
            }
            // tag counts rows since the last flush, ids collects distinct message ids, and
            // reveiverMap maps each receiver id to its messageId.
            int tag = 0;
            Set<Long> ids = new HashSet(limitSize);
            Map<Long, Long> reveiverMap = new HashMap();
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long messageId = row.getLong(MESSAGEID);
                ids.add(messageId);
                reveiverMap.put(row.getLong("id"), messageId);
                tag++;
                Date createDate = row.getDate(CREATEDATE);
                // True only on the final row: the second after its createdate becomes the next end
                // time, so the receivers of that second this batch left out come in the next one; a
                // batch all in the last second of its window goes on just below that second.
                if (!(iterator.hasNext() || createDate == null)) {
                    // For example, a last row at 10:15:30 gives lastdate 10:15:31; if the end time
                    // was already 10:15:31 the next window would repeat this one, so lastdate
                    // becomes 10:15:30.
                    String lastDate = this.format.format(new Date(createDate.getTime() + 1000L));
                    if (lastDate.equals(this.format.format(endTime))) {
                        lastDate = this.format.format(createDate);
                    }
                    require.put(LASTDATE, lastDate);
                    this.logger.info("RepairMsgReceiverExecutor--repairMsgReceiverData lastDate: " + lastDate);
                }
                // Every SAVECOUNT rows the gathered message ids are looked up and the receivers
                // saved, then both collections are cleared for the next group.
                if (tag == SAVECOUNT) {
                    Map<Long, DynamicObject> msgData = queryMsgData(ids);
                    ids.clear();
                    tag = 0;
                    if (!msgData.isEmpty()) {
                        updateMsgReceiverData(msgData, reveiverMap);
                        msgData.clear();
                    }
                    // Cleared even when no messages were found, so receivers of that group are
                    // left unchanged.
                    reveiverMap.clear();
                }
            }
            // Handles the rows left after the last full group of SAVECOUNT.
            Map<Long, DynamicObject> msgData2 = queryMsgData(ids);
            // A non-empty window returns false whether or not messages were found, so the repair
            // can only finish through an empty window.
            if (msgData2.isEmpty()) {
                return Boolean.valueOf(false);
            }
            updateMsgReceiverData(msgData2, reveiverMap);
            reveiverMap.clear();
            msgData2.clear();
            return Boolean.valueOf(false);
        } finally {
            // Runs on every path, including the early returns for an empty window.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Builds receiver objects holding only the id plus the copied fields and saves them through
     * update, SAVECOUNT at a time, with the remainder saved after the loop. Receivers whose
     * messageId is not present in msgMap are skipped.
     */
    private void updateMsgReceiverData(Map<Long, DynamicObject> msgMap, Map<Long, Long> reveiverMap) {
        int receiverTag = 0;
        List<DynamicObject> msgReceiverList = new ArrayList();
        for (Map.Entry<Long, Long> entry : reveiverMap.entrySet()) {
            Long messageId = entry.getValue();
            DynamicObject msgObj = msgMap.get(messageId);
            if (msgObj == null) {
                continue;
            }
            receiverTag++;
            // Each new object carries the receiver id plus the copied fields; receiverTag counts
            // only matched receivers, so skipped entries don't advance the batch.
            DynamicObject msgReceiverObj = BusinessDataServiceHelper.newDynamicObject(WF_MSG_RECEIVER);
            msgReceiverObj.set("id", entry.getKey());
            msgReceiverObj.set("type", msgObj.getLong("type"));
            msgReceiverObj.set("sender", msgObj.getString("sender"));
            msgReceiverObj.set("sendername", msgObj.getString("sendername"));
            msgReceiverObj.set("entitynumber", msgObj.getString("entitynumber"));
            msgReceiverObj.set("operation", msgObj.getString("operation"));
            msgReceiverObj.set("source", msgObj.getString("source"));
            msgReceiverObj.set("bizdataid", msgObj.getLong("bizdataid"));
            msgReceiverObj.set("toall", msgObj.getString("toall"));
            msgReceiverObj.set("title", msgObj.getString("title"));
            msgReceiverObj.set("tag", msgObj.getString("tag"));
            msgReceiverObj.set("tplscene", msgObj.getString("tplscene"));
            msgReceiverList.add(msgReceiverObj);
            if (receiverTag == SAVECOUNT && msgReceiverList != null && !msgReceiverList.isEmpty()) {
                SaveServiceHelper.update(msgReceiverList.toArray(new DynamicObject[0]));
                receiverTag = 0;
                msgReceiverList.clear();
            }
        }
        if (!(msgReceiverList == null || msgReceiverList.isEmpty())) {
            SaveServiceHelper.update(msgReceiverList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds message objects keyed by message id holding the same eleven fields
     * updateMsgReceiverData copies; ids with no message row are simply absent from the map.
     */
    private Map<Long, DynamicObject> queryMsgData(Set<Long> ids) {
        Map<Long, DynamicObject> result = new HashMap();
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet("query_indataenddate", WF_MSG_MESSAGE, "id,type,sender,sendername,entitynumber,operation,source,bizdataid,toall,title,tag,tplscene", new QFilter[]{new QFilter("id", "in", ids)}, "createdate desc");
            if (!dataSet.isEmpty()) {
                Iterator<Row> iterator = dataSet.iterator();
                while (iterator.hasNext()) {
                    // A fresh object per row, so each map value is independent of the others.
                    DynamicObject msgObj = BusinessDataServiceHelper.newDynamicObject(WF_MSG_MESSAGE);
                    Row row = iterator.next();
                    msgObj.set("type", row.getLong("type"));
                    msgObj.set("sender", row.getString("sender"));
                    msgObj.set("sendername", row.getString("sendername"));
                    msgObj.set("entitynumber", row.getString("entitynumber"));
                    msgObj.set("operation", row.getString("operation"));
                    msgObj.set("source", row.getString("source"));
                    msgObj.set("bizdataid", row.getLong("bizdataid"));
                    msgObj.set("toall", row.getString("toall"));
                    msgObj.set("title", row.getString("title"));
                    msgObj.set("tag", row.getString("tag"));
                    msgObj.set("tplscene", row.getString("tplscene"));
                    result.put(row.getLong("id"), msgObj);
                }
            }
            return result;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    private Date getStartTime(Date endTime, Map<String, Object> require) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(endTime);
        // The offset is in days. For example, limitDays "30" gives -30, so a window ending at
        // lastdate starts 30 days earlier.
        cal.add(Calendar.DATE, getLimitDays(require));
        return cal.getTime();
    }

    // the configured day count is turned negative so the window reaches back from the end time
    private int getLimitDays(Map<String, Object> require) {
        int limitDays = LIMITDAYS;
        // A value such as "5" becomes -5; a blank value or one failing the pattern keeps the
        // default -10.
        if (require != null && StringUtils.isNotBlank(require.get("limitDays")) && isInteger((String) require.get("limitDays"))) {
            limitDays = Integer.valueOf((String) require.get("limitDays")).intValue() * -1;
        }
        return limitDays;
    }

    /**
     * Accepts an optional leading + or - followed by any number of digits.
     */
    private boolean isInteger(String text) {
        return Pattern.compile("^[-\\+]?[\\d]*$").matcher(text).matches();
    }

    /**
     * Falls back to the current time when lastdate is absent or can't be parsed; a parse error is
     * only logged.
     */
    private Date getEndTime(Map<String, Object> require) {
        Date endTime = WfUtils.now();
        if (require != null && StringUtils.isNotBlank(require.get(LASTDATE))) {
            try {
                endTime = this.format.parse((String) require.get(LASTDATE));
            } catch (Exception e) {
                this.logger.info("repairMsgReceiverData formate lastdate is error:" + WfUtils.getExceptionStacktrace(e));
            }
        }
        return endTime;
    }

    /**
     * Sets the global flag msg.msgreceiver.repaireMsgReceiverComplete to 'true', updating the
     * existing config row by id or inserting one with a new global id; both statements bind the
     * one id parameter.
     */
    private void updateCompleteTag() {
        QFilter filter = new QFilter("key", "=", "msg.msgreceiver.repaireMsgReceiverComplete");
        QFilter filter2 = new QFilter("type", "=", "global");
        DynamicObject obj = QueryServiceHelper.queryOne("wf_confcenter", "id, value", new QFilter[]{filter, filter2});
        String sql = "";
        Long id = null;
        if (obj != null) {
            sql = "update t_wf_confcenter set fvalue = 'true' where fid = ?";
            id = obj.getLong("id");
        } else {
            sql = "insert into t_wf_confcenter (fid, ftype, fkey, fvalue) values (?, 'global', 'msg.msgreceiver.repaireMsgReceiverComplete', 'true')";
            id = Long.valueOf(DBServiceHelper.genGlobalLongId());
        }
        DB.execute(DBRoute.workflow, sql, new Object[]{id});
    }
}
