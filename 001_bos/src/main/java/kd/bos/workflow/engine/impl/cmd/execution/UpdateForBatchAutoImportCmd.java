/*
 * Rewrites timestamps and user ids on workflow and message rows whose bill number starts with
 * "auto_import" or whose content equals "auto_import". Rows are spread evenly over [start, end)
 * and users are assigned round-robin from the first user keys fetched. batchUpdateData fetches the
 * users once and then runs three passes in order: workflow tables, history messages and current
 * messages. Each pass collects parameter rows and runs a chunk of batched SQL UPDATEs after every
 * 100th row and after the last row, and each chunk runs inside its own TX.required() handle.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 调整批量导入的流程及消息数据的时间和用户
 *
 */
public class UpdateForBatchAutoImportCmd implements Command<Void> {
    /**
     * Inclusive start of the time range. The first row in each pass gets exactly this time.
     */
    private Date start;
    /**
     * End of the range. Rows stop one interval before it.
     */
    private Date end;
    /**
     * Passed as the limit when fetching user primary keys. It caps how many distinct users the
     * rows cycle through.
     */
    private int userAmount;
    private Log log = LogFactory.getLog(getClass());
    /**
     * Rows per flushed chunk. The same value is also passed to WfUtils.executeBatch as its batch
     * size.
     */
    private static final int BATCH_COUNT = 100;

    public UpdateForBatchAutoImportCmd(Date start, Date end, int userAmount) {
        this.start = start;
        this.end = end;
        this.userAmount = userAmount;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        batchUpdateData(start, end, userAmount);
        return null;
    }
    
    /**
     * The three passes share userList but each one computes its own time interval from its own row
     * count. The same range is therefore spread independently over workflow rows, history messages
     * and messages.
     */
    public void batchUpdateData(Date start, Date end, int userAmount) {
        // 取用户
        List<Object> userList = QueryServiceHelper.queryPrimaryKeys("bos_user", null, null, userAmount);

        // 批量更新工作流
        update4Wf(start, end, userList);

        // 历史消息表
        update4HiMsg(start, end, userList);

        // 消息表
        update4Msg(start, end, userList);
    }

