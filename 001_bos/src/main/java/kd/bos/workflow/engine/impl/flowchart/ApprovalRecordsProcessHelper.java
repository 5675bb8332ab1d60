/*
 * Builds the approval-history records for one activity of one process instance and passes them to
 * a processor chosen by node type, which picks records according to the requested status. The
 * constructor first picks the processor from the first activity instance's type. Unless that type
 * is a call activity, it then loads comment rows from the workflow comment table, and also from
 * the third-party table when configuration allows. After that it loads user details and the latest
 * transfer logs into maps that were handed to SharedParameters before they were filled.
 * getApprovalRecords then sends the collected list to the processor method that matches the
 * status.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.FlowRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * All database work happens in the constructor; getApprovalRecords only calls the node processor
 * with the records already loaded.
 */
public class ApprovalRecordsProcessHelper {
    private static final String FTRUENAME = "FTRUENAME";
    /**
     * Serves both as the column name in the select list and as the key used to read the formatter
     * back from each row.
     */
    private static final String FUSERNAMEFORMATTER = "fusernameformatter";
    /**
     * Alias for the ftrustname column, so the row reads the assignor's name under this key.
     */
    private static final String ASSIGNORNAME = "assignorname";

    /** 审批记录 */
    public static final String HICOMMENT = "T_WF_HICOMMENT";
    /**
     * Each record table is paired with a multi-language table that is LEFT JOINed on FID for the
     * request locale.
     */
    public static final String HICOMMENTMULTI = "T_WF_HICOMMENT_L";
    public static final String TRDHICOMMENT = "T_WF_TRDHICOMMENT";
    public static final String TRDHICOMMENTMULTI = "T_WF_TRDHICOMMENT_L";

    /**
     * Source markers stamped on each record: COMMENT for rows from the workflow table, THIRDSOURCE
     * for rows from the third-party table. COMMENT is also bound as one of the accepted FTYPE
     * values.
     */
    public static final String THIRDSOURCE = "thirdComment";
    public static final String COMMENT = "comment";
    /**
     * Keys recognised by getTaskHandleState; the first five match ignoring case, the last three
     * only match exactly.
     */
    public static final String APPROVE = "approve";
    public static final String REJECT = "reject";
    public static final String TERMINATE = "terminate";
    public static final String HANDLED = "handled";
    public static final String DISMISSED = "dismissed";
    public static final String FREEZE = "freeze";
    public static final String MANUALSUSPENDED = "manualSuspended";
    public static final String CONVERTED = "converted";

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Selects which of the four processor methods getApprovalRecords calls.
     */
    private ApprovalRecordsStatus status;

    private Long procInstId;
    private String activityId;
    /**
     * Only the first element is read. It must be non-empty, or get(0) in initNodeProcessor throws
     * IndexOutOfBoundsException.
     */
    private List<HistoricActivityInstanceEntity> actInstEntities;
    /**
     * Set before any loading because getRecordsInfo calls its filter for each row read.
     */
    private IApprovalRecordsProcessor nodeProcessor;

    /**
     * Holds the records from both tables. It stays empty when the node is a CallActivity.
     */
    private List<IApprovalRecordItem> approvalRecords = new ArrayList<>();

    /**
     * Read once at construction and bound as FLOCALEID, so the translated columns follow the
     * caller's language.
     */
    private String lang = RequestContext.get().getLang().toString();

    /** 审批人 信息 */
    private Map<Long, ApproverInfo> userMap = new HashMap<>();
    /** 最新转办记录 */
    private Map<String, TaskHandleLogEntity> latestTransferLogMap = new HashMap<>();

    /**
     * initNodeProcessor must run before initData, because loading rows calls nodeProcessor.filter
     * and the processor decides whether loading happens at all.
     */
    public ApprovalRecordsProcessHelper(ApprovalRecordsStatus status, Long procInstId, String activityId, List<HistoricActivityInstanceEntity> actInstEntities){
        this.status = status;
        this.procInstId = procInstId;
        this.activityId = activityId;
        this.actInstEntities = actInstEntities;

        boolean needInitData = initNodeProcessor();

        if (needInitData){
            initData();
        }
    }

