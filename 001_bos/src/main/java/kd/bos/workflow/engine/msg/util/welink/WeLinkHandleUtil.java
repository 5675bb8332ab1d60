/*
 * Pushes workflow to-dos and message cards to the WeLink open platform over HTTP. sendTodo and
 * sendMessage both load channel settings and get an access token keyed by the wlappid and
 * wlappsecret values. They then hand the work to transmitOneHttp, which picks the endpoint and
 * request body from a type string and returns the parsed JSON reply. A blank token, a reply code
 * other than 0, or an exception inside their try blocks becomes a failure map from
 * MessageUtils.wrapResult, so callers read the outcome from the returned map.
 */
package kd.bos.workflow.engine.msg.util.welink;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.AccessTokenUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.model.welink.WeLinkMessageInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoType;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.exception.WFException;

public class WeLinkHandleUtil {

	private static Log logger = LogFactory.getLog(WeLinkHandleUtil.class);
	
	/**
	 * Channel key shared by the message-service cache lookup and the access-token cache, so both
	 * resolve the same WeLink configuration.
	 */
	public static final String WELINK = "welink";
	
    private static final String SUCCESS = "success";
    
    private static final String MSGTITLE = "msgTitle";
    
    /**
     * Prefix put before each request body that transmitOneHttp writes to the log.
     */
    private static final String LOGDESCRIPTION = "welink-body-";

    private static final String DEFAULT_API_URL = "https://open.welink.huaweicloud.com";

    /** The open platform's address comes from the setting workflow.welink.apiurl when it is set. */
    public static String getApiUrl() {
        Object url = WfConfigurationUtil.getConfigCenterVal("workflow.welink.apiurl");
        // A blank or missing setting falls back to the public host; trimming keeps stray spaces
        // out of the endpoint paths appended later.
        return StringUtils.isNotBlank(url) ? String.valueOf(url).trim() : DEFAULT_API_URL;
    }

    
    /**
     * Creates or removes a WeLink to-do for one task. configData is a JSON string with wlappid,
     * wlappsecret and optionally wlappname. It is replaced by the channel's mobile app config for
     * CREATE, or whenever it is empty, so only non-create calls with a non-empty value use the
     * caller's config.
     */
    public static Map<String, Object> sendTodo(WeLinkTodoInfo todoInfo, String configData) {
        logger.info("send welinktodo info is:" + todoInfo);
        
    	if(WeLinkTodoType.CREATE.getNumber().equalsIgnoreCase(todoInfo.getTodoType()) || StringUtils.isEmpty(configData)){
    		 MsgChannelInfo welinkCacheInfo = MsgServiceCache.getMsgChannel(WELINK);
    	        // Without a configured channel nothing is sent; the result carries a localized
    	        // hint to check the message platform settings.
    	        if (welinkCacheInfo == null) {
    	        	return MessageUtils.wrapResult(ResManager.loadKDString("未配置welink参数，请在系统管理-消息平台检查", "WeLinkHandler_0", "bos-wf-engine", new Object[0]), null);
    	        }
    	        configData = welinkCacheInfo.getMobileappconfig();
    	}
		JSONObject cfgInfo = JSONObject.parseObject(configData);
        
        Map<String, Object> rs = new HashMap<String, Object>();
        try {
             // The token is looked up per app id and secret; a blank token stops the call before
             // any HTTP request is made.
             String accessToken = AccessTokenUtils.getAccessToken(WELINK, cfgInfo.getString("wlappid"), cfgInfo.getString("wlappsecret"), null);
             if (StringUtils.isBlank(accessToken)) {
                 return MessageUtils.wrapResult("accessToken is null, send todo is terminated", null);
             }
             
             if(!StringUtils.isBlank(cfgInfo.getString("wlappname"))) {
            	 todoInfo.setAppName(cfgInfo.getString("wlappname")); 
             }
            
             JSONObject resJson = transmitOneHttp(accessToken, todoInfo, null, null, todoInfo.getTodoType());

             // WeLink reports success as code 0; any other code is returned as a failure with the
             // platform's message text.
             if (resJson.getIntValue("code")!=0) {//请求失败
	             return MessageUtils.wrapResult(String.format(ResManager.loadKDString("推送welink待办失败：%s","WeLinkHandler_1", "bos-wf-engine", new Object[0]), resJson.getString("message")), null);
	         }
           logger.info("sendMessage--推送welnk待办success");
           rs = MessageUtils.wrapResult(SUCCESS, configData==null?configData:null);
       } catch (Exception e) {
           // Exceptions, including the WFException raised by transmitOneHttp, become a failure
           // result holding only the exception message.
           rs = MessageUtils.wrapResult(e.getMessage(), null);
       }
       return rs;
    }

