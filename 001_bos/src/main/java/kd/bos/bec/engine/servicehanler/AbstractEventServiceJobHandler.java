/*
 * Base for job handlers that run event services. restoreEventContext rebuilds an
 * EventDispatchContext from a job's JSON configuration and then passes it to rebuildConfiguration,
 * which refreshes the subscription settings from t_evt_subscription. changeContext takes such a
 * restored context, resolves the operation executor from its executorvalue and event, and switches
 * the request context user to that executor. transferEvtLine copies a root job's cached event
 * chain onto the current trace and registers a close listener on the command context that removes
 * both cache entries.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.RelationParticipantParser;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.AbstractJobHandler;
import kd.bos.workflow.exception.WFErrorCode;

public abstract class AbstractEventServiceJobHandler extends AbstractJobHandler {
	
	protected static Log logger = LogFactory.getLog(RelationParticipantParser.class);
    /**
     * These are the key names of the job configuration map; restoreEventContext reads the same
     * names as literals.
     */
    public static final String SERVICEID = "serviceId";
    public static final String EVENTID = "eventId";
    public static final String EXPRESSION = "expression";
    public static final String SUBSCRIPTIONNUMBER = "subscriptionNumber";
    public static final String SUBSCRIPTIONID = "subscriptionId";
    public static final String SUBSCRIPTIONCONFIG = "subscriptionConfig";
    public static final String SERVICENUMBER = "serviceNumber";
    public static final String SERVICEIMPL = "serviceImpl";
    public static final String ERRORNOTIFY = "errorNotify";
    public static final String ERRORSTRATEGY = "errorStrategy";
    public static final String EXECUTORVALUE = "executorvalue";
    public static final String SERVICE = "service";

    @Override
    public String getType() {
        return null;

    }

    public String getName() {
        return "execute event operation service";
    }

    /**
     * 根据任务配置还原事件分发上下文，再按订阅id重新读取订阅配置
     */
    public EventDispatchContext restoreEventContext(String configuration) {
        EventDispatchContext context = new EventDispatchContext();
        // An empty configuration yields a blank context, which still goes through
        // rebuildConfiguration.
        if (WfUtils.isNotEmpty(configuration)) {
            context = new EventDispatchContext();
            @SuppressWarnings("unchecked")
            Map<String, Object> tmp = SerializationUtils.fromJsonString(configuration, Map.class);
            context.set_requestContext_((Map) tmp.get("_requestContext_"));
            context.setJson((String) tmp.get("json"));
            context.setSubscriptionId((Long) tmp.get("subscriptionId"));
            context.setSubscriptionConfig(getStringVal(tmp.get("subscriptionConfig")));
            context.setSubscriptionNumber(getStringVal(tmp.get("subscriptionNumber")));
            context.setServiceId((Long) tmp.get("serviceId"));
            context.setServiceNumber(getStringVal(tmp.get("serviceNumber")));
            // Missing keys become the text "null" through String.valueOf. If the subscription row
            // is found, rebuildConfiguration replaces errorNotify, errorStrategy and executorvalue
            // anyway.
            context.setErrorNotify(String.valueOf(tmp.get("errorNotify")));
            context.setErrorStrategy(String.valueOf(tmp.get("errorStrategy")));
            context.setExecutorvalue(String.valueOf(tmp.get("executorvalue")));
            @SuppressWarnings("unchecked")
            Map<String, Object> eventMap = (Map<String, Object>) tmp.get("event");
            if (eventMap != null) {
                String entityNumber = getStringVal(eventMap.get("entityNumber"));
                @SuppressWarnings("unchecked")
                List<String> businesskeys = (List<String>) eventMap.get("businesskeys");
                Object source = eventMap.get("source");
                Long eventId =  (Long)eventMap.get("eventId");
                String eventNumber = getStringVal(eventMap.get("eventNumber"));
                // The event type follows the presence of entityNumber. With one, an EntityEvent
                // carries the entity, business keys and operation. Without one, a JsonEvent
                // carries only the event id and number.
                if (WfUtils.isNotEmpty(entityNumber)) {
                    EntityEvent event = new EntityEvent(String.valueOf(source));
                    event.setEntityNumber(entityNumber);
                    event.setBusinesskeys(businesskeys);
                    event.setOperation(getStringVal(eventMap.get("operation")));
                    event.setEventId(eventId);
                    event.setEventNumber(eventNumber);
                    context.setEvent(event);
                }else{
                    JsonEvent event = new JsonEvent(String.valueOf(source));
                    event.setEventId(eventId);
                    event.setEventNumber(eventNumber);
                    context.setEvent(event);
                }
            }
        }
        // Subscription values taken from the configuration are replaced by the current database
        // row whenever that row exists.
        return rebuildConfiguration(context);
    }

    public void changeContext(String configuration,EventDispatchContext edContext) {

        String executorvalue = edContext.getExecutorvalue();
        // The subscription's executor value is the receiver expression from which participants are
        // calculated.
        String receiver = executorvalue;
        KDBizEvent event = edContext.getEvent();
        List<String> businesskeys = new ArrayList<String>();
        String entityNumber = "";
        // Entity events supply their own business keys. For other events, buildBusinesskeys fills
        // the list from the "json" string in the configuration.
        if(event instanceof EntityEvent){
            EntityEvent entityEvent = (EntityEvent)event;
            entityNumber = entityEvent.getEntityNumber();
            businesskeys = entityEvent.getBusinesskeys();
        }else{
            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            String json = (String) payload.get("json");
            buildBusinesskeys(json, businesskeys);
        }
        Map<String, List<Long>> participantMap = EventParticipantCalculatorUtil.participantCalculator(receiver, event, businesskeys, entityNumber, edContext);
        // Only the participants of the first business key are used, and within them only the first
        // participant. For example, with keys [A, B] and A mapped to [7, 9], user 7 is chosen.
        List<Long> participantList = participantMap.get(businesskeys.get(0));
        if (participantList != null && !participantList.isEmpty()) {
            Long participant = participantList.get(0);
            List<Long> userEnable = new ArrayList<>();
            userEnable.add(participant);
            // A resolved executor who is not an enabled user stops the job with a KDException that
            // carries the configuration.
            if(!UserServiceHelper.isUserEnable(userEnable).get(participant)){
                throw new KDException(new ErrorCode("bos.wf.Event.AbstractEventServiceJobHandler.error", ResManager.loadKDString("操作执行人解析失败", "AbstractEventServiceJobHandler_1", "bos-wf-engine")),configuration);
            }
        }
        if (participantList != null && !participantList.isEmpty()) {
            Long participant = participantList.get(0);
            // The configuration is parsed again, and the executor's id is written as a string into
            // its "_requestContext_" map. The map is then serialized with fastjson and restored,
            // so later work in this thread runs as that user. With no participant, the request
            // context is left unchanged.
            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            Map context = (Map) payload.get("_requestContext_");
            context.put("userId", participant.toString());
            payload.put("_requestContext_", context);
            JSONObject json = new JSONObject(payload);
            WfUtils.restoreRequestContext(json.toString());
        }
    }

    public static EventDispatchContext rebuildConfiguration(EventDispatchContext edContext) {
        StringBuilder sbs = new StringBuilder();
        sbs.append("SELECT ")
                .append("fid, ")
                .append("fnumber, ")
                .append("fserviceconfig, ")
                .append("ferrorstrategy, ")
                .append("ferrornotify, ")
                .append("fexecutorvalue, ")
                .append("fservice ")
                .append("from ")
                .append("t_evt_subscription ")
                .append("where fid = ? ");

        // The query runs on the workflow route with the subscription id as the only parameter.
        // Without a row, the context is returned unchanged.
        try (DataSet ds = DB.queryDataSet("be.subscription", DBRoute.workflow, sbs.toString(), new Object[]{edContext.getSubscriptionId()})) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                // The service stored on the subscription must still equal the service id recorded
                // in the job. If the subscription now points to another service, the job fails
                // instead of running the new service.
                if (((Long) row.get("fservice")).longValue() != edContext.getServiceId().longValue()) {
                    throw new KDException(WFErrorCode.bizEventError(),String.format(ResManager.loadKDString("服务发生改变，无法被激活。","AbstractEventServiceJobHandler_0","bos-wf-engine")));
                }
                // From here on, the live subscription settings replace those restored from the job
                // configuration.
                edContext.setSubscriptionId(row.getLong("fid"));
                edContext.setSubscriptionConfig((String) row.get("fserviceconfig"));
                edContext.setSubscriptionNumber((String) row.get("fnumber"));
                edContext.setErrorNotify((String) row.get("ferrornotify"));
                edContext.setExecutorvalue((String) row.get("fexecutorvalue"));
                edContext.setErrorStrategy((String) row.get("ferrorstrategy"));
            }
        }
        return edContext;
    }


    public void transferEvtLine(EvtJobEntity job,CommandContext commandContext,StringBuilder sb){
        Long rootJobId = job.getRootJobId();
        // The cache holds the chain of source event keys under the root job id, so every retry of
        // a job sees the same chain.
        String[] eventBizKey = EvtCacheHelper.getSourceEvtsByJob(rootJobId);
        // sb is the caller's log buffer, and each branch appends what it found to it.
        sb.append(String.format(ResManager.loadKDString("获取job[%s]的事件链路","AbstractEventServiceJobHandler_2","bos-wf-engine"),rootJobId));
        if (eventBizKey != null && eventBizKey.length > 0) {
            String evtLineInfo = WfUtils.listToString(Arrays.asList(eventBizKey), ",");
            String traceId = RequestContext.get().getTraceId();
            sb.append(String.format(ResManager.loadKDString("%1$s,并设置trace[%2$s]的事件链路为[%3$s]","AbstractEventServiceJobHandler_3","bos-wf-engine"),evtLineInfo,traceId,evtLineInfo));
            // The chain is copied under the current trace id, so events raised while this job runs
            // can be linked to their sources.
            EvtCacheHelper.setSourceEvtsByTrace(traceId, eventBizKey);
            // The cleanup runs when the command context closes, which removes both the job entry
            // and the trace entry after this execution.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("event shower") {
                @Override
                public void closed(CommandContext commandContext) {
                    super.closed(commandContext);
                    log.info(String.format("删除job[%s]的事件链路",rootJobId));
                    EvtCacheHelper.removeSourceEvtsByJob(rootJobId);
                    EvtCacheHelper.removeSourceEvtsByTrace(traceId);
                }
            });
        }else{
            // With no cached chain, nothing is copied and no cleanup listener is registered.
            sb.append("null or empty。");
        }
    }
}