    /**
     * Each historic process instance whose bill number matches gets one time and one user. Those
     * values are written into nine tables, keyed by business key or, for the participant,
     * hiparticipant and hiactinst tables, by process instance id.
     */
    private void update4Wf(Date start, Date end, List<Object> userList) {

        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        QFilter[] filters = {new QFilter("billno", "like", "auto_import%")};
        List<HistoricProcessInstanceEntity> hisProcessEntities = service.getRepositoryService()
                .findEntitiesByFilters("wf_hiprocinst", filters);
        // Returning on an empty list also keeps the interval division below from dividing by zero.
        if(WfUtils.isEmptyForCollection(hisProcessEntities)){
            return;
        }
        int wfdataqty = hisProcessEntities.size();
        long duration = end.getTime() - start.getTime();
        // Integer division truncates. Example: a 1000 ms range over 3 rows gives 333 ms, so the
        // times are start, start+333 and start+666, and the remainder is never reached.
        long wfInterval = duration / wfdataqty;
        long time = start.getTime();

        // T_WF_TASK
        String taskSql = "UPDATE t_wf_task SET FSTARTERID = ?, FSENDERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> taskParams = new ArrayList<>(BATCH_COUNT);
        // T_WF_EXECUTION
        String executionSql = "UPDATE t_wf_execution SET FSTARTUSERID = ?, FCREATORID = ?, FMODIFIERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> executionParams = new ArrayList<Object[]>(BATCH_COUNT);
        // T_WF_HIPROCINST
        String hiprocinstSql = "UPDATE t_wf_hiprocinst SET FSTARTUSERID = ?, FCREATORID = ?, FMODIFIERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> hiprocinstParams = new ArrayList<Object[]>(BATCH_COUNT);
        // T_WF_HICOMMENT
        String hicommentSql = "UPDATE t_wf_hicomment SET FTIME = ?, FUSERID = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> hicommentParams = new ArrayList<>(BATCH_COUNT);
        // T_WF_PARTICIPANT
        String participantSql = "UPDATE t_wf_participant SET FUSERID = ?, FCREATEDATE = ? WHERE FPROCINSTID = ?;";
        List<Object[]> participantParams = new ArrayList<>(BATCH_COUNT);
        // T_WF_HITASKINST
        String hitaskInstSql = "UPDATE t_wf_hitaskinst SET FASSIGNEE = ?, FSTARTERID = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> hitaskinstParams = new ArrayList<>(BATCH_COUNT);
        // T_WF_HIPARTICIPANT
        String hiparticipantSql = "UPDATE t_wf_hiparticipant SET FUSERID = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FPROCINSTID = ?;";
        List<Object[]> hiparticipantParams = new ArrayList<>(BATCH_COUNT);
        // T_WF_HIACTINST
        String hiactinstSql = "UPDATE t_wf_hiactinst SET FASSIGNEE = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FPROCINSTID = ?;";
        List<Object[]> hiactinstParams = new ArrayList<>(BATCH_COUNT);
        // T_WF_EVTLOG
        String evtlogSql = "UPDATE t_wf_evtlog SET FUSERID = ?, FTIMESTAMP = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> evtlogParams = new ArrayList<Object[]>(BATCH_COUNT);

        log.info("开始更新工作流相关表");
        for (int i = 0; i < wfdataqty; i++) {
            String businessKey = hisProcessEntities.get(i).getBusinessKey();
            // procinstid is held as a primitive long, so it is what gets bound for the
            // procinstid-keyed tables.
            long procinstid = hisProcessEntities.get(i).getProcessInstanceId();
            // 递增时间
            Date newDate = new Date(time);
            time = time + wfInterval;

            // 用户循环取出
            long user = (long) userList.get(i % userList.size());
            taskParams.add(new Object[] {user, user,  newDate,  businessKey});
            executionParams.add(new Object[] {user, user, user, newDate, businessKey});
            hiprocinstParams.add(new Object[] {user, user, user, newDate, businessKey});
            hicommentParams.add(new Object[] {newDate, user, businessKey});
            participantParams.add(new Object[] {user, newDate, procinstid});
            // Start and end times are set to the same date, so the rewritten historic tasks have
            // zero duration. The hiparticipant and hiactinst rows below do the same.
            hitaskinstParams.add(new Object[] {user, user, newDate, newDate, businessKey});
            hiparticipantParams.add(new Object[] {user, newDate, newDate, procinstid});
            hiactinstParams.add(new Object[] {user, newDate, newDate, procinstid});
            evtlogParams.add(new Object[] {user, newDate, newDate, businessKey});

            // A batch is flushed after every 100th row, and the last row flushes whatever
            // remains.
            if (i == wfdataqty - 1 || (i + 1) % BATCH_COUNT == 0) {
                // All nine updates of one chunk run under one transaction handle that is closed at
                // the end of the block.
                try (TXHandle h = TX.required()) {
                    log.info(WFMultiLangConstants.getUpdating() + (i + 1) + ")");

                    int taskSucc = WfUtils.executeBatch(taskSql, taskParams, BATCH_COUNT);
                    log.info("T_WF_TASK更新成功：" + taskSucc);

                    int executeSucc = WfUtils.executeBatch(executionSql, executionParams, BATCH_COUNT);
                    log.info("T_WF_EXECUTION更新成功：" + executeSucc);

                    int hiprocinstSucc = WfUtils.executeBatch(hiprocinstSql, hiprocinstParams, BATCH_COUNT);
                    log.info("T_WF_HIPROCINST更新成功：" + hiprocinstSucc);

                    int hicommentSucc = WfUtils.executeBatch(hicommentSql, hicommentParams, BATCH_COUNT);
                    log.info("T_WF_HICOMMENT更新成功：" + hicommentSucc);

                    int participantSucc = WfUtils.executeBatch(participantSql, participantParams, BATCH_COUNT);
                    log.info("T_WF_PARTICIPANT更新成功：" + participantSucc);

                    int hitaskinstSucc = WfUtils.executeBatch(hitaskInstSql, hitaskinstParams, BATCH_COUNT);
                    log.info("T_WF_HITASKINST更新成功：" + hitaskinstSucc);

                    int hiparticipantSucc = WfUtils.executeBatch(hiparticipantSql, hiparticipantParams, BATCH_COUNT);
                    log.info("T_WF_HIPARTICIPANT更新成功：" + hiparticipantSucc);

                    int hiactinstSucc = WfUtils.executeBatch(hiactinstSql, hiactinstParams, BATCH_COUNT);
                    log.info("T_WF_HIACTINST更新成功：" + hiactinstSucc);

                    int evtlogSucc = WfUtils.executeBatch(evtlogSql, evtlogParams, BATCH_COUNT);
                    log.info("T_WF_EVTLOG更新成功：" + evtlogSucc);

                    log.info("更新完成(" + (i + 1) + ")");
                }
                // The lists are cleared only after the block completes, so the next chunk starts
                // empty. If an update throws, the exception leaves the loop before the clear.
                taskParams.clear();
                executionParams.clear();
                hiprocinstParams.clear();
                hicommentParams.clear();
                participantParams.clear();
                hitaskinstParams.clear();
                hiparticipantParams.clear();
                hiactinstParams.clear();
                evtlogParams.clear();
            }
        }
        log.info("工作流相关表更新完成");
    }

