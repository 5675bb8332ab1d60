/*
 * Refills the historic approval-comment table by walking comment records backward in time, ten
 * days at a time, and copying task fields into each comment. execute runs up to `times` passes of
 * repairHicommentTable, which reads at most limitSize comments in the window ending at the
 * `lastdate` value in require, or at the current time when there is none. It then loads the
 * matching historic tasks and participants, updates the comments and writes them back. Progress is
 * kept in require as formatted strings, so a later call resumes where this one stopped. When an
 * empty window reaches back to `firstdate`, the global config flag is written and FINISHED is
 * returned.
 */
package kd.bos.workflow.support.service.exectors;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;

/**
 * 重新填充历史审批意见表
 * @see HistoryRepairTaskExecutor
 */
public class RepaireHiCommentExecutor implements HistoryRepairTaskExecutor {

    /**
     * Keys into the require map: lastdate is the end of the next window to read, and firstdate is
     * the lower bound that ends the walk.
     */
    private static final String  LASTDATE = "lastdate";
    private static final String  FIRSTDATE = "firstdate";
    /**
     * Used when no comment with a time is found or the lookup fails.
     */
    private static final String FIRSTDATE_VALUE = "2017-01-01 00:00:00";
    /**
     * Task ids are looked up in groups of this size.
     */
    private static final int SELECTCOUNT_IN = 300;
    /**
     * 每次查询的时间窗口：从上次执行时间向前10天
     */
    private static final int LIMITDAYS = -10;