    /**
     * 发送消息welink消息卡片
     */
    public static Map<String, Object> sendMessage(WeLinkMessageInfo messageInfo) {
    	 logger.info("send welnk msg and messageinfo is"+messageInfo);
    	 MsgChannelInfo welinkCacheInfo = MsgServiceCache.getMsgChannel(WELINK);
         if (welinkCacheInfo == null) {
             return MessageUtils.wrapResult(ResManager.loadKDString("未配置企业微信服务，请在系统管理-消息平台检查", "WeLinkHandler_0", "bos-wf-engine", new Object[0]), null);
         }
         
         // Unlike sendTodo, configuration always comes from the channel cache. The parsed config
         // is passed on so transmitOneHttp can read the public account id wlpubaccid.
         String configInfo = welinkCacheInfo.getMobileappconfig();
         JSONObject cfgInfo = JSONObject.parseObject(configInfo);

         Map<String, Object> rs = new HashMap<String, Object>();
         try {
              String accessToken = AccessTokenUtils.getAccessToken(WELINK, cfgInfo.getString("wlappid"), cfgInfo.getString("wlappsecret"), null);
              if (StringUtils.isBlank(accessToken)) {
                  return MessageUtils.wrapResult("accessToken is null, send msg is terminated", null);
              }
              
              // The fixed type sendmsg routes to the v2 message endpoint.
              JSONObject resJson = transmitOneHttp(accessToken, null, messageInfo, cfgInfo, "sendmsg");

              if (resJson.getIntValue("code")!=0) {//请求失败
         	     return MessageUtils.wrapResult(String.format(ResManager.loadKDString("推送weLink消息失败：%s","WeLinkHandler_2", "bos-wf-engine", new Object[0]), resJson.getString("message")), null);
              }
             logger.info("sendMessage--推送welnk消息success");
            rs = MessageUtils.wrapResult(SUCCESS, null);
        } catch (Exception e) {
            // Here the failure result holds the full stack trace, not just the message.
            rs = MessageUtils.wrapResult(WfUtils.getExceptionStacktrace(e), null);
        }
        return rs;
    }
    
    /**
     * Rewrites a link for the WeLink mobile client. It splits on '&', drops every segment
     * containing appId, pCaption or mCaption, and appends apptype=wl&device=mob. For example,
     * a?x=1&appId=9&pCaption=t becomes a?x=1&apptype=wl&device=mob. Null or empty input is
     * returned unchanged.
     */
    private static String wrapUrl(String url){
	      	logger.info("url orginal---"+url);
    	    if(!StringUtils.isEmpty(url)) {
	      	StringBuilder sb = new StringBuilder();
    	    String[] urlParts = url.split("&");  
    	    for(String p :urlParts){
    	    	if(!p.contains("appId")&&!p.contains("pCaption")&&!p.contains("mCaption")){
    	    	sb.append(p).append('&');
    	    	}
    	    }
    	    sb.append("apptype=wl&device=mob");
    	    logger.info(sb.toString());
    	    return sb.toString();
    	    }else {
    	    	return url;
    	    }
    }
    