    /**
     * History messages are found by exact content match and loaded with only their id. Each one
     * gets a new send/create time and its receiver row gets the round-robin user.
     */
    private void update4HiMsg(Date start, Date end, List<Object> userList) {
        QFilter[] filter4Content = {new QFilter("content", "=", "auto_import")};
        DynamicObject[] himessageDynamicObjects = BusinessDataServiceHelper.load("wf_msg_himessage", "id",
                filter4Content);
        if(WfUtils.isEmptyForArrays(himessageDynamicObjects)){
            return;
        }
        int hiMsgQty = himessageDynamicObjects.length;
        // T_WF_HIMESSAGE
        String himessageSql = "UPDATE t_wf_himessage SET FSENDTIME = ?, FCREATEDATE = ? WHERE FID = ?;";
        List<Object[]> himessageParams = new ArrayList<Object[]>(BATCH_COUNT);
        // T_WF_HIMSGRECEIVER
        String himsgreceiverSql = "UPDATE t_wf_himsgreceiver SET FRECEIVERID = ? WHERE FMESSAGEID = ?;";
        List<Object[]> himsgreceiverParams = new ArrayList<Object[]>(BATCH_COUNT);


        // 递增时间
        long duration = end.getTime() - start.getTime();
        // The division is safe here because the empty case returned above. It truncates in the
        // same way as the workflow interval.
        long himsgInterval = duration / hiMsgQty;
        long time = start.getTime();

        log.info("开始更新历史消息相关表");
        for (int i = 0; i < hiMsgQty; i++) {
            // 递增时间
            Date newDate = new Date(time);
            time = time + himsgInterval;

            // 用户循环取出
            long user = (long) userList.get(i % userList.size());

            // The loaded "id" value is cast to Long, so the id field must hold a Long.
            Long pk = (Long) himessageDynamicObjects[i].get("id");
            // Send time and create date are set to the same moment.
            himessageParams.add(new Object[] {newDate, newDate, pk});
            // The update is keyed by message id, so every receiver row of that message gets the
            // same user.
            himsgreceiverParams.add(new Object[] {user, pk});

            // The flush rule is the same as for workflow rows: every 100th row, and the last row.
            if (i == hiMsgQty - 1 || (i + 1) % BATCH_COUNT == 0) {
                // History message and receiver updates for one chunk share one transaction handle.
                try (TXHandle h = TX.required()) {
                    log.info(WFMultiLangConstants.getUpdating() + (i + 1) + ")");

                    int himessageSucc = WfUtils.executeBatch(himessageSql, himessageParams, BATCH_COUNT);
                    log.info("T_WF_HIMESSAGE更新成功：" + himessageSucc);

                    int himsgreceiverSucc = WfUtils.executeBatch(himsgreceiverSql, himsgreceiverParams, BATCH_COUNT);
                    log.info("T_WF_HIMSGRECEIVER更新成功：" + himsgreceiverSucc);

                }
                himessageParams.clear();
                himsgreceiverParams.clear();
            }
        }
        log.info("历史消息相关表更新完成");
    }

