/*
 * Runs the business event center end to end against an engine started before each test. Event,
 * service and subscription rows are written with plain SQL, and an event is raised through the
 * workflow or runtime service. consume() then drains the job queue into BizEventConsumer one
 * message at a time. The nested Service, Plugin and Channel classes are what the services call,
 * and all of them record into the static calls list. The assertions search that list together with
 * the job record, timer, dead-letter, log and statistics tables. A test must trigger before it
 * consumes, because jobs only reach the queue when triggered.
 */
package kd.bos.bec.engine.consumer;

import static kd.bos.workflow.engine.impl.EngineRunSupport.executor;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.engine.asyncexecutor.schedule.EventCenterStatisticsTask;
import kd.bos.bec.engine.cmd.job.DeleteFinishedEvtJobCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.bec.engine.pojo.TriggerEventResult;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** An event raised through the workflow service is stored, taken from the queue, dispatched to each of its subscriptions, and their services run; finished jobs are cleaned up. */
class BizEventConsumerTest {
    /**
     * Ids of the two t_evt_service rows written before each test; subscriptions point at them
     * through fservice. Each test picks event ids far enough apart that its subscription ids,
     * event + 1 to event + 3, never meet these or the plugin and channel ids.
     */
    private static final long CUSTOM = 1890000000000000001L, SEND_MESSAGE = 1890000000000000002L;
    /**
     * Static because the engine creates Service, Plugin and Channel itself from class names stored
     * in rows, so the test holds no instance to read. Nothing in this class clears the list, so
     * each test looks only for strings that no other test adds.
     */
    static final List<String> calls = new ArrayList<>();
    private ProcessEngine engine;

    /** A customer's class named by a custom-class service. */
    public static class Service {
        /**
         * Records the subscription's service config, then throws for any config starting with
         * "fail". It also throws for "once", but only on the first call: frequency counts the
         * entry just added, so a first run sees 1 and throws and a rerun sees 2 and returns. The
         * throw is what sends the job down the subscription's error strategy.
         */
        public void execute(KDBizEvent event, String config) {
            calls.add(config);
            if (config.startsWith("fail") || "once".equals(config) && Collections.frequency(calls, config) == 1) {
                throw new IllegalStateException(config);
            }
        }
    }

    /** A plugin named by a plugin service's subscription. */
    public static class Plugin implements IEventServicePlugin {
        /**
         * Records the event source, which the tests expect to be the JSON text passed when
         * triggering. It throws when that text contains "fail", so one of two triggers takes the
         * error path.
         */
        public Object handleEvent(KDBizEvent event) {
            calls.add("plugin " + event.getSource());
            if (event.getSource().contains("fail")) {
                throw new IllegalStateException(event.getSource());
            }
            return null;
        }
    }

    /** A message channel that records the messages the engine's message service hands it. */
    public static class Channel extends AbstractMessageServiceHandler {
        /**
         * The to-do callbacks do nothing; only sendMessage records, as user ids plus localized
         * content, for example "[7] audited" for the send-message subscription below.
         */
        public void createToDo(MessageContext ctx, ToDoInfo info) {
        }

        public void dealToDo(MessageContext ctx, ToDoInfo info) {
        }

        public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        }

