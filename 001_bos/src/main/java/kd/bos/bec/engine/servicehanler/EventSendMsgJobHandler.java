/*
 * Sends notification messages for a business-event job. It reads the subscription configuration
 * from the dispatch context and works out the receivers for each business key. It then builds a
 * MessageInfo per key and passes it to the message center. execute drives the flow: parseMessage
 * stores the parsed message map in the shared cfgCollection map, and execute also adds the chosen
 * email title and content to it, so both steps must run before buildMessageInfo reads them. In
 * batch mode each key is sent separately and per-key failures are only recorded; otherwise one
 * message is sent for the first key. Progress text builds up in a StringBuilder that ends up in
 * the event log.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.utils.BecUtils;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class EventSendMsgJobHandler extends AbstractEventServiceJobHandler{
	private static final String EMAIL_CONTENT = "emailContent";
	private static final String EMAIL_TITLE = "emailTitle";
	/**
	 * Handler type key returned by getType.
	 */
	public static final String TYPE = "event-send-message";
	/**
	 * Keys read from the parsed subscription configuration map; the content value may itself be a
	 * JSON map of further message fields (see parseMessage), and notifytype is a comma-separated
	 * channel list.
	 */
	public static final String CFG_TITLE = "title";
	public static final String CFG_CONTENT = "content";
	public static final String CFG_RECEIVER = "receivervalue";
	public static final String CFG_NOTIFYTYPE = "notifytype";
	public static final String ERROR = "bos.wf.Event.sendMsgService.error";
	public static final String ERRORMESSAGE = "can not build messageinfo .";
	/**
	 * Key whose value is a JSON map describing how to build the bill URL: if that map has a class
	 * entry the URL comes from BecUtils.pluginCalculator, otherwise from WfUtils.buildUrlInfo.
	 */
	public static final String URLVALUE = "urlvalue";
	public static final String CLASS = "class";
	/**
	 * Column names of the wf_confcenter setting row read for the batch size limit.
	 */
	private static final String KEYWORD = "key";
	private static final String VALUE = "value";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getName() {
		return "execute event operation service";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
			CommandContext commandContext) {
		long begin=System.currentTimeMillis();
		log.info(String.format("执行EventSendMsgJobHandler：%s", begin));
		// Restored before the try block so the catch can still use the context when building and
		// sending the error message.
		EventDispatchContext edContext = restoreEventContext(configuration);
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("开始执行发送消息服务：","EventSendMsgJobHandler_0","bos-wf-engine",new Object[0]));
		// Stays null until buildEventLog succeeds; the finally block persists the log text only
		// when it is non-null, so an earlier failure reaches the logger but not the event log.
		EventLogEntity evtLog = null;
		List<String> businesskeys = new ArrayList<>();
		try {
			transferEvtLine(job, commandContext, sb);
			if(WfUtils.isNotEmpty(configuration)) {
				changeContext(configuration, edContext);
			}
			evtLog=buildEventLog(edContext,job);
			long beginSendMessage=System.currentTimeMillis();
			log.info(String.format("调用发送消息接口：%s", beginSendMessage));
			KDBizEvent event = edContext.getEvent();
			String entityNumber = "";
			// Entity events carry their business keys directly; for other events the keys are
			// parsed from the JSON source of the originating job.
			if(event instanceof EntityEvent){
				EntityEvent entityEvent = (EntityEvent) edContext.getEvent();
				entityNumber = entityEvent.getEntityNumber();
				businesskeys = entityEvent.getBusinesskeys();
			} else {
				String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
				buildBusinesskeys(json,businesskeys);
			}

			//模板配置的多单据发送
			Map<String,Object> tmp = (Map<String,Object>)SerializationUtils.fromJsonString(configuration, Map.class);
			boolean isBatch = false;
			boolean signleEmail = false;
			if(!tmp.isEmpty() ){
				Map<String,Object> subscriptionConfig = (Map<String,Object>)SerializationUtils.fromJsonString( (String)tmp.get("subscriptionConfig"), Map.class);
				if(subscriptionConfig.get("batch") != null){
					isBatch = (Boolean)subscriptionConfig.get("batch");
				}
				if(subscriptionConfig.get("signalemail") != null){
					signleEmail = (Boolean)subscriptionConfig.get("signalemail");
				}
			}
			//获取wf_confcenter表数据
    		QFilter[] selectValueFilters = new QFilter[]{new QFilter(KEYWORD, "=", "batchSendMessageMaxCount")};
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter", VALUE, selectValueFilters);
    		Integer maxcount = 150;
    		if( dynamicObject != null ) {
      			maxcount = Integer.valueOf(dynamicObject.get(VALUE).toString());
      		}
			Map<String,Object> cfgCollection = new HashMap<>();
			//存放额外配置参数的msgMap
			String subscriptionCfg = edContext.getSubscriptionConfig();
			Map<String,Object> cfg = (Map<String,Object>)SerializationUtils.fromJsonString(subscriptionCfg, Map.class);
			String receiver = (String)cfg.get(CFG_RECEIVER);
			// Maps each business key to its candidate user ids; getEnableUserId later keeps only
			// enabled users per key.
			Map<String, List<Long>> participantMap = EventParticipantCalculatorUtil.participantCalculator(receiver, event, businesskeys, entityNumber , edContext);

			// parseMessage also stores msgMap in cfgCollection under msgMap, where
			// buildMessageInfo reads it.
			Map<String,Object> msgMap = parseMessage(cfgCollection, cfg);

			Map<String, String> billUrlCollection = null;
			String emailTitle="";
			String emailContent="";
			// Email fields fall back to the plain message fields only when neither emailTitle nor
			// emailContent is set but both title and content are; e.g. plain-text content that
			// failed JSON parsing yields a map with just title and content, so the email reuses
			// them.
			if(msgMap.get(EMAIL_TITLE) == null && msgMap.get(CFG_TITLE) != null && msgMap.get(EMAIL_CONTENT) == null && msgMap.get(CFG_CONTENT) != null ){
				emailTitle=WfUtils.mapToStr(msgMap.get(CFG_TITLE));
				emailContent=WfUtils.mapToStr(msgMap.get(CFG_CONTENT));
			}else{
				emailTitle=WfUtils.mapToStr(msgMap.get(EMAIL_TITLE));
				emailContent=WfUtils.mapToStr(msgMap.get(EMAIL_CONTENT));
			}
			cfgCollection.put(EMAIL_TITLE, emailTitle);
			cfgCollection.put(EMAIL_CONTENT, emailContent);
			// When the URL config names a plugin class, URLs for all keys are computed once here
			// and looked up per key in buildMessageInfo.
			String url = (String) cfg.get(URLVALUE);
			if( !StringUtils.isBlank(url) && url != null){
				log.info(String.format("文本中包含链接:%s",emailContent ));
				Map<String,Object> configMap = (Map<String , Object>) SerializationUtils.fromJsonString(url, Map.class);
				if( configMap.get(CLASS) != null ){
					billUrlCollection = BecUtils.pluginCalculator(configMap, edContext, businesskeys );
				}
			}
			if(isBatch){
				// 默认一次批量发送最多150条消息
				if(businesskeys.size()>maxcount){
		        	businesskeys = businesskeys.subList(0, maxcount);
		        }
				sb.append(ResManager.loadKDString("进行批量消息的发送,发送数量为:","EventSendMsgJobHandler_11","bos-wf-engine",new Object[0])).append(businesskeys.size()).append("。").append(ResManager.loadKDString("发送消息的单据：","EventSendMsgJobHandler_14","bos-wf-engine",new Object[0]));
				// Each send is wrapped in batchSendMessage's own try/catch, so one key's failure
				// is recorded in sb and the loop continues.
				List<String> copyBusinesskeys = new ArrayList<>(businesskeys);
	        	for(String businesskey : copyBusinesskeys){
	        		batchSendMessage(job, edContext, sb, businesskey,participantMap,billUrlCollection,cfgCollection,signleEmail);
				}
			}else{
				// Without batch mode only the first key is used; with no keys an empty string is
				// passed as the business key.
				String businesskey = "";
				if(!businesskeys.isEmpty()){
					businesskey = businesskeys.get(0);
				}
				log.info(String.format("不批量发送消息,拿到的businesskey为：%s", businesskey ));
				MessageInfo info = buildMessageInfo(edContext,job,businesskey,participantMap,billUrlCollection,cfgCollection,signleEmail);
				MessageCenterServiceHelper.sendMessage(info);
			}

			long endSendMessage=System.currentTimeMillis();
			log.info(String.format("发送消息接口调用完成：%s", endSendMessage));
			sb.append(ResManager.loadKDString("发送信息耗时","EventSendMsgJobHandler_9","bos-wf-engine",new Object[0])).append(endSendMessage-beginSendMessage).append("ms。");
		} catch (Exception e) {
			sb.append(ResManager.loadKDString("事件【发送信息","EventSendMsgJobHandler_5","bos-wf-engine",new Object[0]));
			sb.append(job.getId());
			sb.append(ResManager.loadKDString("】执行失败，原因：","EventSendMsgJobHandler_6","bos-wf-engine",new Object[0]));
			sb.append( e.getMessage() );
			String errorMsg = formatExecptionMsg(job, edContext, e);
			try {
				sendEventErrorMsg(edContext, errorMsg, job);
			} catch (Exception se) {
				sb.append(ResManager.loadKDString("发送异常消息失败！详细信息：","EventSendMsgJobHandler_7","bos-wf-engine",new Object[0])).append(WfUtils.getExceptionStacktrace(se));
			}
			throw e;
		} finally {
			// Runs on success and failure alike, adding total elapsed time before the accumulated
			// text is logged and saved.
			long end=System.currentTimeMillis();
			log.info(String.format("EventSendMsgJobHandler执行完毕：%s", end));
			sb.append(ResManager.loadKDString("执行sendmessagejobhandler耗时","EventSendMsgJobHandler_10","bos-wf-engine",new Object[0])).append(end-begin).append("ms。");
			log.info(sb.toString());
			if(evtLog != null){
				evtLog.setContent(sb.toString());
				EvtLogUtils.saveEvtLog(evtLog);
			}
		}
	}

	/**
	 * Parses the configured content as a JSON map of message fields; if parsing throws, the raw
	 * content and the configured title become the map's only entries.
	 */
	private Map<String, Object> parseMessage(Map<String, Object> cfgCollection, Map<String, Object> cfg) {
		String content = (String) cfg.get(CFG_CONTENT);
		Map<String,Object> msgMap = new HashMap<>();
		try {
			msgMap = (Map<String,Object>) SerializationUtils.fromJsonString(content, Map.class) ;
		}catch (Exception e){
			msgMap.put(CFG_CONTENT,content);
			msgMap.put(CFG_TITLE, (String)cfg.get(CFG_TITLE));
		}
		cfgCollection.put("msgMap", msgMap);
		return msgMap;
	}

	/**
	 * Sends one key's message, appending the key to the log on success or a localized failure
	 * reason on error without rethrowing.
	 */
	private void batchSendMessage(EvtJobEntity job, EventDispatchContext edContext, StringBuilder sb, String businesskey, Map<String, List<Long>> participantMap, Map<String, String> billUrlCollection,
								  Map<String,Object> cfgCollection,boolean signleEmail) {
		try {
			MessageInfo info = buildMessageInfo(edContext,job,businesskey,participantMap,billUrlCollection,cfgCollection,signleEmail);
			MessageCenterServiceHelper.sendMessage(info);
			sb.append(businesskey).append(",");
		} catch (Exception e) {
			sb.append(ResManager.loadKDString("单据","EventSendMsgJobHandler_12","bos-wf-engine",new Object[0])).append(businesskey).append(ResManager.loadKDString("发送消息失败，原因","EventSendMsgJobHandler_13","bos-wf-engine",new Object[0])).append(e.getMessage()).append("。");
		}
	}

	/**
	 * Builds the message for one business key, or returns null when the subscription config is
	 * empty. Entity events load the bill and resolve templates against it. Other events resolve
	 * templates against the source job's JSON.
	 */
	private MessageInfo buildMessageInfo(EventDispatchContext edContext,EvtJobEntity job,String businesskey,Map<String, List<Long>> participantMap,Map<String, String> billUrlCollection,
										 Map<String,Object> cfgCollection,boolean signleEmail) {
		String subscriptionCfg = edContext.getSubscriptionConfig();
		String lang = RequestContext.get().getLang().toString();
		if(WfUtils.isNotEmpty(subscriptionCfg)){
		MessageInfo info = new MessageInfo();
		Map<String,Object> cfg = (Map<String,Object>)SerializationUtils.fromJsonString(subscriptionCfg, Map.class);
		KDBizEvent event = edContext.getEvent();
		String channel = (String)cfg.get(CFG_NOTIFYTYPE);
		log.info(String.format("选择的消息渠道为:%s",channel));
		// E.g. notifytype "mcenter,email" splits into two entries; the email path below is taken
		// only when there are exactly two and the second passes WfUtils.isEmailChannel, otherwise
		// the plain message path is used.
		String[] channelArray = new String[0];
		if(StringUtils.isNotBlank(channel)){
			channelArray = channel.split(",");
		}
		//获取额外配置参数
			Map<String,Object> msgMap = (Map<String,Object>)cfgCollection.get("msgMap");
		if(event instanceof EntityEvent){
			EntityEvent entityEvent = (EntityEvent)event;
			String entityNumber = entityEvent.getEntityNumber();
			BusinessModelVariableScope bvs = new BusinessModelVariableScope(businesskey,entityNumber);
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
			
			//处理分发信息
			if(StringUtils.isNotBlank(channel) && channelArray.length==2 && WfUtils.isEmailChannel(channelArray[1]) ){
				String emailTitle=(String)cfgCollection.get(EMAIL_TITLE);
				String emailContent=(String)cfgCollection.get(EMAIL_CONTENT);
				if(emailContent.contains("{billformUrl}")) {
					log.info(String.format("富文本中包含链接:%s",emailContent ));
					String url = (String)cfg.get(URLVALUE);
					if( !StringUtils.isBlank(url) && url != null){
						Map<String,Object> configMap = (Map<String , Object>) SerializationUtils.fromJsonString(url, Map.class);
						String buildUrlInfo = null;
						// A plugin-built URL is taken from the map computed in execute; otherwise
						// the URL is built from the loaded bill and variable scope.
						if( configMap.get(CLASS)!= null )
							buildUrlInfo = billUrlCollection.get(businesskey);
						else
							buildUrlInfo = WfUtils.buildUrlInfo(obj, bvs ,configMap , businesskey );
						log.info(String.format("替换{billformUrl}前内容为：%s", emailContent ));
						// Content wrapped in braces is treated as serialized text with escaped
						// quotes, so its href up to "{billformUrl}\" becomes href='url'; otherwise
						// any anchor href containing the placeholder is replaced by the URL,
						// keeping the "<a ... href=" prefix via $1.
						if(emailContent.startsWith("{") && emailContent.endsWith("}")) {
							emailContent = emailContent.replaceAll("href.*?\"\\{billformUrl\\}\\\\\"", String.format("href='%s'",buildUrlInfo) );
						} else {
							emailContent = emailContent.replaceAll("(<a[^>]*?href=)\"[^\"]*?\\{billformUrl\\}[^\"]*\"", String.format("$1\"%s\"",buildUrlInfo) );
						}
						log.info(String.format("替换{billformUrl}后内容为：%s", emailContent ));
					}
				}
				WfUtils.wrapMessageInfoMutil(emailTitle, emailContent, businesskey, entityNumber, bvs, info);
			}else{
				
				//处理消息信息
				String msgTitle=WfUtils.mapToStr(msgMap.get(CFG_TITLE));
				String msgContent=WfUtils.mapToStr(msgMap.get(CFG_CONTENT));
		
					WfUtils.wrapMessageInfoMutil(msgTitle, msgContent, businesskey, entityNumber, bvs, info);
					//处理消息信息和消息的url
					String url = (String) cfg.get(URLVALUE);
					if( !StringUtils.isBlank(url) && url != null){
						Map<String,Object> configMap = (Map<String , Object>) SerializationUtils.fromJsonString(url, Map.class);
						String buildUrlInfo = null;
						if( configMap.get(CLASS)!= null )
							buildUrlInfo = billUrlCollection.get(businesskey);
						else
							buildUrlInfo = WfUtils.buildUrlInfo(obj, bvs ,configMap , businesskey );
						info.setContentUrl(buildUrlInfo);
						info.setMobContentUrl(buildUrlInfo);//设置移动端引用
					}
			}
			
			// With no channel configured the message goes only to the message center channel.
			if( channel == null){
				info.setNotifyType("mcenter");
			}else{
				info.setNotifyType(channel);
			}
			info.setType("message");
			info.setTag(ResManager.loadKDString("业务事件中心","EventSendMsgJobHandler_8","bos-wf-engine",new Object[0]));
			// Recipients are the enabled users among this key's participants.
			List<Long> users = new ArrayList<>();
			getEnableUserId(businesskey, participantMap, users);
			info.setUserIds(users);
			info.setSignleEmail(signleEmail);
			info.setEntityNumber(entityNumber);
		} else {
			// entityNumber stays empty unless the email branch below derives it from the built
			// URL.
			String entityNumber = "";
			String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
			VariableScope vs = new EventModelVariableScope(json);
			// Exposes the current request language to template expressions evaluated against this
			// scope.
			vs.setTransientVariable("lang",lang);
			//处理分发信息
			if( StringUtils.isNotBlank(channel) && channelArray.length > 1 && WfUtils.isEmailChannel(channelArray[1]) && channelArray.length < 3 ){
				String emailTitle=(String)cfgCollection.get(EMAIL_TITLE);
				String emailContent=(String)cfgCollection.get(EMAIL_CONTENT);
				//分发信息基础信息
				if(emailContent.contains("{billformUrl}")) {
					log.info(String.format("富文本中包含链接:%s",emailContent));
					String url = (String) cfg.get(URLVALUE);
					if (!StringUtils.isBlank(url) && url != null) {
						Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(url, Map.class);
						String buildUrlInfo = null;
						if (configMap.get(CLASS) != null)
							buildUrlInfo = billUrlCollection.get(businesskey);
						else
							buildUrlInfo = WfUtils.buildUrlInfo(null, vs, configMap, businesskey);
						// With no entity event, the entity number shown on the message is
						// recovered from the bill URL.
						entityNumber = getEntityNumberFromUrl(buildUrlInfo);
						log.info(String.format("替换{billformUrl}前内容为：%s", emailContent));
						if (emailContent.startsWith("{") && emailContent.endsWith("}")) {
							emailContent = emailContent.replaceAll("href.*?\"\\{billformUrl\\}\\\\\"", String.format("href='%s'", buildUrlInfo));
						} else {
							emailContent = emailContent.replaceAll("(<a[^>]*?href=)\"[^\"]*?\\{billformUrl\\}[^\"]*\"", String.format("$1\"%s\"", buildUrlInfo));
						}
						log.info(String.format("替换{billformUrl}后内容为：%s", emailContent));
					}
				}
				WfUtils.wrapMessageInfoMutil(emailTitle, emailContent, vs, info);
			}else {
				//其他渠道信息
				String msgTitle = WfUtils.mapToStr(msgMap.get(CFG_TITLE));
				String msgContent = WfUtils.mapToStr(msgMap.get(CFG_CONTENT));
				WfUtils.wrapMessageInfoMutil(msgTitle, msgContent, vs, info);
				//处理消息信息和消息的url
				String url = (String) cfg.get(URLVALUE);
				if (!StringUtils.isBlank(url) && url != null) {
					Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(url, Map.class);
					String buildUrlInfo = null;
					if (configMap.get(CLASS) != null)
						buildUrlInfo = billUrlCollection.get(businesskey);
					else
						buildUrlInfo = WfUtils.buildUrlInfo(null, vs, configMap, businesskey);
					info.setContentUrl(buildUrlInfo);
					info.setMobContentUrl(buildUrlInfo);//设置移动端引用
				}
			}

			if( channel == null){
				info.setNotifyType("mcenter");
			}else{
				info.setNotifyType(channel);
			}
			info.setType("message");
			info.setTag(ResManager.loadKDString("业务事件中心","EventSendMsgJobHandler_8","bos-wf-engine",new Object[0]));
			List<Long> users = new ArrayList<>();
			getEnableUserId(businesskey, participantMap, users);
			info.setUserIds(users);
			info.setSignleEmail(signleEmail);
			info.setEntityNumber(entityNumber);
		}
			return info;
		}
		// Reached only when the subscription config is empty.
		return null;

	}

	/**
	 * Asks the user service which of this key's participants are enabled and appends those ids to
	 * users, in the order the returned map iterates.
	 */
	private void getEnableUserId(String businesskey, Map<String, List<Long>> participantMap, List<Long> users) {
		Map<Long, Boolean> userEnable = UserServiceHelper.isUserEnable(participantMap.get(businesskey));
		for(Iterator<Map.Entry<Long, Boolean>> entrieIter = userEnable.entrySet().iterator();entrieIter.hasNext();){
			Map.Entry<Long,Boolean> entry = entrieIter.next();
			if(entry.getValue()){
				users.add(entry.getKey());
			}
		}
	}

}