    /**
     * Does the same as the history-message pass but on the current message and receiver tables,
     * with its own row count and therefore its own interval.
     */
    private void update4Msg(Date start, Date end, List<Object> userList) {
        QFilter[] filter4Content = {new QFilter("content", "=", "auto_import")};
        DynamicObject[] messageDynamicObjects = BusinessDataServiceHelper.load("wf_msg_message", "id", filter4Content);
        if(WfUtils.isEmptyForArrays(messageDynamicObjects)){
            return;
        }
        int msgQty = messageDynamicObjects.length;
        // T_WF_MESSAGE
        String messageSql = "UPDATE t_wf_message SET FSENDTIME = ?, FCREATEDATE = ? WHERE FID = ?;";
        List<Object[]> messageParams = new ArrayList<Object[]>(BATCH_COUNT);
        // T_WF_MSGRECEIVER
        String msgreceiverSql = "UPDATE t_wf_msgreceiver SET FRECEIVERID = ? WHERE FMESSAGEID = ?;";
        List<Object[]> msgreceiverParams = new ArrayList<Object[]>(BATCH_COUNT);

        // 递增时间
        long duration = end.getTime() - start.getTime();
        long time = start.getTime();
        // Example: a 60000 ms range over 4 messages gives 15000 ms steps, so the times are
        // start+0, +15000, +30000 and +45000.
        long msgInterval = duration / msgQty;

        log.info("开始更新消息相关表");
        for (int i = 0; i < msgQty; i++) {
            // 递增时间
            Date newDate = new Date(time);
            time = time + msgInterval;

            // 用户循环取出
            long user = (long) userList.get(i % userList.size());

            Long pk = (Long) messageDynamicObjects[i].get("id");
            messageParams.add(new Object[] {newDate, newDate, pk});
            msgreceiverParams.add(new Object[] {user, pk});

            // The same chunk rule applies: flush after every 100th row and after the last row.
            if (i == msgQty - 1 || (i + 1) % BATCH_COUNT == 0) {
                try (TXHandle h = TX.required()) {
                    log.info(WFMultiLangConstants.getUpdating() + (i + 1) + ")");

                    int messageSucc = WfUtils.executeBatch(messageSql, messageParams, BATCH_COUNT);
                    log.info("T_WF_MESSAGE更新成功：" + messageSucc);

                    int msgreceiverSucc = WfUtils.executeBatch(msgreceiverSql, msgreceiverParams, BATCH_COUNT);
                    log.info("T_WF_MSGRECEIVER更新成功：" + msgreceiverSucc);
                }
                messageParams.clear();
                msgreceiverParams.clear();
            }
        }
        log.info("消息相关表更新完成");
    }

    /**
     * Formats a date as "yyyy-MM-dd HH:mm:ss" in the JVM default time zone. A new SimpleDateFormat
     * is created on each call, so no formatter is shared between threads.
     */
    private String getFormatDate(Date date) {
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }
}