        public void sendMessage(MessageContext ctx, MessageInfo message) {
            calls.add(message.getUserIds() + " " + message.getMessageContent().getLocaleValue());
        }
    }

    @BeforeEach
    void start() {
        engine = startEngine("9");
        // MERGE ... KEY (fid) upserts, so rerunning on a database that already holds these
        // services does not collide on fid. The send-message service's implementation is the
        // engine's own handler class, not a nested class.
        sql("MERGE INTO t_evt_service (fid, fnumber, fstatus, fimplementation) KEY (fid) VALUES (?, 'custom', '1', ?)", CUSTOM, Service.class.getName());
        sql("MERGE INTO t_evt_service (fid, fnumber, fstatus, fimplementation) KEY (fid) VALUES (?, 'sendMsg', '1', ?)", SEND_MESSAGE,
                "kd.bos.bec.engine.servicehanler.EventSendMsgJobHandler");
    }

    @Test
    void anEventRunsTheServiceOfEachSubscriptionAndIsCounted() throws InterruptedException {
        // The bill table and row give the entity event's businesskey 2001 a bill to refer to. IF
        // NOT EXISTS and MERGE let the setup repeat without error.
        sql("CREATE TABLE IF NOT EXISTS t_wf_testbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        sql("MERGE INTO t_wf_testbill (fid, fbillno) KEY (fid) VALUES (2001, 'BX-2001')");
        // Registers Channel as channel evtchannel, the notifytype the send-message subscription's
        // config names, and user 7 is enabled as the receiver that config lists.
        SaveServiceHelper.save(new DynamicObject[] {row("msg_channel", 1890000000000000030L, "number", "evtchannel", "enable", "1",
                "serviceclass", Channel.class.getName())});
        sql("MERGE INTO t_sec_user (fid, fenable) KEY (fid) VALUES (7, '1')");
        // Called after the channel and user rows are written, so the refreshed configuration is
        // read with them present.
        engine.getProcessEngineConfiguration().refreshAccountConfig();
        long event = 1890000000000000010L;
        sql("insert into t_evt_event (fid, fnumber, fstatus, ftype) values (?, 'wf_testbill.audit', '1', 'entity')", event);
        // Three subscriptions on one entity event: two custom ones recorded as "a" and "b", and a
        // send-message one whose config holds the receivers as a JSON string inside JSON, hence
        // the double escaping. None has an error strategy.
        subscribe(event + 1, event, "wf_testbill.audit", CUSTOM, "a", null);
        subscribe(event + 2, event, "wf_testbill.audit", CUSTOM, "b", null);
        subscribe(event + 3, event, "wf_testbill.audit", SEND_MESSAGE,
                "{\"title\":\"Audited\",\"content\":\"audited\",\"receivervalue\":\"[{\\\"type\\\":\\\"person\\\",\\\"value\\\":\\\"7\\\"}]\",\"notifytype\":\"evtchannel\"}", null);

        // The "success" type only says the trigger was accepted; the services run later, when
        // consume() hands the queued jobs to the consumer.
        TriggerEventResult result = (TriggerEventResult) ServiceFactory.getService(WorkflowService.class)
                .triggerEventSubscribe("wf_testbill.audit", "{\"businesskey\":\"2001\",\"entityNumber\":\"wf_testbill\"}");
        assertEquals("success", result.getType());
        consume();

        assertTrue(calls.contains("a") && calls.contains("b"));
        // the send-message service's message reaches its receiver on the channel through the engine's message service
        assertTrue(calls.contains("[7] audited"));
        // Each subscription leaves one completed job record keyed by its subscription id in
        // fexecutionid, so three rows are expected.
        assertEquals(3, first("select count(*) from t_evt_jobrecord where fexecutionid in (?, ?, ?) and fstate = 'completed'",
                event + 1, event + 2, event + 3));
        Thread.sleep(1000); // the statistics count whole seconds before now
        // Counts completed jobs per subscription into t_evt_jobstatistics; the send-message
        // subscription ran once, hence 1.
        new EventCenterStatisticsTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(1, first("select fjobcurrentcount from t_evt_jobstatistics where fsubscription = ? and fjobstate = 'completed'", event + 3));
    }

    /** A message for a job whose root runs elsewhere is dropped, and the running root keeps its mark. */
    @Test
    void aJobDroppedWhileItsRootRunsLeavesTheRootMarkedAsRunning() {
        long event = 9711L;
        sql("insert into t_evt_event (fid, fnumber, fstatus, ftype) values (?, 'claim_held', '1', 'custom')", event);
        subscribe(event + 1, event, "claim_held", CUSTOM, "held", null);
        // The trigger queues the job; peek reads it without removing it, so consume() still
        // delivers the same message.
        engine.getRuntimeService().triggerCustomEvent("claim_held", "14050");
        Long root = ((EvtJobEntity) MQFactory.get().getQueue("workflow", "kd.bos.bec.engine.job_queue").peek()).getRootJobId();
        // Marks the job's root as currently executing before the consumer sees the message.
        WfCacheHelper.putCurrentExecuteRootJob(root);
        try {
            consume();
            assertFalse(calls.contains("held"));
            assertTrue(WfCacheHelper.isCurrentExecutingJob(root));
        } finally {
            // The mark is removed in finally so it does not outlive this test, even when an
            // assertion fails.
            WfCacheHelper.removeCurrentExecuteRootJob(root);
        }
    }

    /** The subscription's error strategy: retry as a timer job, else a dead letter; moved back it runs with its subscription's settings of now. */
    @Test
    void aFailingServiceJobEndsAsDeadLetterAndRunsAgainOnceMovedBack() {
        long event = 1890000000000000020L;
        sql("insert into t_evt_event (fid, fnumber, fstatus, ftype) values (?, 'claim_paid', '1', 'custom')", event);
        // The first two subscriptions have no error strategy and the third has "retry"; all three
        // configs start with "fail", so every first run throws.
        subscribe(event + 1, event, "claim_paid", CUSTOM, "fail-mended", null);
        subscribe(event + 2, event, "claim_paid", CUSTOM, "fail-moved", null);
        subscribe(event + 3, event, "claim_paid", CUSTOM, "fail-retried", "retry");

        engine.getRuntimeService().triggerCustomEvent("claim_paid", "2002");
        consume();
        // The retried subscription's failure becomes a timer job whose fretries reads 2 after the
        // single run consume() gave it.
        assertEquals(2, first("select fretries from t_evt_timerjob where fexecutionid = ?", event + 3));
        List<Long> deadLetters = new ArrayList<>();
        // Collects the dead-letter ids of the two subscriptions without a strategy, to be moved
        // back below.
        DB.query(DBRoute.workflow, "select fid from t_evt_deadletterjob where fexecutionid in (?, ?)", new Object[] {event + 1, event + 2}, rs -> {
            while (rs.next()) {
                deadLetters.add(rs.getLong(1));
            }
            return null;
        });
        assertEquals(2, deadLetters.size());

        // Before moving back, the first subscription's config becomes "mended" so Service no
        // longer throws, and the second subscription now names the send-message service.
        sql("update t_evt_subscription set fserviceconfig = 'mended' where fid = ?", event + 1);
        sql("update t_evt_subscription set fservice = ? where fid = ?", SEND_MESSAGE, event + 2);
        for (Long deadLetter : deadLetters) {
            // Each dead letter is moved back to an executable job, which the following consume()
            // hands to the consumer.
            engine.getManagementService().revokDeadLetterEventJob(deadLetter);
        }
        consume();
        assertTrue(calls.contains("mended"));
        // The mended job ran, as calls shows, and left the dead-letter table.
        assertEquals(0, first("select count(*) from t_evt_deadletterjob where fexecutionid = ?", event + 1));
        // the job whose subscription now names another service is refused and stays a dead letter
        assertEquals(1, first("select count(*) from t_evt_deadletterjob where fexecutionid = ?", event + 2));
    }

    /** The plugin service runs the plugin its subscription names; a plugin that throws follows the error strategy. */
    @Test
    void aPluginServiceRunsThePluginOfItsSubscription() {
        long event = 1890000000000000040L, plugin = 1890000000000000003L;
        // A third service whose implementation is the engine's plugin handler; the subscription
        // config below names Plugin by its class.
        sql("MERGE INTO t_evt_service (fid, fnumber, fstatus, fimplementation) KEY (fid) VALUES (?, 'plugin', '1', ?)", plugin,
                "kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler");
        sql("insert into t_evt_event (fid, fnumber, fstatus, ftype) values (?, 'order_paid', '1', 'custom')", event);
        subscribe(event + 1, event, "order_paid", plugin, "{\"class\":\"" + Plugin.class.getName() + "\"}", null);
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        // Two triggers on one subscription: the first completes and the second makes Plugin throw.
        service.triggerEventSubscribe("order_paid", "{\"businesskey\":\"2003\"}");
        service.triggerEventSubscribe("order_paid", "{\"businesskey\":\"fail\"}");
        consume();
        assertTrue(calls.contains("plugin {\"businesskey\":\"2003\"}") && calls.contains("plugin {\"businesskey\":\"fail\"}"));
        // With no error strategy, the failing run becomes a dead letter while the other completes,
        // one row each.
        assertEquals(1, first("select count(*) from t_evt_jobrecord where fexecutionid = ? and fstate = 'completed'", event + 1));
        assertEquals(1, first("select count(*) from t_evt_deadletterjob where fexecutionid = ?", event + 1));
    }

    /** A job that failed once and then ran again leaves no log of either try once cleaned past the retention. */
    @Test
    void finishedEventJobsPastTheRetentionAreCleanedUpWithTheirLogs() {
        long event = 1890000000000000050L;
        sql("insert into t_evt_event (fid, fnumber, fstatus, ftype) values (?, 'claim_closed', '1', 'custom')", event);
        // "once" fails on its first run only, and "retry" turns that failure into a timer job
        // instead of a dead letter.
        subscribe(event + 1, event, "claim_closed", CUSTOM, "once", "retry");
        engine.getRuntimeService().triggerCustomEvent("claim_closed", "2004");
        consume();
        // Sets the timer's due date one second in the past, so the due-timer query below returns
        // it now.
        sql("update t_evt_timerjob set fduedate = ? where fexecutionid = ?", new Date(System.currentTimeMillis() - 1000), event + 1);
        // Does by hand what the timer scheduler does: inside a command context, fetch the first
        // page of up to 10 due timers and move each back to an executable job.
        executor().execute(context -> {
            for (EvtTimerJobEntity timer : context.getEvtJobManager().findEvtTimerJobsToExecute(new Page(0, 10))) {
                context.getEvtJobManager().moveEvtTimerJobToExecutableJob(timer, new StringBuilder());
            }
            return null;
        });
        // On the second run the count of "once" in calls reaches 2, so Service returns and the job
        // completes.
        consume();
        assertEquals(1, first("select count(*) from t_evt_jobrecord where fexecutionid = ? and fstate = 'completed'", event + 1));
        // One log row per try: the failed run and the completed one.
        assertEquals(2, first("select count(*) from t_evt_log where fsubscribeid = ?", event + 1));
        // Ages every job record by 40 days, beyond the retention the delete command applies, so it
        // removes this record together with its logs.
        sql("update t_evt_jobrecord set fcreatedate = ?", new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
        executor().execute(new DeleteFinishedEvtJobCmd());
        assertEquals(0, first("select count(*) from t_evt_jobrecord where fexecutionid = ?", event + 1));
        assertEquals(0, first("select count(*) from t_evt_log where fsubscribeid = ?", event + 1));
    }

    /**
     * Inserts an enabled subscription numbered "s" plus its id. Config and errorStrategy are
     * stored as given, null included, and tests read results back by this id in fexecutionid or
     * fsubscribeid.
     */
    private static void subscribe(long id, long event, String eventNumber, long service, String config, String errorStrategy) {
        sql("insert into t_evt_subscription (fid, fnumber, fevent, feventnumber, fservice, fserviceconfig, ferrorstrategy, fstatus) values (?, ?, ?, ?, ?, ?, ?, '1')",
                id, "s" + id, event, eventNumber, service, config, errorStrategy);
    }

    /** Hands the queued event jobs to the consumer, as the platform's queue does, until none is left. */
    private static void consume() {
        Queue<Object> queue = MQFactory.get().getQueue("workflow", "kd.bos.bec.engine.job_queue");
        // Polls rather than iterating, so jobs queued while earlier ones run are drained as well;
        // the loop stops when poll returns null.
        for (Object job = queue.poll(); job != null; job = queue.poll()) {
            // Uses a fresh consumer for each message; the callback passed last does nothing with
            // the id it gets.
            new BizEventConsumer().onMessage(job, "message", false, id -> { });
        }
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.workflow, sql, params);
    }

    private static long first(String sql, Object... params) {
        // Returns the first column of the first row, or -1 when there is no row, so a missing row
        // never equals an expected count such as 0.
        return DB.query(DBRoute.workflow, sql, params, rs -> rs.next() ? rs.getLong(1) : -1L);
    }
}