    private Log logger = LogFactory.getLog(RepaireHiCommentExecutor.class);
    /**
     * Dates are both written to and parsed from require with this pattern, so they keep second
     * precision only; 10:00:00.750 is stored as "10:00:00".
     */
    private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        /**
         * Runs up to param.getTimes() windows of at most param.getLimitSize() comments each and
         * returns the updated require map either way, so the caller can pass it back on the next
         * call.
         */
        @Override
        public HistoryRepairTaskResult execute(HistoryRepairTaskParam param) {
            int times = param.getTimes();
            int limitSize = param.getLimitSize();
            Map<String,Object> require = param.getRequire();
            // A null require is replaced so progress has somewhere to be stored; the new map
            // reaches the caller through setRequire.
            if(require == null){
                require = new HashMap<>(2);
            }
            // firstdate is computed only on the first call and then carried along in require.
            if(require.get(RepaireHiCommentExecutor.FIRSTDATE) == null) {
                require.put(RepaireHiCommentExecutor.FIRSTDATE,getFirstDate());
            }

            HistoryRepairTaskResult result = new HistoryRepairTaskResult();
            boolean isFinish = false;

            // Each pass moves the window further back; the loop stops early only when a pass
            // reports that nothing older remains.
            for(int i = 0; i < times; i++){ //循环次数
               if(repairHicommentTable(limitSize,require)){
                   isFinish = true;
                   break;
               }
            }
            // The completion flag is written only when the walk has ended; a RUNNING result means
            // another call is needed.
            if(isFinish){
                updateSingleTableQuery();
                result.setState(RepairTaskState.FINISHED);
                result.setRequire(require);
            } else {
                result.setRequire(require);
                result.setState(RepairTaskState.RUNNING);
            }

            return result;

    }
    /**
     * Returns the time of the first comment with a non-null time, ordered by id, formatted as a
     * string; failures are logged and the fixed fallback is used instead.
     */
    private String getFirstDate(){
        QFilter[] timeFilter = new QFilter[] {new QFilter("time","is not null",null)};
        Date date = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_indataenddate", "wf_hicomment", "time", timeFilter, "id", 1);) {
            for (Row row : dataSet) {
                date = row.getDate("time");
                break;
            }
        } catch (Exception e) {
            logger.info(String.format("HistoryRepairTaskResult--queryData isError %s", WfUtils.getExceptionStacktrace(e)));
        }
        if(date != null){
            return format.format(date);
        }else {
            return FIRSTDATE_VALUE;
        }
    }


    /**
     * Processes one window and returns true only when the walk has reached firstdate; it moves
     * require's lastdate back as a side effect.
     */
    private Boolean repairHicommentTable(int limitSize, Map<String, Object> require) {
        // The window ends now unless require holds a lastdate; a value that cannot be parsed is
        // logged and now is used.
        Date endTime = new Date();
        if(require != null && StringUtils.isNotBlank(require.get("lastdate"))){
            try {
                endTime = format.parse((String) require.get("lastdate"));
            } catch (Exception e) {
                logger.info("日期格式化報錯(不要手輸好吧，讓系統自己寫值):" + e.getMessage());
            }
        }

        // The start is ten days before the end, so an end at 12:00 gives a start at 12:00 ten days
        // earlier.
        Calendar cal = Calendar.getInstance();
        cal.setTime(endTime);
        cal.add(Calendar.DAY_OF_MONTH, LIMITDAYS);
        Date startTime = cal.getTime();//开始日期

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        // Comments come newest first, so the last element of the list is the oldest and sets the
        // next lastdate.
        List<CommentEntity> hiComments = wfService.getTaskService().getTaskCommentsBetweenTime(startTime, endTime, "time desc", limitSize, true);

        if (!hiComments.isEmpty()) {
            //需查询的历史任务
            int tag = 0;
            List<HistoricTaskInstanceEntity> hiTasks = new ArrayList<HistoricTaskInstanceEntity>();
            List<HistoricIdentityLinkEntity> hiParticipants = new ArrayList<HistoricIdentityLinkEntity>();
            List<Long> ids = new ArrayList<Long>();
            for (int i = 0; i < hiComments.size(); i++) {
                ids.add(hiComments.get(i).getTaskId());
                tag++;
                if (tag == SELECTCOUNT_IN) {
                    hiTasks.addAll(wfService.getTaskService().getHistoricTasks(ids));
                    hiParticipants.addAll(wfService.getTaskService().getParticipantInfoByTaskIds(ids));
                    tag = 0;
                    ids.clear();
                }
            }
            // Sends the ids left over after the last full group; when the count is an exact
            // multiple of 300 this list is empty.
            hiTasks.addAll(wfService.getTaskService().getHistoricTasks(ids));
            hiParticipants.addAll(wfService.getTaskService().getParticipantInfoByTaskIds(ids));

            // Groups comments by task id so each task or participant row reaches every comment of
            // that task.
            Map<Long, List<CommentEntity>> hiCommentMap = new HashMap<>();
            for(int i=0;i<hiComments.size();i++) {
                CommentEntity hiComment = hiComments.get(i);
                List<CommentEntity> list = hiCommentMap.get(hiComment.getTaskId());
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(hiComment);
                hiCommentMap.put(hiComment.getTaskId(),list);
                // lastdate becomes the oldest comment time seen. The next window therefore ends
                // there, and comments at exactly that time can be read again. If that time equals
                // the current window end, lastdate steps back one second so the walk keeps moving.
                if(i == hiComments.size() -1 && hiComments.get(i).getTime() != null){
                    Date oldest = hiComments.get(i).getTime();
                    if (format.format(oldest).equals(format.format(endTime))) {
                        oldest = new Date(oldest.getTime() - 1000L);
                    }
                    require.put(LASTDATE,format.format(oldest));
                }
            }

            // Copies task fields onto each of its comments; strings are cut to 255, 1000, 50 or
            // 400 characters, and the subject is copied only when the comment has none.
            hiTasks.forEach(hiTask ->{
                List<CommentEntity> list = hiCommentMap.get(hiTask.getId());
                list.forEach(hiComment -> {
                    hiComment.setBillNo(hiTask.getBillNo());
                    hiComment.setEntityName(hiTask.getEntityName());
                    hiComment.setSenderNameFormat(WfMultiLangUtils.subString(hiTask.getSenderNameFormat(),0,255));
                    hiComment.setStarterId(hiTask.getStarterId());
                    hiComment.setPresentAssignee(WfMultiLangUtils.subString(hiTask.getPresentAssignee(),0,1000));
                    hiComment.setProcessingPage(hiTask.getProcessingPage());
                    hiComment.setProcessingMobilePage(hiTask.getProcessingMobilePage());
                    hiComment.setHandleState(hiTask.getHandleState());
                    hiComment.setCategory(StringUtils.substring(hiTask.getCategory(),0,50));
                    hiComment.setSenderName(WfMultiLangUtils.subString(hiTask.getSenderName(),0,400));
                    hiComment.setCreateDate(hiTask.getCreateDate());
                    hiComment.setExecutionType(hiTask.getExecutionType());
                    hiComment.setDisplay(hiTask.isDisplay());
                    hiComment.setEndType(hiTask.getEndType());
                    hiComment.setBillType(hiTask.getBillType());
                    hiComment.setStartName(WfMultiLangUtils.subString(hiTask.getStartName(),0,255));
                    hiComment.setStartNameFormat(WfMultiLangUtils.subString(hiTask.getStartNameFormat(),0,255));
                    if (WfUtils.isEmpty(hiComment.getCurrentSubject())) {
                        hiComment.setCurrentSubject(hiTask.getSubject());
                    }

                });
            });

            // The delegate is set only on comments whose user matches the participant's user.
            hiParticipants.forEach(hiParticipant ->{
                List<CommentEntity> list = hiCommentMap.get(hiParticipant.getTaskId());
                list.forEach(hiComment ->{
                    if(hiComment.getUserId() != null && hiComment.getUserId().equals(hiParticipant.getUserId()) ){
                        hiComment.setDelegateId(hiParticipant.getDelegateId());
                    }
                });
            });
            // Writes back every comment read in this window, including any whose task was not
            // found.
            wfService.getTaskService().updateHicommentsData(hiComments,limitSize);
        } else {
            // An empty window ends the walk only when firstdate is not before the window start.
            // Otherwise lastdate jumps to the start, so the next pass looks at the ten days before
            // it. With firstdate five days before the start the walk continues; with firstdate
            // inside the window it finishes. An unparseable firstdate also finishes.
            String firstDate = (String) require.get(FIRSTDATE);
            try {
                Date firstDay = format.parse(firstDate);
                if(firstDay.before(startTime)){
                    require.put(LASTDATE,format.format(startTime));
                    return false;
                }
            } catch (ParseException e) {
                logger.info("first date is null:" + e.getMessage());
            }
            return true;
        }
        // A window with data never ends the walk; only an empty window can.
        return false;
    }


    /**
     * 迁移已处理完成,将全局配置表的标识置为true
     */
    private void updateSingleTableQuery(){
        QFilter filter = new QFilter("key", "=", "workflow.hitaskinst.repaireHiCommentComplete");
        QFilter filter2 = new QFilter("type", "=", "global");
        DynamicObject obj = QueryServiceHelper.queryOne("wf_confcenter", "id, value", new QFilter[] {filter, filter2});
        String sql;
        Long id;
        // Updates the existing flag row, or inserts one with a new global id; both statements bind
        // only the id.
        if (obj != null) {
            sql = "update t_wf_confcenter set fvalue = 'true' where fid = ?";
            id = obj.getLong("id");
        } else {
            sql = "insert into t_wf_confcenter (fid, ftype, fkey, fvalue) values (?, 'global', 'workflow.hitaskinst.repaireHiCommentComplete', 'true')";
            id = DBServiceHelper.genGlobalLongId();
        }
        DB.execute(DBRoute.workflow,sql,new Object[]{id});
    }


}