    /**
     * Hands the complete loaded list to the processor. Any status outside the four cases yields
     * null.
     */
    public List<ApprovalHistoryRecord> getApprovalRecords(){
        List<ApprovalHistoryRecord> result = null;
        switch (status){
            case CURRENT:
                result = nodeProcessor.getCurrentLatestRecords(approvalRecords);
                break;
            case LATEST:
                result = nodeProcessor.getLatestRecords(approvalRecords);
                break;
            case HISTORY:
                result = nodeProcessor.getHistoryRecords(approvalRecords);
                break;
            case CURRENTHISTORY:
                result = nodeProcessor.getCurrentHistoryRecords(approvalRecords);
                break;
            default:
                return result;
        }

        return result;
    }

    /**
     * The statement expects five bound parameters in order: locale for the join, process instance
     * id, activity id, then two accepted FTYPE values.
     */
    private StringBuilder getRecordsInfoSql(String entityNumber, String table, String tableMulti){
        StringBuilder sql = new StringBuilder("SELECT ");
        String masterTableAlias = "COM";
        String multiLangTableAlias = "COML";
        //审批记录 本地语言
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FACTIVITYNAME", "FACTIVITYNAME", "activityname");
        String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname", "fsubactivityname", "subactivityname");
        String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FASSIGNEE", "FASSIGNEE", "assignee");
        String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FMESSAGE", "FMESSAGE", "message");
        String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FRESULTNAME", "FRESULTNAME", "resultname");
        String usernNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FUSERNAMEFORMATTER, FUSERNAMEFORMATTER, "usernameformatter");
        String assignorNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "ftrustname", ASSIGNORNAME, "assignorname");

        sql.append("COM.FRICHTEXTMESSAGE,COM.FID,COM.FTYPE,COM.FTASKID,COM.FOWNERID,COM.FUSERID,COM.FACTIVITYID,")
                .append("COM.FDECISIONTYPE,COM.FTIME,COM.FGROUPID,COM.FBACKTOBACK,COM.FBIZIDENTIFYKEY,COM.FBUSINESSKEY,COM.FENTITYNUMBER,");
        sql.append(activityNameSQL).append(',').append(subActivityNameSQL).append(',').append(assigneeSQL).append(',').append(messageSQL)
                .append(',').append(usernNameFormatterSQL).append(',').append(assignorNameSQL).append(",").append(resultNameSQL);
        sql.append(" FROM ").append(table).append(" COM ");
        // The LEFT JOIN keeps records that have no translation row for the locale.
        sql.append("LEFT JOIN ").append(tableMulti).append(" COML ON COM.FID = COML.FID AND COML.FLOCALEID = ? ");
        sql.append("WHERE COM.FPROCINSTID = ? AND COM.FACTIVITYID = ? ");
        // A row passes the filter if its type equals either bound value or a single space.
        sql.append("AND (COM.FTYPE = ? OR COM.FTYPE = ? OR COM.FTYPE = ' ') ");
        // Newest records come first, and rows with equal time are ordered by user id.
        sql.append("ORDER BY COM.FTIME DESC,COM.FUSERID;");
        return sql;
    }

    /**
     * Also fills userIds with each record's user and owner ids, and fills idMap with
     * taskId→userId. Rows come newest first, so a later put replaces an earlier one. For example,
     * task 7 with rows by user 1 at 10:05 and user 2 at 10:00 ends as 7→2. Both table loads share
     * the same maps.
     */
    private List<IApprovalRecordItem> getRecordsInfo(Set<Long> userIds, Map<Long, Long> idMap, String entityNumber, String table, String tableMulti, String source){
        List<IApprovalRecordItem> resultInfo = new ArrayList<>();
        StringBuilder sql = getRecordsInfoSql(entityNumber, table, tableMulti);
        Object[] params = new Object[] {
                this.lang, this.procInstId, this.activityId,
                COMMENT, "suggestion"
        };

        try (DataSet ds = DB.queryDataSet("wf.engine.getActivityApprovalRecords", WfUtils.WFS,
                sql.toString(), params)) {
            Iterator<Row> rows = ds.iterator();
            ApprovalHistoryRecord record = null;
            while (rows.hasNext()) {
                Row row = rows.next();
                Long taskId = row.getLong("ftaskid");
                Long userId = row.getLong("fuserid");
                String billId = row.getString("fbusinesskey");
                Long businesskey = 0L;
                // Only an all-digit key is converted. A null key or one like "12a" is stored as
                // "0".
                if (billId != null && billId.matches("^\\d+$")) {
                    businesskey = Long.valueOf(billId);
                }

                String entitynumber = row.getString("fentityNumber");
                record = new ApprovalHistoryRecord();
                // String.valueOf turns FID of any column type into text.
                record.setCommentId(String.valueOf((Object) row.get("FID")));
                record.setTaskId(String.valueOf(taskId));
                record.setUserId(userId);
                record.setBusinessKey(String.valueOf(businesskey));
                record.setEntityNumber(String.valueOf(entitynumber));
                if (WfUtils.isNotEmpty(userId)) {
                    record.setUserStr(String.valueOf(userId));
                }
                record.setActivityId(row.getString("factivityid"));
                record.setActivityName(row.getString("factivityname"));
                record.setSubactivityname(row.getString("fsubactivityname"));
                // Rich-text content takes precedence over the plain message column.
                String richTextMessage = row.getString("FRICHTEXTMESSAGE");
                if (WfUtils.isNotEmpty(richTextMessage)) {
                    record.setMessage(richTextMessage);
                } else {
                    record.setMessage(row.getString("fmessage"));
                }
                // Attachments are looked up once per row. The state field receives the attachment
                // ids.
                Map<String, Object> attachmentInfo = FlowRecordUtil.getProcessAttachmentInfo(procInstId, taskId,
                        record.getCommentId());
                if (attachmentInfo != null && !attachmentInfo.isEmpty()) {
                    record.setState((String)attachmentInfo.get("attachmentIds"));
                    record.setAttachments((List)attachmentInfo.get("attachments"));
                }
                record.setDecisionType(row.getString("FDECISIONTYPE"));
                record.setResult(row.getString("fresultname"));
                record.setType(row.getString("ftype"));
                record.setSource(source);
                record.setScene("workflow");

                Date recordTime = row.getDate("ftime");
                if (recordTime != null) {
                    record.setTime(WfUtils.parseToUserZoneDateString(recordTime));
                }
                record.setGroupId(row.getString("fgroupid"));
                // Without a group id, the task id is used instead, so such records group per task.
                if (WfUtils.isEmpty(record.getGroupId())) {
                    record.setGroupId(String.valueOf(taskId));
                }
                record.setBackToBack(row.getBoolean("fbacktoback").booleanValue());

                // 办理人名称
                String userNameFormatter = row.getString(FUSERNAMEFORMATTER);
                // The raw assignee text is rendered through the formatter stored on the same row.
                String assignee = ParticipantHelper.getUserName(row.getString("fassignee"),
                        userNameFormatter);

                Long ownerId = row.getLong("fownerid");
                record.setOwnerId(ownerId);
                // The owner's name formatter is taken from the historic participant for this owner
                // and task. When none is found, an empty LocaleString is used instead.
                DynamicObject hiparticipant = ParticipantHelper.getUserNameFormatByDynamicObject(ownerId, taskId,
                        "wf_hiparticipant", "usernameformatter", null);

                ILocaleString assignorNameFormat = new LocaleString();
                if(hiparticipant != null){
                    assignorNameFormat = hiparticipant.getLocaleString("usernameformatter");
                }

                String assignorName = ParticipantHelper.getUserName(row.getString("assignorname"), assignorNameFormat);
                // The assignee is replaced by the delegated form only when the owner id, assignor
                // name and assignee are all present.
                if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName) && !WfUtils.isEmpty(assignee))
                    assignee = TaskDelegateUtil.getDelegateAssigneeName(assignorName, assignee, "replace");
                record.setAssignee(assignee);
                record.setBizIdentifyKey(row.getString("fbizidentifykey"));

                // Ids are collected without checks here; initUserMap skips empty ones when it
                // builds the query.
                userIds.add(record.getUserId());
                userIds.add(record.getOwnerId());

                if(WfUtils.isNotEmpty(taskId)){
                    idMap.put(taskId, record.getUserId());
                }

                log.info("ApprovalRecordsProcessHelper.getRecordsInfo:" + SerializationUtils.toJsonString(record));
                // filter returns true to drop a record. It receives the records already accepted,
                // so it can judge this one against earlier rows.
                if (!nodeProcessor.filter(resultInfo, record)) {
                    resultInfo.add(record);
                }
            }
        }
        return resultInfo;
    }

    /**
     * Sorts oldest first, which is the reverse of the SQL's newest-first order. The formatter is
     * local to this call, so it is not shared between threads.
     */
    private void sortApprovalRecords(){
        // The pattern must match the string produced by parseToUserZoneDateString. A record whose
        // time fails to parse compares as equal to everything, which can give an inconsistent
        // ordering. A record without a time, left when ftime was null, is placed after those
        // with one.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        approvalRecords.sort(new Comparator<IApprovalRecordItem>() {
            @Override
            public int compare(IApprovalRecordItem iApprovalRecordItemBefore, IApprovalRecordItem iApprovalRecordItemAfter) {
                String beforeRecord = iApprovalRecordItemBefore.getTime();
                String afterRecord = iApprovalRecordItemAfter.getTime();
                if (beforeRecord == null || afterRecord == null) {
                    return beforeRecord == null ? (afterRecord == null ? 0 : 1) : -1;
                }
                try {
                    long beforeRecordTime = sdf.parse(beforeRecord).getTime();
                    long afterRecordTime = sdf.parse(afterRecord).getTime();

                    // An earlier time returns -1, so it sorts before a later one, for example
                    // 09:00:00 before 10:00:00.
                    if (beforeRecordTime > afterRecordTime) {
                        return 1;
                    }
                    if (beforeRecordTime >= afterRecordTime) {
                        return 0;
                    }
                    return -1;
                }catch (ParseException e){
                    log.error(WfUtils.getExceptionStacktrace(e));
                    return 0;
                }
            }
        });
    }

    private void initData(){
        Set<Long> userIds = new HashSet<>();
        // userIds and idMap collect values across both table loads before they are used.
        Map<Long, Long> idMap = new HashMap();

        List<IApprovalRecordItem> resultInfo = getRecordsInfo(userIds, idMap, "wf_hicomment", HICOMMENT, HICOMMENTMULTI, COMMENT);
        approvalRecords.addAll(resultInfo);

        Boolean showTrdApprovalRecord = WfConfigurationUtil.showTrdApprovalRecord();

        if(showTrdApprovalRecord) {
            List<IApprovalRecordItem> trdResultInfo = getRecordsInfo(userIds, idMap, "wf_trdhicomment", TRDHICOMMENT, TRDHICOMMENTMULTI, THIRDSOURCE);
            // The list is sorted only when third-party rows were added. Otherwise it keeps the
            // SQL's newest-first order, so the order reaching the processor depends on this
            // branch.
            if (CollectionUtils.isNotEmpty(trdResultInfo)) {
                approvalRecords.addAll(trdResultInfo);
                sortApprovalRecords();
            }
        }

        // Must run after both loads so that every collected user and owner id is included.
        initUserMap(userIds);

        initLatestTransferLog(Context.getCommandContext(), idMap, latestTransferLogMap);
    }

    /**
     * Builds a literal IN list and skips empty ids. For example, {5, null, 9} becomes "(5,9)",
     * while {null} becomes "()" and returns early.
     */
    private void initUserMap(Set<Long> userIds){
        if (userIds.isEmpty()) {
            return;
        }

        StringBuffer ids = new StringBuffer("(");
        for (Long id : userIds) {
            if (WfUtils.isEmpty(id)) {
                continue;
            }
            ids.append(id).append(',');
        }
        // Removes the trailing comma left after the last appended id.
        int size = ids.length() - 1;
        if (ids.lastIndexOf(",") == size) {
            ids.deleteCharAt(size);
        }
        ids.append(')');
        // A list of length below 3 can only be "()", which means no usable id was found.
        if (ids.length() < 3) {
            return;
        }

        StringBuilder sql = new StringBuilder();
        String trueNameSQL = WfMultiLangUtils.getGeneralLangSQL("bos_user", "U", "UL", "FTRUENAME", "FTRUENAME", "name");
        // The base table's FTRUENAME is also selected as NAME, so it can serve as a fallback when
        // the localized name read under FTRUENAME is empty.
        sql.append("SELECT U.FID,U.FNUMBER,U.FOPENID,U.FAVATAR,U.FTRUENAME NAME,")
                .append(trueNameSQL).append(" FROM T_SEC_USER U ");
        sql.append("LEFT JOIN T_SEC_USER_L UL ON U.FID = UL.FID AND UL.FLOCALEID = ? ");
        sql.append("WHERE U.FID IN ").append(ids);

        // Re-reads the locale from the request context, the same source the lang field uses.
        String lang = RequestContext.get().getLang().toString();
        try (DataSet ds = DB.queryDataSet("wf.engine.getUserInformation", DBRoute.main, sql.toString(),
                new Object[] {lang})) {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                Long userId = row.getLong("FID");
                String name = row.getString(FTRUENAME);
                if (WfUtils.isEmpty(name)) {
                    name = row.getString("NAME");
                }
                String number = row.getString("FNUMBER");

                // Combines id, name and user number into the name that is finally displayed.
                name = WfUtils.getUserNameForFinal(userId, name, number);

                // Keyed by user id; a user returned by more than one row keeps the last one read.
                userMap.put(row.getLong("FID"),
                        new ApproverInfo(userId, row.getString("FAVATAR"), name, row.getString("FOPENID")));
            }
        }
    }

    /**
     * 初始化节点处理器及参数
     *
     * @return true:需要初始化数据
     */
    private boolean initNodeProcessor(){
        // Node types not listed here fall to CommonNodeProcessor. Only CallActivity turns off data
        // loading, which leaves the records and both maps empty.
        boolean needInitData = true;
        HistoricActivityInstanceEntity entity = actInstEntities.get(0);
        // Receives the map instances while they are still empty; initData fills them later.
        SharedParameters parameters = new SharedParameters(procInstId, activityId, userMap, latestTransferLogMap);
        switch (entity.getActivityType()){
            case "YunzhijiaTask":
                nodeProcessor = new YunzhijiaNodeProcessor(parameters);
                break;
            case "SSCApprove":
                nodeProcessor = new SSCApproveNodeProcessor(parameters);
                break;
            case "CallActivity":
                needInitData = false;
                nodeProcessor = new CallActivityNodeProcessor(parameters);
                break;
            case "RPATask":
                nodeProcessor = new RPANodeProcessor(parameters);
                break;
            default:
                nodeProcessor = new CommonNodeProcessor(parameters);
                break;
        }

        return needInitData;
    }

    private void initLatestTransferLog(CommandContext commandContext, Map<Long, Long> idMap, Map<String, TaskHandleLogEntity> latestTransferLogMap){
        // idMap is empty when no loaded row carried a task id.
        if (idMap == null || idMap.isEmpty()) {
            log.info("TaskIds is empty!");
            return;
        }

        // The command context is taken from Context, and the returned logs are merged into the map
        // passed in, which is the field shared with the processor.
        Map<String, TaskHandleLogEntity> ret = Context.getCommandContext().getTaskHandleLogEntityManager()
                .getTasksLatestTransferLogs(idMap);
        latestTransferLogMap.putAll(ret);
    }

    /**
     * 获取审批操作
     * @param state 审批状态
     * @return 审批状态对应的显示文本，无匹配时为 null
     */
    public static String getTaskHandleState(String state) {
        // Returns a localized label, or null for null or unmatched input. For example, "APPROVE"
        // matches APPROVE ignoring case, but "FREEZE" returns null because FREEZE needs an exact
        // match.
        String handleState = null;
        if (APPROVE.equalsIgnoreCase(state)) {
            handleState = ResManager.loadKDString("已同意", "ApprovalRecordsProcessHelper_1", "bos-wf-engine",
                    new Object[0]);
        } else if (REJECT.equalsIgnoreCase(state)) {
            handleState = ResManager.loadKDString("已驳回", "ApprovalRecordsProcessHelper_2", "bos-wf-engine",
                    new Object[0]);
        } else if (TERMINATE.equalsIgnoreCase(state)) {
            handleState = ResManager.loadKDString("已终止", "ApprovalRecordsProcessHelper_3", "bos-wf-engine",
                    new Object[0]);
        } else if (HANDLED.equalsIgnoreCase(state)) {
            handleState = ResManager.loadKDString("已处理", "ApprovalRecordsProcessHelper_4", "bos-wf-engine",
                    new Object[0]);
        }
        else if (DISMISSED.equalsIgnoreCase(state)) {
            handleState = ResManager.loadKDString("被驳回", "ApprovalRecordsProcessHelper_5", "bos-wf-engine",
                    new Object[0]);
        }
        else if (FREEZE.equals(state)) {
            handleState = ResManager.loadKDString("已冻结", "ApprovalRecordsProcessHelper_6", "bos-wf-engine",
                    new Object[0]);
        }
        else if (MANUALSUSPENDED.equals(state)) {
            handleState = ResManager.loadKDString("已挂起", "ApprovalRecordsProcessHelper_7", "bos-wf-engine",
                    new Object[0]);
        }
        else if (CONVERTED.equals(state)) {
            handleState = ResManager.loadKDString("已转换", "ApprovalRecordsProcessHelper_8", "bos-wf-engine",
                    new Object[0]);
        }
        return handleState;
    }
}
