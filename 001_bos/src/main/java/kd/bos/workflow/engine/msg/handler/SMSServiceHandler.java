/*
 * Sends workflow to-dos and messages as short messages through MessageHandler.sendShortMessage,
 * but only when the "sms" channel is enabled and the SMS license group check passes. Both send
 * paths first update the content from the handler's config and split the item into several with
 * YunzhijiaToDoUtil. For each split item they remove pCaption and mCaption parameters from
 * embedded URLs, enforce the length limit, look up phone numbers, build a ShortMessageInfo and
 * send it. A false adapter result or any exception inside the loop is rethrown as
 * WFMessageServiceException, which stops the remaining items; items already sent stay sent.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.service.handler.MessageHandler;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 短信处理Handler
 *
 */
public class SMSServiceHandler extends AbstractMessageServiceHandler {
    private static Log logger = LogFactory.getLog(SMSServiceHandler.class);
    /**
     * License group passed to LicenseServiceHelper.checkPerformGroup by checkSmsLicense.
     */
    private static final String LICENSE_GROUP_SMS = "CP_SMS";
    /**
     * Channel key checked with WfConfigurationUtil.isEnabled at the start of every to-do and
     * message method.
     */
    public static final String TYPE = "sms";
    //短信最大长度
    private static final int CONTENTMAXLENGTH = 450;

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        // A disabled channel returns silently, with no license check and no error.
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        // Runs outside the try block, so a missing license surfaces with smsSendMsgError rather
        // than being rewrapped as smsSendTodoError.
        checkSmsLicense();
        try {
            info.setUrl(info.getUrl() + "&ado=view");
            // 更新待办内容
            MessageServiceUtil.updateToDoMsgContent(this.config, info);

            // 按单个办理人重新拆分待办信息，逐个发送短信
            List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
            // Each split to-do is sent as its own SMS.
            for (ToDoInfo toDoInfo : toDoInfos) {

                // The suffix is appended again here, to each split item, after it was added to the
                // original info before updateToDoMsgContent.
                toDoInfo.setUrl(toDoInfo.getUrl() + "&ado=view");

                // Throws when the cleaned text is too long; the catch below rewraps that as
                // smsSendTodoError.
                String infoContent = getMessageUrlForFixed(toDoInfo.getContent());
                toDoInfo.setContent(infoContent);
                // 获取人员手机号
                Map<String, Object> map = MessageUtils.getPhonesByParamsForSms(toDoInfo, null);
                Object phonesObj = null;
                Object useridAndPhone = null;
                // On an empty map both values stay null. Unlike sendMessage, this path does not
                // reject an empty receiver list before sending.
                if (WfUtils.isNotEmptyForMap(map)) {
                    phonesObj = map.get("phones");
                    useridAndPhone = map.get("useridAndPhone");
                }
                List<String> phones = phonesObj != null ? (List<String>) phonesObj : null;
                // useridAndPhone映射通过向MessageHandler注册消息适配器时，消息适配器获取用户手机号
                Map<String, Object> useridAndPhoneMap = useridAndPhone != null ? (Map<String, Object>) useridAndPhone : null;

                ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
                shortMessageInfo.setUseridAndPhone(useridAndPhoneMap);
                shortMessageInfo.setMessage(toDoInfo.getContent());
                shortMessageInfo.setPhone(phones);

                // The to-do's "lang" parameter is passed to MessageUtils.getSingture to obtain the
                // signature.
                shortMessageInfo.setSignature(MessageUtils.getSingture((String) toDoInfo.getParams().get("lang")));
                shortMessageInfo.setBizDataId(ctx.getBusinessKey());
                shortMessageInfo.setType("todo");
                shortMessageInfo.setEntityNumber(ctx.getEntityNumber());
                shortMessageInfo.setMessageId(toDoInfo.getTaskId());
                logger.info(String.format("短信服务：发送待办消息 ctx:%s,message:%s,phones:%s ", (ctx == null ? "" : ctx), toDoInfo, phones));
                //调用消息适配器发送短信
                Map<String, Object> res = MessageHandler.sendShortMessage(shortMessageInfo);
                // A false result becomes an exception carrying the adapter's description. The
                // outer catch then wraps it again.
                if (!(Boolean) res.get("result")) {
                    throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), "take MessageHandler has exception " + res.get("description"));
                }
                logger.info(String.format("[%s]发送短信待办消息成功", RequestContext.get().getTraceId()));
            }
        } catch (Exception e) {
            // Only the exception message is logged here; sendMessage logs the full stack trace.
            logger.info(e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.smsSendTodoError(), e.getMessage());
        }
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        // When enabled, dealing with a to-do only logs the task id; no SMS is sent.
        logger.info(String.format("nothing to do for[%s] when dealing sms todo", info.getTaskId()));
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        logger.info(String.format("nothing to do for[%s] when deleting sms todo", info.getTaskId()));
    }

    public void sendMessage(MessageContext ctx, MessageInfo message) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        // May be skipped through the "iscl" parameter. Like in createToDo, this check sits outside
        // the try.
        checkShortMessageLicense(message);
        try {
            MessageServiceUtil.updateToDoMsgContent(this.config, message);
            MessageUtils.wrapMessageContent(message, TYPE);
            List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildMessage(message);
            // The blank-content check runs on the whole split list before any SMS is sent. Because
            // it is inside the try, the catch rewraps it with smsSendMsgError.
            if(MessageUtils.isBlankMessage(messages)){
                logger.info("SMSServiceHandler-- messagecontent is blank");
                throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
            }
            for (MessageInfo messageInfo : messages) {
                String msgContent = getMessageUrlForFixed(messageInfo.getContent());
                messageInfo.setContent(msgContent);
                // 获取人员手机号
                Map<String, Object> map = MessageUtils.getPhonesByParamsForSms(null, messageInfo);
                Object phonesObj = null;
                Object useridAndPhone = null;
                if (WfUtils.isNotEmptyForMap(map)) {
                    phonesObj = map.get("phones");
                    useridAndPhone = map.get("useridAndPhone");
                }
                List<String> phones = phonesObj != null ? (List<String>) phonesObj : null;
                // useridAndPhone映射通过向MessageHandler注册消息适配器时，消息适配器获取用户手机号
                Map<String, Object> useridAndPhoneMap = useridAndPhone != null ? (Map<String, Object>) useridAndPhone : null;
                // A null or empty phone list aborts the loop here, unlike in createToDo.
                if (phones == null || phones.size() == 0) {
                    throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), "sms receiver is empty");
                }
                // The builder fills content, phones, ids, tag and type; the userid map and
                // signature are added afterwards.
                ShortMessageInfo shortMessageInfo = buildShortMessageInfo(messageInfo, phones);
                shortMessageInfo.setUseridAndPhone(useridAndPhoneMap);
                shortMessageInfo.setSignature(MessageUtils.getSingture((String) messageInfo.getParams().get("lang")));
                logger.info(String.format("短信服务：发送消息:ctx:%s", (ctx == null ? "" : ctx.toString())));
                //调用适配器接口发送短信消息
                Map<String, Object> res = MessageHandler.sendShortMessage(shortMessageInfo, message.getParams());
                if (!(Boolean) res.get("result")) {
                    throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), "take MessageHandler has exception " + res.get("description"));
                }
                logger.info(String.format("[%s]发送短信消息成功", RequestContext.get().getTraceId()));
            }
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
            throw new WFMessageServiceException(e, WFErrorCode.smsSendMsgError(), e.getMessage());
        }
    }

    /**
     * String.valueOf turns a null business id into the text "null".
     */
    private ShortMessageInfo buildShortMessageInfo(MessageInfo message, List<String> phones) {
        ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
        shortMessageInfo.setMessage(message.getContent());
        shortMessageInfo.setPhone(phones);
        shortMessageInfo.setBizDataId(String.valueOf(message.getBizDataId()));
        shortMessageInfo.setEntityNumber(message.getEntityNumber());
        shortMessageInfo.setTag(message.getTag());
        shortMessageInfo.setMessageId(message.getId());
        shortMessageInfo.setType("msg");
        return shortMessageInfo;
    }


    private void checkShortMessageLicense(MessageInfo messageInfo) {
        Map<String, Object> param = messageInfo.getParams();

        // Only an explicit false under "iscl" skips the check. Null or empty params, an absent
        // key, or true all fall through to checkSmsLicense.
        if (param != null && !param.isEmpty()) {
            Object isCheckLicense = param.get("iscl");
            if (isCheckLicense != null && !(boolean) isCheckLicense) {
                return;
            }
        }
        checkSmsLicense();


    }

    private void checkSmsLicense() {
        Boolean isUserInGroup = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP_SMS).getHasLicense();
        if (!isUserInGroup) {
            // The failure text is loaded through ResManager, so it is localized.
            throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), ResManager.loadKDString("发送短信失败！客户没有购买短信服务的产品许可，请联系管理员。", "SMSServiceHandler_2", "bos-mservice-message", new Object[0]));
        }
    }

    /**
     * 去掉短信内容中url的pCaption、mCaption参数，并校验内容长度
     *
     * @param content 短信内容
     * @return 处理后的短信内容
     */
    private String getMessageUrlForFixed(String content) {
        String[] contentParams = content.split("http");

        StringBuilder msgNewContent = new StringBuilder(contentParams[0]);

        //有url内容
        if (contentParams.length > 1) {
            // When "http" starts no URL (e.g. "httpd"), findUrlByStr returns "". Then indexOf
            // gives 0 and wrapUrl("") gives "", so that piece is appended unchanged.
            for (int i = 1; i < contentParams.length; i++) {
                String data = "http" + contentParams[i];
                String u = findUrlByStr(data);
                String uNew = wrapUrl(u);
                int startIndex = data.indexOf(u);
                String s1 = data.substring(0, startIndex);
                String s2 = data.substring(startIndex + u.length(), data.length());
                String pNew = s1 + uNew + s2;
                msgNewContent.append(pNew);
            }
        }
        String contentNew = msgNewContent.toString();
        // The effective limit is 435 characters (450 minus 15): 436 characters throws, even though
        // the message names 450.
        if (contentNew.length() > CONTENTMAXLENGTH - 15) {
            throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), "the size of sms content beyond " + CONTENTMAXLENGTH);
        }
        return contentNew;

    }

    /**
     * Splits on "&" and drops every segment whose text contains pCaption or mCaption anywhere,
     * including the first segment holding scheme, host and path.
     */
    private static String wrapUrl(String url) {
        StringBuilder sb = new StringBuilder();
        String[] params = url.split("&");
        for (int i = 0; i < params.length; i++) {
            String p = params[i];
            if (!p.contains("pCaption") && !p.contains("mCaption")) {
                if (i != params.length - 1) {
                    sb.append(p).append('&');
                } else {
                    sb.append(p);
                }
            }
        }
        String urlNew = sb.toString();
        // A trailing "&" remains when the last segment was dropped, for example "a&pCaption=x"
        // becomes "a&" before this trim.
        urlNew = urlNew.endsWith("&") ? urlNew.substring(0, urlNew.length() - 1) : urlNew;
        return urlNew;
    }


    private static String findUrlByStr(String data) {
        Pattern pattern = Pattern.compile("https?://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]");
        Matcher matcher = pattern.matcher(data);
        if (matcher.find()) {
            return matcher.group();
        }
        // An empty string signals that nothing matched; getMessageUrlForFixed then leaves the
        // piece as it is.
        return "";
    }
}