    protected static JSONObject transmitOneHttp(String accessToken, WeLinkTodoInfo todoInfo, WeLinkMessageInfo messageInfo, JSONObject cfgCacheInfo, String type) {
        String result = null;
        String url = null;
        Map<String, String> headerMap = new HashMap<String, String>();
        // 封装请求头
        headerMap.put("x-wlk-Authorization", accessToken);
        headerMap.put("Content-Type", "application/json");
        
        try {
        	if(WeLinkTodoType.CREATE.getNumber().equalsIgnoreCase(type)){

        		url = getApiUrl() + "/api/todo/v1/addtask";
        		JSONObject bodyJson = new JSONObject();
        		bodyJson.put("taskId", todoInfo.getTaskId());
        		bodyJson.put("taskTitle", todoInfo.getTitle());
        		bodyJson.put("taskDesc", todoInfo.getTaskDesc());
        		bodyJson.put("detailsUrl", wrapUrl(todoInfo.getTaskUrl()));
        		bodyJson.put("userId", todoInfo.getUserId());
        		bodyJson.put("appName", todoInfo.getAppName());
        		bodyJson.put("applicantUserId", todoInfo.getApplicantUserId());
        		bodyJson.put("applicantUserNameEn", todoInfo.getApplicantUserNameEn());
        		bodyJson.put("applicantUserNameCn", todoInfo.getApplicantUserNameCn());
        		logger.info(LOGDESCRIPTION+bodyJson.toJSONString());
        		result = HttpClientUtils.postjson(url, headerMap, bodyJson.toJSONString());
        	}else if(WeLinkTodoType.DELETE.getNumber().equalsIgnoreCase(type) || WeLinkTodoType.DEAL.getNumber().equalsIgnoreCase(type)){
        		
        		url = getApiUrl() + "/api/todo/v1/deltask";
        		Map<String, Object> body = new HashMap<>();
        		body.put("taskId", todoInfo.getTaskId());
        		logger.info(LOGDESCRIPTION+body);
        		 // Deletion sends only the task id, passed as the parameter map of a GET request
        		 // rather than as a JSON body.
        		 result = HttpClientUtils.get(url, headerMap, body);
        	}else if("sendmsg".equalsIgnoreCase(type)){
        		url = getApiUrl() + "/api/messages/v2/send";
        		JSONObject bodyJson = new JSONObject();
        		bodyJson.put("msgRange", messageInfo.getMsgRange());
        		bodyJson.put("publicAccID", cfgCacheInfo.getString("wlpubaccid"));
        		bodyJson.put("toUserList", messageInfo.getToUserIds());
        		bodyJson.put("msgOwner", messageInfo.getOwnerName());
        		// Title and content are sent once when they would repeat. A blank title sends the
        		// content as msgTitle; a title equal to the content, ignoring case, sends just the
        		// title; otherwise both fields are sent.
        		if(StringUtils.isBlank(messageInfo.getTitle())){
        			bodyJson.put(MSGTITLE, messageInfo.getContent());
        		}else if(messageInfo.getTitle().equalsIgnoreCase(messageInfo.getContent())){
        			bodyJson.put(MSGTITLE, messageInfo.getTitle());
        		}else {
        			bodyJson.put(MSGTITLE, messageInfo.getTitle());
        			bodyJson.put("msgContent", messageInfo.getContent());
        		}
        		// Link fields are added only when a URL exists, and the URL is first rewritten by
        		// wrapUrl.
        		if(!StringUtils.isEmpty(messageInfo.getUrl())) {
        		bodyJson.put("urlType", messageInfo.getUrlType());
        		bodyJson.put("urlPath", wrapUrl(messageInfo.getUrl()));
        		}
        		logger.info(LOGDESCRIPTION+bodyJson.toJSONString());
        		 result = HttpClientUtils.postjson(url, headerMap, bodyJson.toJSONString());
        	}         
        } catch (Exception e) {
            logger.info("transmitOneHttp fail : " + e.getMessage());
            throw new WFException(e.getMessage(),e);
        }
        return  JSONObject.parseObject(result);
    }
}
