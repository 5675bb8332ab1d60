/*
 * Forwards workflow messages as pop-up system notices through SystemNoticeCommonUtil; to-do
 * callbacks are no-ops. sendMessage requires either the to-all flag or at least one user id. It
 * then sends only when the params carry a non-blank "systemNotice" entry. sendSystemNoticeMessage
 * reads that entry as a map of display settings, normalizes numeric types, applies defaults, and
 * merges them with the message's content, title, recipients and ids into one map. Every failure,
 * including casts and number parsing, is rethrown as WFMessageServiceException with the
 * yzjsendMsgError code.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

public class SysNoticeServiceHandler extends AbstractMessageServiceHandler {
    private static Log logger = LogFactory.getLog(SysNoticeServiceHandler.class);
    private static final String TYPE = "sysnotice";
    /**
     * Keys read from the nested systemNotice map. SHOWTYPE through CLICKCLASSNAME are reused as
     * keys in the outgoing map, while NOTICETYPE only selects msgType.
     */
    private static final String SYSTEMNOTICE="systemNotice";
    private static final String SHOWTYPE="showType";
    private static final String TIMEOUT="timeOut";
    private static final String URL="url";
    private static final String DURATION="duration";
    private static final String CLICKCLASSNAME="clickClassName";
    private static final String NOTICETYPE="noticeType";

    /**
     * No channel-enabled check is made; the three to-do callbacks return without doing anything.
     */
    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        return;
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        return;
    }
    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        return;
    }

    public void sendMessage(MessageContext ctx, MessageInfo message){
        logger.info(String.format("SysNotice-sendMsg, content:%s", message.getContent()));
        try {
            List<Long> userIds = message.getUserIds();
            boolean toAll = message.isToAll();
            // With toAll true the message passes even when it has no user ids.
            if(!toAll && (null == userIds || userIds.isEmpty())){
                throw new WFMessageServiceException(null, WFErrorCode.yzjsendMsgError(),"sysnotice toAll=false or userIds=null");
            }
            Map<String, Object> params = message.getParams();
            // Without a non-blank systemNotice entry the method ends without sending and without
            // error.
            if(!params.isEmpty() && StringUtils.isNotBlank(params.get(SYSTEMNOTICE))){
                sendSystemNoticeMessage(message);
            }
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            throw new WFMessageServiceException(e, WFErrorCode.yzjsendMsgError(), e.getMessage());
        }
    }

    private void sendSystemNoticeMessage(MessageInfo message) {
        Map<String, Object> params = message.getParams();
        // A value that is not a map throws ClassCastException, which sendMessage wraps.
        Map<String, Object> systemNoticeParam = (Map<String, Object>) params.get(SYSTEMNOTICE);
        // Only String and Integer values override the default of 1. A Long keeps 1, and a
        // non-numeric string throws NumberFormatException.
        int showType = 1;//默认值
        Object st = systemNoticeParam.get(SHOWTYPE);
        if(st instanceof String){
            showType = Integer.parseInt((String) st);
        }else if(st instanceof Integer){
            showType = (Integer) st;
        }
        // Show type 3 (a list prompt, per the log text) sends nothing.
        if(3 == showType){
            logger.info("SystemNoticeCommonUtil--showType=列表提示");
            return;
        }
        // String, Integer and Long override the default; for example Integer 5000 becomes 5000L.
        long timeOut = SystemNoticeCommonUtil.TIMEOUT;
        Object to = systemNoticeParam.get(TIMEOUT);
        if(to instanceof String){
            timeOut = Long.parseLong((String)to);
        }else if(to instanceof Integer){
            timeOut = (Integer) to + 0L;
        }else if (to instanceof Long){
            timeOut = (Long) to;
        }
        // url and duration keep whatever object type the input held, while clickClassName and
        // noticeType are cast to String.
        Object url = "";
        Object duration = 0;
        String clickClassName = "";
        String noticeType = "";
        if(StringUtils.isNotBlank(systemNoticeParam.get(URL))){
            url = systemNoticeParam.get(URL);
        }
        if(StringUtils.isNotBlank(systemNoticeParam.get(DURATION))){
            duration = systemNoticeParam.get(DURATION);
        }
        if(StringUtils.isNotBlank(systemNoticeParam.get(CLICKCLASSNAME))){
            clickClassName = (String) systemNoticeParam.get(CLICKCLASSNAME);
        }
        if(StringUtils.isNotBlank(systemNoticeParam.get(NOTICETYPE))){
            noticeType = (String) systemNoticeParam.get(NOTICETYPE);
        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(SHOWTYPE, showType);
        param.put(TIMEOUT, timeOut);
        param.put(URL, url);
        param.put(DURATION, duration);
        param.put(CLICKCLASSNAME, clickClassName);
        param.put("content", message.getContent());
        param.put("title", message.getTitle());
        param.put("accountId", RequestContext.get().getAccountId());
        // The whole user id list goes under "userId", alongside the toAll flag.
        param.put("userId", message.getUserIds());
        param.put("toAll", message.isToAll());
        param.put("msgId", message.getId());
        // A non-empty noticeType replaces the message's own type as msgType.
        param.put("msgType", WfUtils.isNotEmpty(noticeType) ? noticeType : message.getType());
        SystemNoticeCommonUtil.sendSystemNoticeMessage(param);
        logger.info("SysNotice-sendMsgOK");
    }
}
