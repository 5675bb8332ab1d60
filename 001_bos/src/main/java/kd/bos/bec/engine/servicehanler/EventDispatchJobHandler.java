/*
 * Runs the asynchronous dispatch step of the event center. Given a stored event job, it rebuilds
 * the event payload, works out the chain of business keys that led to this event, and creates one
 * service job for each enabled subscription whose condition holds. execute drives the flow:
 * fixJobAndDealEvtCycle builds the chain and detects a repeated key (an event storm),
 * getSubscriptions reads subscriptions from the workflow database, and createEventJob with
 * getEventJobEntity builds each service job. The chain is shared between jobs through
 * EvtCacheHelper, keyed by root job id, and command-context close listeners later drop those
 * entries. One StringBuilder is passed through every step and collects the trace that is logged
 * and saved as an event log.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.eventauxiliary.EventAuxiliaryFactory;
import kd.bos.bec.engine.eventauxiliary.IEventAuxiliary;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.AbstractJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 事件中心job异步分发服务
 */
public class EventDispatchJobHandler extends AbstractJobHandler {

  /**
   * The type of this job handler.
   */
  public static final String TYPE = "async-event-dispatch";
  /**
   * Keys of the per-subscription maps built by getSubscriptions and read by createEventJob; most
   * of them also match the SQL column aliases used there.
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
  /**
   * Error code that fixJobAndDealEvtCycle throws when a business key repeats in the chain; execute
   * catches exactly this code and ends the job without dispatching.
   */
  public static final String ERROR_EVENTSHOWERERROR = "eventShowerError";
  /**
   * Event numbers for which getSubscriptions excludes services numbered sendMsg.
   */
  private static final List<String> MESSAGE_EVENTS = Arrays.asList("AfterCreateMessageEvent",
      "AfterChangeMessageStateEvent", "AfterDeleteMessageEvent");

  /**
   * Job type string under which this handler is registered.
   */
  public String getType() {
    return TYPE;
  }

  /**
   * Dispatches one event job. If a storm is detected it returns normally without creating service
   * jobs. Other runtime failures are recorded in the trace and rethrown.
   */
  @Override
  public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
      CommandContext commandContext) {
    // Human-readable trace of the whole dispatch, built step by step and written to the log and
    // the event log in the finally block.
    StringBuilder sb = new StringBuilder();
    EventLogEntity evtLog = null;

    long begin = System.currentTimeMillis();
    try {
      EvtJobEntityManager evtJobMgr = commandContext.getEvtJobEntityManager();

      // Created inside the try, so if getting the job manager fails first, evtLog stays null and
      // the finally block saves no event log.
      evtLog = EventLogEntityImpl.create();
      evtLog.setScene("dispatchEventJob");
      Map<String, Object> payload = restoreContext(configuration);
      String evtNumber = (String) payload.get("eventNumber");
      sb.append(ResManager.loadKDString("开始执行事件[", "EventDispatchJobHandler_0", "bos-wf-engine", new Object[0]))
          .append(evtNumber)
          .append(ResManager.loadKDString("]job分析与分发:", "EventDispatchJobHandler_1", "bos-wf-engine", new Object[0]));
      String eventType = (String) payload.get("eventType");
      IEventAuxiliary eventAuxiliary = EventAuxiliaryFactory.getEventAuxiliary(eventType);
      String eventBizKey = job.getBizKey();
      // The business key is computed from the payload only when the job has none, and it is stored
      // back on the job so the chain logic and later jobs can see it.
      if (WfUtils.isEmpty(eventBizKey)) {
        sb.append(String.format("job%s bizKey,", job.getId()));
        eventBizKey = eventAuxiliary.getEventBizKey(payload);
        job.setBizKey(eventBizKey);
      }
      List<String> eventBizKeyLine = new ArrayList<>(16);
      try {
        // Must run before any subscriptions are read: it fixes the job's root event instance id,
        // which becomes each child job's rootEventInstId, and it returns the chain that is cached
        // for the children.
        eventBizKeyLine = fixJobAndDealEvtCycle(job, sb, evtJobMgr, eventBizKey);
      } catch (KDException e) {
        log.info(WfUtils.getExceptionStacktrace(e));
        // Only the storm error is swallowed. The listener removes this job's cached chain once the
        // context closes, and the return skips dispatch, although the finally block still logs and
        // saves the trace. Any other KDException is rethrown.
        if (e.getErrorCode().getCode().equals(ERROR_EVENTSHOWERERROR)) {
          commandContext.addCloseListener(new DefaultCommandContextCloseListener("save event BizeKeys") {
            @Override
            public void closed(CommandContext commandContext) {
              super.closed(commandContext);
              EvtCacheHelper.removeSourceEvtsByJob(job.getRootJobId());
              log.info(String.format("删除job[%s]的事件链路缓存", job.getRootJobId()));
            }
          });
          return;
        }
        throw e;
      }
      evtLog.setEntitynumber(evtNumber);
      evtLog.setJobid(job.getId());
      evtLog.setEntitynumber(job.getEntityNumber());
      String businesskkey = job.getBusinessKey();
      evtLog.setBusinesskey(businesskkey);

      // An empty result skips the whole block, so no service job is created, nothing is sent and
      // no cache is written.
      List<Map<String, Object>> subscriptions = getSubscriptions(evtNumber);
      if (!subscriptions.isEmpty()) {
        sb.append(ResManager.loadKDString("找到订阅", "EventDispatchJobHandler_2", "bos-wf-engine",
                new Object[0]))
            .append(subscriptions.size())
            .append(ResManager.loadKDString("个，", "EventDispatchJobHandler_3", "bos-wf-engine",
                new Object[0]));
        KDBizEvent event = eventAuxiliary.createBizEvent(payload);
        sb.append(ResManager.loadKDString("创建事件，", "EventDispatchJobHandler_4", "bos-wf-engine",
            new Object[0]));
        // The event id comes from the first subscription row. Every row was selected by the same
        // event number.
        Long evtId = (Long) subscriptions.get(0).get(EVENTID);
        event.setEventId(evtId);

        evtLog.setEventnumber(event.getEventNumber());
        evtLog.setEventid(evtId);

        VariableScope variableScope = eventAuxiliary.getVariableScope(payload);
        EvtJobManager jobMgr = commandContext.getEvtJobManager();
        List<EvtJobEntity> evtJobs = new ArrayList<>();
        Long srcJobId = job.getId();
        Long rootEvtInstId = job.getRootEventInstId();
        String json = (String) payload.get("json");
        for (Map<String, Object> subscription : subscriptions) {
          String expression = (String) subscription.get(EXPRESSION);
          sb.append(ResManager.loadKDString("\r\n判断订阅【", "EventDispatchJobHandler_5", "bos-wf-engine",
              new Object[0]))
              .append(subscription.get(SUBSCRIPTIONNUMBER))
              .append(ResManager.loadKDString("】条件【", "EventDispatchJobHandler_6", "bos-wf-engine",
                  new Object[0])).append(expression).append('】');
          // When there is no variable scope or the expression is empty, the subscription matches
          // without evaluation. Because of the short-circuit, ConditionUtil runs only when both
          // are present.
          boolean meetCondition = variableScope == null || WfUtils.isEmpty(expression);
          if (meetCondition || ConditionUtil.hasTrueCondition(expression, variableScope, null)) {
            evtJobs.add(createEventJob(event, subscription, srcJobId, json, sb, rootEvtInstId, eventBizKey));
          } else {
            sb.append(ResManager.loadKDString("不满足！", "EventDispatchJobHandler_7", "bos-wf-engine",
                new Object[0]));
          }
        }
        // Dispatch below
        sb.append(ResManager.loadKDString("生成serviceJob【", "EventDispatchJobHandler_8",
                "bos-wf-engine", new Object[0]))
            .append(evtJobs.size())
            .append(ResManager.loadKDString("】个，发送MQ！", "EventDispatchJobHandler_9", "bos-wf-engine",
                new Object[0]));
        // All created jobs are sent in one call, which is made even when no subscription's
        // condition held and the list is empty.
        jobMgr.eventSendMqdirct(evtJobs);

        // 将事件处理链路进行缓存，避免反复计算。
        String[] eventBizKeyAr = eventBizKeyLine.toArray(new String[0]);
        String lineInfo = WfUtils.listToString(eventBizKeyLine, ",");
        // Each child job gets this job's full chain, current key included, under its own root job
        // id. That is the key fixJobAndDealEvtCycle reads when the child's descendant is
        // dispatched, so a repeat further down is found without a database walk.
        for (EvtJobEntity ej : evtJobs) {
          log.info(String.format("删除job[%s]的事件链路缓存[%s]", ej.getRootJobId(), lineInfo));
          EvtCacheHelper.setSourceEvtsByJob(ej.getRootJobId(), eventBizKeyAr);
        }
        // If the command context fails to close, the chains cached for the children are removed
        // again. On a normal close only this job's own root-job entry is dropped; the children's
        // entries stay for their descendants.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("save event BizeKeys") {
          @Override
          public void closeFailure(CommandContext commandContext) {
            super.closeFailure(commandContext);
            for (EvtJobEntity ej : evtJobs) {
              log.info(String.format("删除job[%s]的事件链路缓存", ej.getRootJobId()));
              EvtCacheHelper.removeSourceEvtsByJob(ej.getRootJobId());
            }
          }

          @Override
          public void closed(CommandContext commandContext) {
            super.closed(commandContext);
            EvtCacheHelper.removeSourceEvtsByJob(job.getRootJobId());
            log.info(String.format("删除job[%s]的事件链路缓存", job.getRootJobId()));
          }
        });
      }
    } catch (RuntimeException e) {
      // The stack trace goes into the trace before rethrowing, so the saved event log shows the
      // failure.
      sb.append(ResManager.loadKDString("分发出错，error【\r\n", "EventDispatchJobHandler_10",
              "bos-wf-engine", new Object[0]))
          .append(WfUtils.getExceptionStacktrace(e)).append("\r\n】");
      throw e;
    } finally {
      // Runs on success, storm return and failure alike, so the elapsed time and trace are always
      // logged.
      long end = System.currentTimeMillis();
      sb.append(ResManager.loadKDString("耗时", "EventDispatchJobHandler_24", "bos-wf-engine",
              new Object[0]))
          .append(end - begin).append("ms。");
      log.info(sb.toString());
      if (evtLog != null) {
        evtLog.setContent(sb.toString());
        EvtLogUtils.saveEvtLog(evtLog);
      }
    }
  }

  /**
   * Returns the ordered list of business keys from the oldest event to the current one, and sets
   * the job's rootEventInstId. When a key repeats it throws KDException with
   * ERROR_EVENTSHOWERERROR after writing the message to the job. Example: cached chain [A,B] with
   * current key C gives [A,B,C]; with current key A it throws.
   */
  private List<String> fixJobAndDealEvtCycle(EvtJobEntity job, StringBuilder sb, EvtJobEntityManager evtJobMgr,
      String eventBizKey) {
    // A chain cached by the parent dispatch (keyed by this job's root job id) lets the database
    // walk below be skipped.
    String[] eventBizKeys = EvtCacheHelper.getSourceEvtsByJob(job.getRootJobId());
    List<String> eventBizKeyLine =
        eventBizKeys == null || eventBizKeys.length == 0 ? new ArrayList<>(16) : new ArrayList<>(Arrays.asList(eventBizKeys));
    sb.append(String.format(ResManager.loadKDString("从缓存中获取事件链路[%s];", "EventDispatchJobHandler_13",
        "bos-wf-engine", new Object[0]), WfUtils.listToString(eventBizKeyLine, ",")));
    String srcTraceId = job.getSrcTraceId();
    if (WfUtils.isNotEmpty(srcTraceId)) {
      EvtJobEntity srcJob = evtJobMgr.findByTraceId(srcTraceId);
      // Defaults the root event instance to the job's own root job. It is replaced by the source
      // job's value when that can be found.
      job.setRootEventInstId(job.getRootJobId());
      if (srcJob != null) {
        if (WfUtils.isNotEmpty(srcJob.getRootEventInstId())) {
          job.setRootEventInstId(srcJob.getRootEventInstId());
        } else {
          sb.append(ResManager.loadKDString(
              "srcTrace不为空，但是没有firstEvtInstId，这么稀奇的情况都遇到了，一定要记录场景!!!暂时使用srcjob的分发job作为firstEvtInst",
              "EventDispatchJobHandler_15", "bos-wf-engine", new Object[0]));
          // Fallback when the job found by trace has no root event instance: use the job found by
          // srcJobId, taking its rootEventInstId, or else its root job id.
          if (WfUtils.isNotEmpty(job.getSrcJobId())) {
            srcJob = evtJobMgr.findById(job.getSrcJobId());
            if (srcJob != null) {
              if (WfUtils.isNotEmpty(srcJob.getRootEventInstId())) {
                job.setRootEventInstId(srcJob.getRootEventInstId());
              } else {
                job.setRootEventInstId(srcJob.getRootJobId());
              }
            }
          }
        }
      }
      if (eventBizKeyLine.isEmpty()) {
        // A root event instance different from the root job means this event came from an earlier
        // one, so the chain is rebuilt from all jobs sharing that root instance.
        if (!job.getRootEventInstId().equals(job.getRootJobId())) {
          List<EvtJobEntity> sameRootInstJobs = evtJobMgr.findByRootEvtInstIds(job.getRootEventInstId());
          Map<String, EvtJobEntity> srcTraceKeyMapJobs = new HashMap<>(sameRootInstJobs.size());
          Map<Long, EvtJobEntity> idKeyMapJobs = new HashMap<>(sameRootInstJobs.size());
          for (EvtJobEntity ej : sameRootInstJobs) {
            // Jobs are indexed by rootTraceNo and by id. If two jobs share a rootTraceNo, the
            // later one in the list replaces the earlier.
            srcTraceKeyMapJobs.put(ej.getRootTraceNo(), ej);
            idKeyMapJobs.put(ej.getId(), ej);
          }
          // Walks backwards: the service job whose rootTraceNo equals the current trace id leads
          // to its dispatch job, whose bizKey is collected and whose srcTraceId becomes the next
          // trace id. The walk stops when no job matches. Example: trace t3 reaches bizKey B, then
          // t2 reaches A, then t1 matches nothing, giving [B,A].
          String tmpSrcTraceId = srcTraceId;
          int i = 0;
          while (WfUtils.isNotEmpty(tmpSrcTraceId)) {
            if (srcTraceKeyMapJobs.get(tmpSrcTraceId) == null) {
              break;
            }
            // The counter is checked before a hop is processed, so at most 21 hops run before the
            // walk is cut off. If a hop finds no dispatch job, the trace id does not change, and
            // the walk then ends only through this cap.
            if (i++ > 20) {
              sb.append(ResManager.loadKDString("循环超过20，不再计算事件链！", "EventDispatchJobHandler_17",
                  "bos-wf-engine", new Object[0]));
              break;
            }
            EvtJobEntity srcServiceJob = srcTraceKeyMapJobs.get(tmpSrcTraceId);
            EvtJobEntity srcDispatchJob = null;
            // The dispatch job is looked up first by the service job's srcJobId. Only when that id
            // is set but not among the loaded jobs is it looked up by the service job's srcTraceId
            // instead.
            if (WfUtils.isNotEmpty(srcServiceJob.getSrcJobId()) && (srcDispatchJob = idKeyMapJobs.get(srcServiceJob.getSrcJobId())) == null
                && WfUtils.isNotEmpty(srcServiceJob.getSrcTraceId())) {
              sb.append(String.format(ResManager.loadKDString("根据SrcTraceId[%1$s]获取job[%2$s]", "EventDispatchJobHandler_18",
                  "bos-wf-engine", new Object[0]), srcServiceJob.getSrcTraceId(), srcServiceJob.getId()));
              srcDispatchJob = srcTraceKeyMapJobs.get(srcServiceJob.getSrcTraceId());
            }
            if (srcDispatchJob != null) {
              String tmpBizKey = srcDispatchJob.getBizKey();
              // The first hop starts from this job's own source trace, so its key is added without
              // the repeat check. Every later hop checks for a repeat before adding.
              if (!srcTraceId.equals(tmpSrcTraceId)) {
                sb.append(String.format(ResManager.loadKDString("job[%1$s]计算出bizKey[%2$s]", "EventDispatchJobHandler_19",
                    "bos-wf-engine", new Object[0]), srcDispatchJob.getId(), tmpBizKey));
                if (eventBizKeyLine.contains(tmpBizKey)) {
                  String infoMsg =
                      String.format(ResManager.loadKDString("计算事件队列时发现形成了事件风暴，由后续向前找过程中的事件链%1$s，重复的事件标志%2$s，当前消息%3$s，重复的消息%4$s", "EventDispatchJobHandler_20", "bos-wf-engine",
                          new Object[0]), WfUtils.listToString(eventBizKeyLine, ","), tmpBizKey, job.getId(), srcDispatchJob.getId());
                  job.setExceptionMessage(infoMsg);
                  sb.append(infoMsg);
                  throw new kd.bos.exception.KDException(
                      new kd.bos.exception.ErrorCode(ERROR_EVENTSHOWERERROR, infoMsg), "");
                } else {
                  eventBizKeyLine.add(tmpBizKey);
                  tmpSrcTraceId = srcDispatchJob.getSrcTraceId();
                }
              } else {
                tmpSrcTraceId = srcDispatchJob.getSrcTraceId();
                eventBizKeyLine.add(tmpBizKey);
              }
            }
          }
          // Reverses the walked keys into oldest-first order, e.g. [B,A] becomes [A,B]. They are
          // cached before the current key is appended, and the list returned is then [A,B,C].
          Collections.reverse(eventBizKeyLine);
          sb.append(String.format(ResManager.loadKDString("设置分发job[%1$s]的事件链路缓存[%2$s]", "EventDispatchJobHandler_21", "bos-wf-engine",
              new Object[0]), job.getRootJobId(), WfUtils.listToString(eventBizKeyLine, ",")));
          EvtCacheHelper.setSourceEvtsByJob(job.getRootJobId(), eventBizKeyLine.toArray(new String[0]));
          eventBizKeyLine.add(eventBizKey);
        } else {
          sb.append(String.format(ResManager.loadKDString("job[%s]为源头事件;", "EventDispatchJobHandler_16",
              "bos-wf-engine", new Object[0]), job.getRootJobId()));
          eventBizKeyLine.add(eventBizKey);
        }
      } else {
        // Chain already cached: only a repeat of the current key is checked before it is appended.
        if (eventBizKeyLine.contains(eventBizKey)) {
          String infoMsg = String.format(ResManager.loadKDString("形成事件风暴，当前事件标志%1$s，事件链%2$s", "EventDispatchJobHandler_22",
              "bos-wf-engine", new Object[0]), eventBizKey, WfUtils.listToString(eventBizKeyLine, ","));
          job.setExceptionMessage(infoMsg);
          sb.append(infoMsg);
          throw new kd.bos.exception.KDException(
              new kd.bos.exception.ErrorCode(ERROR_EVENTSHOWERERROR, infoMsg), "");
        }
        eventBizKeyLine.add(eventBizKey);
      }
    } else {
      // With no source trace the job is treated as an origin event: its root event instance is its
      // own root job and the chain holds just its key.
      sb.append(String.format(ResManager.loadKDString("job[%s]没有srcTraceId，也很稀奇呢，当成起始事件处理。",
          "EventDispatchJobHandler_23", "bos-wf-engine", new Object[0]), job.getId()));
      job.setRootEventInstId(job.getRootJobId());
      eventBizKeyLine.add(eventBizKey);
    }
    return eventBizKeyLine;
  }

  /**
   * Builds one service job from a matching subscription by copying the subscription map into an
   * EventDispatchContext. It links the job to this dispatch through srcJobId, rootEventInstId and
   * the shared bizKey.
   */
  private EvtJobEntity createEventJob(KDBizEvent event, Map<String, Object> subscription, Long srcJobId, String json,
      StringBuilder sb, Long rootEvtInstId, String bizKey) {
    EventDispatchContext context = new EventDispatchContext();
    context.setEvent(event);
    context.setJson(json);
    context.setSubscriptionId((Long) subscription.get(SUBSCRIPTIONID));
    context.setSubscriptionConfig((String) subscription.get(SUBSCRIPTIONCONFIG));
    context.setSubscriptionNumber((String) subscription.get(SUBSCRIPTIONNUMBER));
    context.setServiceId((Long) subscription.get(SERVICEID));
    context.setServiceNumber((String) subscription.get(SERVICENUMBER));
    context.setErrorNotify((String) subscription.get(ERRORNOTIFY));
    context.setExecutorvalue((String) subscription.get(EXECUTORVALUE));
    context.setErrorStrategy((String) subscription.get(ERRORSTRATEGY));
    String serviceImpl = (String) subscription.get(SERVICEIMPL);
    sb.append(ResManager.loadKDString("满足，创建服务Job【", "EventDispatchJobHandler_11", "bos-wf-engine",
        new Object[0]));
    // Choosing the job type and creating the entity happen in getEventJobEntity. The source links
    // below are set afterwards on the returned job.
    EvtJobEntity evtJob = getEventJobEntity(serviceImpl, context, sb);
    evtJob.setSrcJobId(srcJobId);
    evtJob.setRootEventInstId(rootEvtInstId);
    evtJob.setBizKey(bizKey);

    // 更新trace编号为当前请求的traceId
    evtJob.setSrcTraceId(RequestContext.get().getTraceId());
    // The id is already available here because the job manager assigns it at creation, before the
    // jobs are sent.
    sb.append(evtJob.getId()).append("】");
    return evtJob;
  }

  /**
   * 查询事件下已启用的订阅及其服务
   */
  private List<Map<String, Object>> getSubscriptions(String evtNumber) {
    // Reads enabled subscriptions of the event number together with their service's
    // implementation. The LEFT JOIN still needs a matching enabled service row, because the WHERE
    // tests b.fstatus. The event number is bound as a parameter.
    StringBuilder sbs = new StringBuilder();
    sbs.append("SELECT ").append("a.fevent eventId, ").append("a.fid subscriptionId, ").append("a.fnumber subscriptionNumber, ")
        .append("a.fserviceconfig subscriptionConfig, ").append("a.fservice serviceId, ")
        .append("b.fimplementation serviceImpl, ").append("a.fservicenumber serviceNumber, ")
        .append("a.ferrorstrategy errorStrategy, ").append("a.ferrornotify errorNotify, ")
        .append("a.fexecutorvalue executorvalue, ").append("a.fexpression expression ").append("FROM ")
        .append("t_evt_subscription a ").append("LEFT JOIN t_evt_service b ON a.FSERVICE = b.fid ")
        .append("WHERE feventnumber = ? ").append("and a.fstatus = '1' ").append("and b.fstatus = '1'");
    // For the three message events, services numbered sendMsg are excluded from the result.
    if (MESSAGE_EVENTS.contains(evtNumber)) {
      sbs.append(" and b.fnumber != 'sendMsg' ");
    }

    List<Map<String, Object>> subscriptions = new ArrayList<>();
    // try-with-resources closes the DataSet even if reading a row fails.
    try (DataSet ds = DB.queryDataSet("be.subscription", DBRoute.workflow, sbs.toString(), new Object[] {evtNumber})) {
      Iterator<Row> iter = ds.iterator();
      while (iter.hasNext()) {
        Row row = iter.next();
        Map<String, Object> tmp = new HashMap<>();
        tmp.put(EVENTID, row.getLong("eventId"));
        tmp.put(SUBSCRIPTIONID, row.getLong("subscriptionId"));
        tmp.put(SUBSCRIPTIONNUMBER, row.get("subscriptionNumber"));
        tmp.put(SUBSCRIPTIONCONFIG, row.get("subscriptionConfig"));
        tmp.put(SERVICEID, row.getLong("serviceId"));
        tmp.put(SERVICENUMBER, row.get("serviceNumber"));
        tmp.put(SERVICEIMPL, row.getString("serviceImpl"));
        tmp.put(ERRORNOTIFY, row.get(ERRORNOTIFY));
        tmp.put(ERRORSTRATEGY, row.get(ERRORSTRATEGY));
        tmp.put(EXPRESSION, row.get(EXPRESSION));
        tmp.put(EXECUTORVALUE, row.get(EXECUTORVALUE));
        subscriptions.add(tmp);
      }
    }
    return subscriptions;
  }

  /**
   * Maps the service implementation class name to a job type and creates the job. Names not in the
   * list get the external extension type. A null impl makes the String switch throw
   * NullPointerException.
   */
  private EvtJobEntity getEventJobEntity(String impl, EventDispatchContext ctx, StringBuilder sb) {
    EvtJobManager jobMgr = Context.getCommandContext().getEvtJobManager();
    EvtJobEntity job = null;
    switch (impl) {
      case "kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler":
        job = jobMgr.createCommonEvtJob(ctx, "event-execute-plugin");
        break;
      case "kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler":
        job = jobMgr.createCommonEvtJob(ctx, "event-execute-operation");
        break;
      case "kd.bos.bec.engine.servicehanler.EventSendMsgJobHandler":
        job = jobMgr.createCommonEvtJob(ctx, "event-send-message");
        break;
      case "kd.bos.bec.engine.servicehanler.TriggerHttpApiJobHandler":
        job = jobMgr.createCommonEvtJob(ctx, "trigger-http-api");
        break;
      case "kd.bos.bec.engine.servicehanler.ExeCustomEvtOperationJobHandler":
        job = jobMgr.createCommonEvtJob(ctx, "customevent-execute-operation");
        break;
      case "kd.bos.bec.engine.servicehanler.EventStartProcessJobHandler":
        job = jobMgr.createCommonEvtJob(ctx, "event-start-process");
        break;
      case "kd.bos.bec.engine.servicehanler.EventMicroServiceJobHandler":
        job = jobMgr.createCommonEvtJob(ctx, "event-execute-microservice");
        break;
      case "kd.bos.bec.engine.servicehanler.TryCloseBizFlowEventHandler":
        job = jobMgr.createCommonEvtJob(ctx, "tryCloseBizFlow");
        break;
      case "kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler":
        job = jobMgr.createCommonEvtJob(ctx, "event-execute-rpa");
        break;
      case "kd.bos.bec.engine.servicehanler.UpdateRPAStatusJobHandler":
        job = jobMgr.createCommonEvtJob(ctx, "update-RPA-status");
        break;
      default:
        // 外部扩展服务任务
        job = jobMgr.createCommonEvtJob(ctx, "execute-ext-event");
    }
    sb.append(ResManager.loadKDString("创建service Job 【impl=", "EventDispatchJobHandler_12",
        "bos-wf-engine", new Object[0])).append(impl).append('】');
    KDBizEvent event = ctx.getEvent();
    // For entity events with business keys, only the first key and the entity number are copied
    // onto the job.
    if (event instanceof EntityEvent) {
      List<String> businesskeys = ((EntityEvent) event).getBusinesskeys();
      String entityNumber = ((EntityEvent) event).getEntityNumber();
      if (businesskeys != null && !businesskeys.isEmpty()) {
        //todo:在允许多个事件的情况下需要批量创建job
        job.setBusinessKey(businesskeys.get(0));
        job.setEntityNumber(entityNumber);
      }
    }
    // The workflow job columns are reused for event data: the process instance holds the event id,
    // the process definition holds the service id, and the execution holds the subscription id.
    job.setProcessInstanceId(event.getEventId());
    job.setProcessDefinitionId(ctx.getServiceId());
    job.setExecutionId(ctx.getSubscriptionId());
    return job;
  }

}
