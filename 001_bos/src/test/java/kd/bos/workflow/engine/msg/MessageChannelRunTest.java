/*
 * Drives a workflow engine end to end against a recording message channel and asserts exactly
 * which to-do, check and message calls reach it. setUp saves users, a channel row naming Recorder
 * as its service class, message types routed to that channel and a relation definition. It then
 * registers the workflow job handler, refreshes the running engine's channel config and deploys a
 * two-node approval model. Each test derives variants of MODEL by string replacement, starts
 * instances, and acts as a user by setting the RequestContext user id. It then compares the lines
 * Recorder appended to the shared CALLS list, which is cleared before every test; timer behaviour
 * is reached by backdating t_wf_timerjob rows and running AcquireTimerJobsTask directly.
 */
package kd.bos.workflow.engine.msg;

import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
import static kd.bos.workflow.engine.impl.EngineRunSupport.entryBill;
import static kd.bos.workflow.engine.impl.EngineRunSupport.executor;
import static kd.bos.workflow.engine.impl.EngineRunSupport.participants;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startProcess;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.workflow.api.TaskController;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireTimerJobsTask;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.CheckToDoJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.cmd.SendTextMessageForNodeCmd;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.handler.SysNoticeServiceHandler;
import kd.bos.workflow.engine.msg.handler.YunzhijiaServiceHandler;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFMessageServiceException;

/** An enabled channel row: the engine loads it, sends a new task's to-do through it, deals it on completion, deletes and sends again on a withdraw, checks it when due, and sends notices, circulations and reminders. */
class MessageChannelRunTest {

    /**
     * A JSON process model: a start signal event, flow f1 to user task audit (Approve), flow f2 to
     * user task audit2 (Review), and flow f3 to a none end event. Both tasks allow to-dos and name
     * their processing pages, and audit carries a circulate model with only circulatewhenmatch.
     * Tests rewrite it with String.replace, so each searched fragment must match this text
     * exactly, property order included; a fragment that is not found leaves the model unchanged
     * without any error. Replacing msgrun gives each variant its own process key.
     */
    private static final String MODEL = "{\"resourceId\":\"proc1\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"process_id\":\"msgrun\",\"name\":\"Msg\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit\"}},"
            + "{\"resourceId\":\"audit\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"Approve\",\"allowsendtodo\":true,"
            + "\"circulatemodel\":{\"circulatewhenmatch\":true},\"billsetting\":{},\"processingpage\":\"wf_approvalpage_bac\","
            + "\"processingmobilepage\":\"wf_approvalpagemobile_bac\"},\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit2\"}},"
            + "{\"resourceId\":\"audit2\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"Review\",\"allowsendtodo\":true,\"billsetting\":{},"
            + "\"processingpage\":\"wf_approvalpage_bac\",\"processingmobilepage\":\"wf_approvalpagemobile_bac\"},"
            + "\"outgoing\":[{\"resourceId\":\"f3\"}]},"
            + "{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}]}";

    /**
     * Each Recorder call appends one line here, such as "create [7, 8]" for a to-do or
     * "circulation [8] ..." for a message. It is static because Recorder instances are made from
     * the class name stored in the channel row, not by the test. It is copy-on-write so appends
     * made while jobs run and reads made by assertions do not interfere.
     */
    static final List<String> CALLS = new CopyOnWriteArrayList<>();
    /** The end of a node notice row sent to user 8 (the notice panel's grid row). */
    private static final String TO8 = ",\"notify\":true,\"notifyType\":\"recorder\",\"receiver\":[{\"type\":\"person\",\"value\":\"8\"}]}]";
    /**
     * One engine, started in setUp, serves every test, and instances and deployments pile up
     * across tests; that is why the queries below filter on the test's own business key.
     */
    private static ProcessEngine engine;
    /**
     * Deployed version of the msgrun process, used by start() for every msgrun instance.
     */
    private static String version;
    /**
     * Channel configs of a second engine built after the channel row was saved, kept to show that
     * enabled rows are read at startup.
     */
    private static List<MessageServiceConfig> loadedAtStart;

    /** A channel that records what the engine hands it. */
    public static class Recorder extends AbstractMessageServiceHandler {
        public void createToDo(MessageContext ctx, ToDoInfo info) {
            CALLS.add("create " + info.getUserIds());
        }

        public void dealToDo(MessageContext ctx, ToDoInfo info) {
            CALLS.add("deal " + info.getUserIds());
        }

        public void deleteToDo(MessageContext ctx, ToDoInfo info) {
            CALLS.add("delete " + info.getUserIds());
        }

        public void sendMessage(MessageContext ctx, MessageInfo message) {
            CALLS.add(message.getTplScene() + " " + message.getUserIds() + " " + message.getMessageContent().getLocaleValue());
        }

        public void checkTodo(MessageContext ctx, ToDoInfo info) {
            CALLS.add("check " + info.getUserIds());
        }

        /**
         * Reports that the channel supports checks; the check-job test expects its dealt to-do to
         * come back here through checkTodo.
         */
        public boolean canCheck() {
            return true;
        }
    }

    @BeforeAll
    static void setUp() {
        engine = startEngine("1");
        // Users 7 (with open id o7, which only the last test reads) and 8, the enabled channel
        // 77001 numbered recorder with Recorder as its service class, and two message types that
        // both list 77001 as their channel.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_user", 7L, "enable", "1", "useropenid", "o7"), row("bos_user", 8L, "enable", "1"),
            row("msg_channel", 77001L, "number", "recorder", "enable", "1", "serviceclass", Recorder.class.getName()),
            row("msg_type", 77101L, "number", "task", "channels", "77001"), row("msg_type", 77102L, "number", "message", "channels", "77001")});
        // the relation "self" a node notice names its task's receivers by (PROC_currentParticipant)
        DynamicObject relation = row("wf_cooperation_def", 78001L, "number", "rel", "servicename", "adminOrgService");
        // addNew on the fresh collection creates entry 0, so get(0) on the next line sets
        // apimethod on the same entry. Notice receivers later name this row by reporttype "rel"
        // (its number) and personrelation "self".
        relation.getDynamicObjectCollection("relationtypeentry").addNew().set("reltypenum", "self");
        relation.getDynamicObjectCollection("relationtypeentry").get(0).set("apimethod", "parseSelf");
        SaveServiceHelper.save(new DynamicObject[] {relation});
        // The implementation type is needed because WfJobHandler is built from it.
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) engine.getProcessEngineConfiguration();
        // an engine started now loads the enabled channels; the running one is refreshed, as when a row is saved
        loadedAtStart = new ProcessEngineConfigurationImpl().buildProcessEngine().getProcessEngineConfiguration().getMessageService()
                .getMessageServiceConfigs();
        // Lets JobClient dispatch WORKFLOW jobs to a handler bound to this engine's configuration;
        // the timer and asynchronous notice tests rely on those jobs running.
        JobClient.register(JobType.WORKFLOW, new WfJobHandler(configuration));
        configuration.refreshAccountConfig();
        // Deployed after the refresh, so the running engine already knows the recorder channel
        // when later instances create to-dos.
        version = deploy("msgrun", MODEL);
    }

    @BeforeEach
    void clear() {
        // Gives each test an empty log; several tests clear it again after setup steps whose to-do
        // creates they do not assert.
        CALLS.clear();
    }

    /**
     * Starts msgrun for a bill id with audit assigned to the given users (a comma list such as
     * "7,8") and audit2 always to user 8. The returned task is the one the tests complete next,
     * and its to-do create is already in CALLS when this returns.
     */
    private static TaskEntity start(String billId, String users) {
        return startProcess(billId, "msgrun", version, participants("audit", users, "audit2", "8"));
    }

    @Test
    void aNewTaskSendsItsToDoThroughTheChannelAndCompletingDealsItAndDeletesTheOthers() {
        // The engine built in setUp loaded the recorder channel at startup, and the running engine
        // reports it as enabled.
        assertTrue(loadedAtStart.stream().anyMatch(c -> "recorder".equals(c.getServiceKey())));
        assertTrue(WfConfigurationUtil.isEnabled("recorder"));
        // Two participants yield a single create naming both, in participant order: [7, 8].
        TaskEntity task = start("2001", "7,8");
        assertEquals(Collections.singletonList("create [7, 8]"), CALLS);
        // complete runs as the context user, so the context is set to 7 and put back to 1 for the
        // tests that follow.
        RequestContext.get().setUserId("7");
        engine.getTaskService().complete(task.getId(), 7L, null);
        RequestContext.get().setUserId("1");
        // the other participant's to-do is deleted
        assertEquals(new HashSet<>(Arrays.asList("deal [7]", "delete [8]")), new HashSet<>(CALLS.subList(1, 3)));
    }

    /** A batch of tasks dealt synchronously deals the to-do of each task, not of the first only. */
    @Test
    void aBatchDealtSynchronouslyDealsTheToDoOfEachTask() {
        // User 9731 must exist and be enabled before he can be assigned the two audit tasks.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_user", 9731L, "enable", "1")});
        List<Long> ids = Arrays.asList(start("14130", "9731").getId(), start("14131", "9731").getId());
        // Drops the two create lines so the log holds only what the batch sends.
        CALLS.clear();
        executor().execute(commandContext -> {
            // Task entities are looked up inside the command context and dealt as one batch for
            // user 9731. With two tasks, one deal line per task is expected, so the assertion
            // fails if only the first is dealt.
            commandContext.getMessageService().batchDealToDo(ids.stream().map(commandContext.getTaskEntityManager()::findById)
                .collect(Collectors.toList()), 9731L, false);
            return null;
        });
        assertEquals(Arrays.asList("deal [9731]", "deal [9731]"), CALLS);
    }

    @Test
    void aWithdrawDeletesTheNextTasksToDoAndSendsTheRestoredTasksAgain() {
        TaskEntity task = start("2004", "7");
        RequestContext.get().setUserId("7");
        // Completing moves the instance on to audit2, which creates a to-do for 8.
        engine.getTaskService().complete(task.getId(), 7L, null);
        CALLS.clear();
        engine.getTaskService().withdrawTask(task.getId(), null, 7L);
        RequestContext.get().setUserId("1");
        // Traced order: audit2's to-do for 8 is deleted, then a delete for 7, then the restored
        // audit task's to-do is created for 7 again.
        assertEquals(Arrays.asList("delete [8]", "delete [7]", "create [7]"), CALLS);
    }

    @Test
    void aDealtToDoIsCheckedByTheChannelWhenItsCheckJobFallsDue() {
        TaskEntity task = start("2003", "7");
        RequestContext.get().setUserId("7");
        engine.getTaskService().complete(task.getId(), 7L, null);
        RequestContext.get().setUserId("1");
        CALLS.clear();
        // An acquisition before backdating must record nothing, which shows the check waits for
        // its job's due date.
        new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
        assertTrue(CALLS.isEmpty(), String.valueOf(CALLS));
        // Backdates only this bill's check job, found by CheckToDoJobHandler.TYPE and business key
        // 2003, to one second ago, so the next acquisition treats it as due.
        DB.execute(DBRoute.workflow, "UPDATE t_wf_timerjob SET fduedate = ? WHERE fhandlertype = ? AND fbusinesskey = ?",
                new Object[] {new Date(System.currentTimeMillis() - 1000L), CheckToDoJobHandler.TYPE, "2003"});
        new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
        // Exactly one check, for user 7, who dealt the to-do.
        assertEquals(Collections.singletonList("check [7]"), CALLS);
    }

    /** A node's time limit sends its warning to the task's handler, with the text of a config no time control matches, or of content without a title. */
    @Test
    void aNodesTimeLimitSendsItsMessageToTheTasksHandler() {
        // Adds warning and alarm types on the recorder channel so the time-limit messages have a
        // route to it.
        SaveServiceHelper.save(new DynamicObject[] {row("msg_type", 40101L, "number", "warning", "channels", "77001"),
            row("msg_type", 40102L, "number", "alarm", "channels", "77001")});
        // Two configs, escaped to sit as a JSON string inside the model string. The first has an
        // empty notifyType and plain content n:late. The second names afterDuration and gives its
        // content as a JSON object with only a zh_CN entry, n:later, and no title.
        String[][] bills = {{"14321", "{\\\"notifyType\\\":\\\"\\\",\\\"msgContent\\\":\\\"n:late\\\"}"},
            {"14322", "{\\\"notifyType\\\":\\\"afterDuration\\\",\\\"msgContent\\\":\\\"{\\\\\\\"content\\\\\\\":{\\\\\\\"zh_CN\\\\\\\":\\\\\\\"n:later\\\\\\\"}}\\\"}"}};
        for (String[] bill : bills) {
            // Each bill gets its own process key. audit gains a one-minute fixed expire model with
            // one afterDuration control of zero duration, whose sendMessageExpire operation
            // carries the config above.
            String version = deploy("msgexpire" + bill[0], MODEL.replace("msgrun", "msgexpire" + bill[0]).replace("\"name\":\"Approve\",",
                "\"expiremodel\":{\"expirebtn\":true,\"expiretime\":\"1\",\"expiretype\":\"fixedValue\",\"timeunit\":\"m\",\"timecontrols\":[{\"controltype\":"
                + "\"afterDuration\",\"timetype\":\"minute\",\"duration\":0,\"operation\":{\"operationnumber\":\"sendMessageExpire\",\"config\":\"" + bill[1]
                + "\"}}]},\"name\":\"Approve\","));
            startProcess(bill[0], "msgexpire" + bill[0], version, participants("audit", "7", "audit2", "8"));
            // Backdates every timer job of this bill, so one acquisition fires both instances'
            // time controls.
            DB.execute(DBRoute.workflow, "UPDATE t_wf_timerjob SET fduedate = ? WHERE fbusinesskey = ?",
                new Object[] {new Date(System.currentTimeMillis() - 1000L), bill[0]});
        }
        // Drops the to-do creates of both starts.
        CALLS.clear();
        new AcquireTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
        // Only lines containing " n:" are kept, then sorted because the two jobs' order is not
        // fixed. "n:late" sorts before "n:later" as its prefix. Both go to user 7, audit's
        // handler, with no template scene.
        assertEquals(Arrays.asList("null [7] n:late", "null [7] n:later"), CALLS.stream().filter(c -> c.contains(" n:")).sorted().collect(Collectors.toList()));
    }

    @Test
    void aSystemNoticeShowsTheMessagesTextsAndNeedsReceiversOrAll() {
        List<String> pushes = new CopyOnWriteArrayList<>();
        // Captures the records of PushServiceHelper's java.util.logging logger; the system notice
        // handler's push is seen only through this message text.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                pushes.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger(PushServiceHelper.class.getName()).addHandler(handler);
        MessageInfo message = new MessageInfo();
        message.setMessageTitle(new LocaleString("Notice"));
        message.setMessageContent(new LocaleString("Office closed"));
        message.getParams().put("systemNotice", Collections.singletonMap("showType", "1"));
        message.setUserIds(Collections.singletonList(8L));
        new SysNoticeServiceHandler().sendMessage(new MessageContext(), message);
        // The handler is removed before asserting, so the throwing call below adds nothing to
        // pushes.
        Logger.getLogger(PushServiceHelper.class.getName()).removeHandler(handler);
        // The first captured push must carry both the title and the content of the message.
        assertTrue(pushes.get(0).contains("title=Notice") && pushes.get(0).contains("content=Office closed"), pushes.get(0));
        // With the receiver list emptied and nothing else changed, sendMessage must throw
        // WFMessageServiceException instead of pushing.
        message.setUserIds(Collections.emptyList());
        assertThrows(WFMessageServiceException.class, () -> new SysNoticeServiceHandler().sendMessage(new MessageContext(), message));
    }

    @Test
    void circulationSendsTheTaskLinkToTheReceiversButNotToTheSender() {
        TaskEntity task = start("2002", "7");
        CALLS.clear();
        // Circulating to user 7, who is also the sender, is refused with issuccess false and sends
        // nothing.
        Map<String, Object> refused = engine.getTaskService().taskCirculation(task.getId(), Collections.singletonList(7L), new LocaleString("read"), 7L);
        assertEquals(Boolean.FALSE, refused.get("issuccess"));
        Map<String, Object> sent = engine.getTaskService().taskCirculation(task.getId(), Collections.singletonList(8L), new LocaleString("read"), 7L);
        assertEquals(Boolean.TRUE, sent.get("issuccess"), String.valueOf(sent));
        // Only the circulation to 8 reaches the channel: one line with scene circulation,
        // receivers [8] and the suggestion text read.
        assertEquals(1, CALLS.size(), String.valueOf(CALLS));
        assertTrue(CALLS.get(0).startsWith("circulation [8] ") && CALLS.get(0).contains("read"), CALLS.get(0));
    }

    @Test
    void aNodeCirculatesToItsReceiversWithItsSuggestionOnItsTriggerDecisionOnly() {
        // Adds a circulate rule to audit: on decision Consent, send suggestion read to person 8.
        String model = MODEL.replace("{\"circulatewhenmatch\":true}",
            "{\"circulatewhenmatch\":true,\"circulate\":{\"trigger\":\"Consent\",\"suggestion\":\"read\",\"participant\":[{\"type\":\"person\",\"value\":\"8\"}]}}");
        String circulating = deploy("msgcirc", model.replace("msgrun", "msgcirc"));
        TaskEntity agreed = startProcess("2011", "msgcirc", circulating, participants("audit", "7", "audit2", "8"));
        TaskEntity rejected = startProcess("2012", "msgcirc", circulating, participants("audit", "7", "audit2", "8"));
        CALLS.clear();
        RequestContext.get().setUserId("7");
        // The Reject completion runs first; it must add no circulation line.
        engine.getTaskService().complete(rejected.getId(), 7L, new HashMap<>(Map.of("auditNumber", "Reject")));
        engine.getTaskService().complete(agreed.getId(), 7L, new HashMap<>(Map.of("auditNumber", "Consent")));
        RequestContext.get().setUserId("1");
        List<String> circulations = CALLS.stream().filter(c -> c.startsWith("circulation")).collect(Collectors.toList());
        // Of the two completions only the Consent one circulated.
        assertEquals(1, circulations.size(), String.valueOf(CALLS));
        assertTrue(circulations.get(0).startsWith("circulation [8] ") && circulations.get(0).contains("read"), circulations.get(0));
        // a joint audit circulates once, as the node, when its vote passes with the trigger's decision
        String joint = deploy("msgjoint", model.replace("msgrun", "msgjoint").replace("\"UserTask\"},\"properties\":{\"name\":\"Approve\",",
            "\"YunzhijiaTask\"},\"properties\":{\"name\":\"Approve\",\"dountersign\":{\"businessModel\":\"passByOne\"},\"decisionoptions\":[{\"number\":\"Consent\",\"audittype\":\"approve\"}],"));
        startProcess("2013", "msgjoint", joint, participants("audit", "7,8", "audit2", "8"));
        CALLS.clear();
        RequestContext.get().setUserId("7");
        // Completes, as user 7, a member task of bill 2013 (member tasks have parenttaskid > 0)
        // with Consent approve, which passes the node.
        engine.getTaskService().complete(QueryServiceHelper.queryOne("wf_task", "id", new QFilter[] {new QFilter("businesskey", "=", "2013"),
            new QFilter("parenttaskid", ">", 0L)}).getLong("id"), 7L, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
        RequestContext.get().setUserId("1");
        // One circulation to 8 for the node, though it had two members.
        assertEquals(1, CALLS.stream().filter(c -> c.startsWith("circulation [8] ")).count(), String.valueOf(CALLS));
    }

    /** A node's notices (its inMsg and outMsg, as the notice panel or the wizard writes them) go out as it is entered and left, a notice node's as it is passed. */
    @Test
    void aNodesNoticesGoOutAsItIsEnteredAndLeftAndANoticeNodeSendsItsOwn() {
        // audit gets an inMsg on start and an outMsg on end, both to 8 through TO8. Flow f2 is
        // redirected to a NotifyTask tell with its own start notice, which flows on to audit2
        // through f4. The first inMsg spells its event key sendEvt and the others sendevt. deploy
        // is given the wf_entrybill entity here, and a bill of that entity is saved before the
        // start.
        String version = deploy("msgnotice", MODEL.replace("msgrun", "msgnotice")
            .replace("\"name\":\"Approve\",", "\"name\":\"Approve\",\"inMsg\":[{\"sendEvt\":\"start\",\"content\":\"n:in {model.billno}\"" + TO8
                + ",\"outMsg\":[{\"sendevt\":\"end\",\"content\":\"n:out {model.billno}\"" + TO8 + ",")
            .replace("\"target\":{\"resourceId\":\"audit2\"}}", "\"target\":{\"resourceId\":\"tell\"}},{\"resourceId\":\"tell\",\"stencil\":{\"id\":"
                + "\"NotifyTask\"},\"properties\":{\"inMsg\":[{\"sendevt\":\"start\",\"content\":\"n:tell\"" + TO8 + "},\"outgoing\":[{\"resourceId\":\"f4\"}]},"
                + "{\"resourceId\":\"f4\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit2\"}}"), "AuditFlow", "wf_entrybill", null);
        // Saves bill 2031, whose billno fills {model.billno}; the assertion expects EX2031.
        entryBill(2031L, "10");
        TaskEntity task = startProcess("2031", "msgnotice", version, participants("audit", "7", "audit2", "8"));
        RequestContext.get().setUserId("7");
        engine.getTaskService().complete(task.getId(), 7L, new HashMap<>(Map.of("auditNumber", "Consent")));
        RequestContext.get().setUserId("1");
        // Order: audit's start notice when the instance starts, its end notice when it is
        // completed, then tell's as the flow passes it. The filter drops the to-do lines.
        assertEquals("[null [8] n:in EX2031, null [8] n:out EX2031, null [8] n:tell]", CALLS.stream().filter(c -> c.contains(" n:")).collect(Collectors.toList()).toString());
    }

    /** A node's notice sent synchronously goes out at once through its channel, as an async one does through its job. */
    @Test
    void aNodesNoticeSentSynchronouslyGoesOutAtOnce() {
        // audit's only notice has event sync, so only a send asked for with that event picks it
        // up.
        String version = deploy("msgsync", MODEL.replace("msgrun", "msgsync").replace("\"name\":\"Approve\",",
            "\"name\":\"Approve\",\"inMsg\":[{\"sendevt\":\"sync\",\"content\":\"n:sync\"" + TO8 + ","));
        TaskEntity task = startProcess("14320", "msgsync", version, participants("audit", "7", "audit2", "8"));
        CALLS.clear();
        // The command runs directly in a command context. It reads audit's inMsg from the deployed
        // definition of the running instance and sends those with event sync for the instance's
        // execution.
        executor().execute(commandContext -> {
            List<MessageSendModel> notices = ((UserTask) ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
                task.getProcessInstanceId(), "audit")).getInMsg();
            new SendTextMessageForNodeCmd(commandContext.getExecutionEntityManager().findById(task.getExecutionId()), "audit", notices, "sync", false)
                .execute(commandContext);
            return null;
        });
        // Exactly one line right after the command returns shows the notice went out without
        // waiting for a job.
        assertEquals(Arrays.asList("null [8] n:sync"), CALLS);
    }

    /** A call activity's notices (its message tab's inMsg and outMsg) go out as it is entered and left, as a task node's. */
    @Test
    void aCallActivitysNoticesGoOutAsItIsEnteredAndLeft() {
        // Flow f2 now enters a call activity bound by definition to process key msgcallee. It has
        // start and end notices to 8 and flows on to audit2 through fc.
        String version = deploy("msgcall", MODEL.replace("msgrun", "msgcall").replace("\"target\":{\"resourceId\":\"audit2\"}}", "\"target\":{\"resourceId\":"
            + "\"call\"}},{\"resourceId\":\"call\",\"stencil\":{\"id\":\"CallActivity\"},\"properties\":{\"name\":\"Sub\",\"calledway\":\"bindByProdefId\","
            + "\"callProcessNumber\":\"msgcallee\",\"inMsg\":[{\"sendevt\":\"start\",\"content\":\"n:callin {model.billno}\"" + TO8 + ",\"outMsg\":[{\"sendevt\":"
            + "\"end\",\"content\":\"n:callout {model.billno}\"" + TO8 + "},\"outgoing\":[{\"resourceId\":\"fc\"}]},{\"resourceId\":\"fc\",\"stencil\":"
            + "{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"audit2\"}}"), "AuditFlow", "wf_entrybill", null);
        // Bill 8690 supplies the billno that fills both notices, EX8690.
        entryBill(8690L, "10");
        TaskEntity task = startProcess("8690", "msgcall", version, participants("audit", "7", "audit2", "8"));
        RequestContext.get().setUserId("7");
        engine.getTaskService().complete(task.getId(), 7L, new HashMap<>(Map.of("auditNumber", "Consent")));
        RequestContext.get().setUserId("1");
        // the address job, refused here without the licence, is done with; the waiting call activity is jumped on from
        DB.execute(DBRoute.workflow, "DELETE FROM t_wf_timerjob WHERE fbusinesskey = ?", new Object[] {"8690"});
        // The jump between call and audit2 leaves the call activity, which is when its end notice
        // goes out.
        engine.getManagementService().jumpToNode(task.getProcessInstanceId(), "audit2", "call");
        // callin went out as the call activity was entered after audit's completion, and callout
        // on the jump.
        assertEquals("[null [8] n:callin EX8690, null [8] n:callout EX8690]", CALLS.stream().filter(c -> c.contains(" n:")).collect(Collectors.toList()).toString());
    }

    /** A node's notice on its task's arrival goes out then (a joint audit's once its members' tasks are in), one on a decision as it is left with it. */
    @Test
    void aNodesNoticesGoOutAsItsTaskArrivesAndAsItIsLeftWithTheirDecision() {
        // audit sends n:arrived when its task is received and n:agreed when it is left with
        // Consent. audit2 becomes an all-vote joint audit that sends n:joint once its members'
        // tasks are received.
        String version = deploy("msgdecided", MODEL.replace("msgrun", "msgdecided")
            .replace("\"name\":\"Approve\",", "\"name\":\"Approve\",\"inMsg\":[{\"sendevt\":\"taskReceived\",\"content\":\"n:arrived {model.billno}\"" + TO8
                + ",\"outMsg\":[{\"sendevt\":\"Consent\",\"content\":\"n:agreed {model.billno}\"" + TO8 + ",")
            .replace("\"UserTask\"},\"properties\":{\"name\":\"Review\",", "\"YunzhijiaTask\"},\"properties\":{\"name\":\"Review\",\"dountersign\":"
                + "{\"businessModel\":\"allVote\"},\"inMsg\":[{\"sendevt\":\"taskReceived\",\"content\":\"n:joint {model.billno}\"" + TO8 + ","), "AuditFlow", "wf_entrybill", null);
        entryBill(2035L, "10");
        entryBill(2036L, "10");
        // Both instances get audit2 members 7 and 8.
        TaskEntity agreed = startProcess("2035", "msgdecided", version, participants("audit", "7", "audit2", "7,8"));
        TaskEntity rejected = startProcess("2036", "msgdecided", version, participants("audit", "7", "audit2", "7,8"));
        RequestContext.get().setUserId("7");
        // The rejected bill is completed first. Its flow still goes on to audit2, so its joint
        // notice comes before the agreed bill's notices.
        engine.getTaskService().complete(rejected.getId(), 7L, new HashMap<>(Map.of("auditNumber", "Reject")));
        engine.getTaskService().complete(agreed.getId(), 7L, new HashMap<>(Map.of("auditNumber", "Consent")));
        for (DynamicObject member : QueryServiceHelper.query("wf_task", "id", new QFilter[] {new QFilter("businesskey", "=", "2035"),
                new QFilter("parenttaskid", ">", 0L)})) {
            // Each member's user comes from wf_participant and is set as context user before
            // completing, so the vote is cast as him.
            long user = QueryServiceHelper.queryOne("wf_participant", "userid", new QFilter[] {new QFilter("taskid", "=", member.getLong("id"))}).getLong("userid");
            RequestContext.get().setUserId(String.valueOf(user));
            engine.getTaskService().complete(member.getLong("id"), user, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
        }
        RequestContext.get().setUserId("1");
        // Traced: both arrived notices at the starts; joint for 2036 after its Reject, with no
        // agreed notice; agreed then joint for 2035 after its Consent. The members' votes add
        // nothing.
        assertEquals("[null [8] n:arrived EX2035, null [8] n:arrived EX2036, null [8] n:joint EX2036, null [8] n:agreed EX2035, null [8] n:joint EX2035]",
            CALLS.stream().filter(c -> c.contains(" n:")).collect(Collectors.toList()).toString());
    }

    /**
     * A joint audit's notice on its task's arrival goes out once its members' tasks are in, before anyone votes, to the
     * members who received them (the task receivers); a member skipped as a repeat approver counts as his agree.
     */
    @Test
    void aJointAuditsTaskReceivedNoticeGoesToItsMembersOnceTheirTasksArrive() {
        // User 9 is needed as a member in the first case.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_user", 9L, "enable", "1")});
        String options = "\"decisionoptions\":[{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\"}],";
        // Each row holds the bill, vote model, audit2 members and expected receivers. With
        // passByOne and members 8,9 both receive. With allVote and 7,8, user 7 already approved
        // audit and is skipped as a repeat approver, so only [8] receives.
        for (String[] bill : new String[][] {{"2041", "passByOne", "8,9", "[8, 9]"}, {"2042", "allVote", "7,8", "[8]"}}) {
            // audit becomes an AuditTask with an Agree option. audit2 becomes a joint audit with
            // repeat approvers skipped and a taskReceived notice. The notice's receiver is the
            // self relation of PROC_currentParticipant, resolved through the rel definition saved
            // in setUp.
            String joint = deploy("msgjointin" + bill[0], MODEL.replace("msgrun", "msgjointin" + bill[0]).replace("\"UserTask\"},\"properties\":{\"name\":\"Approve\",",
                "\"AuditTask\"},\"properties\":{" + options + "\"name\":\"Approve\",").replace("\"UserTask\"},\"properties\":{\"name\":\"Review\",", "\"YunzhijiaTask\"},"
                + "\"properties\":{" + options + "\"repeaterbtn\":true,\"repeaterModel\":\"skip\",\"dountersign\":{\"businessModel\":\"" + bill[1] + "\"},\"inMsg\":"
                + "[{\"sendevt\":\"taskReceived\",\"content\":\"n:received\",\"notify\":true,\"notifyType\":\"recorder\",\"receiver\":[{\"type\":\"relation\","
                + "\"referenceperson\":\"PROC_currentParticipant\",\"personrelation\":\"self\",\"reporttype\":\"rel\"}]}],\"name\":\"Review\","));
            TaskEntity task = startProcess(bill[0], "msgjointin" + bill[0], joint, participants("audit", "7", "audit2", bill[2]));
            RequestContext.get().setUserId("7");
            engine.getTaskService().complete(task.getId(), 7L, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
            RequestContext.get().setUserId("1");
            // A single notice line per case: one send for the whole node, addressed to its
            // members.
            assertEquals(Arrays.asList("null " + bill[3] + " n:received"), CALLS.stream().filter(c -> c.contains(" n:")).collect(Collectors.toList()));
            // Clears before the next row so each case asserts only its own notice.
            CALLS.clear();
        }
    }

    /** A joint audit in series sends its notice on its task's arrival as each member's task arrives, to him, as a plain node does. */
    @Test
    void aJointAuditInSeriesSendsItsTaskReceivedNoticeToEachMemberAsHisTaskArrives() {
        String joint = deploy("msgjointsr", MODEL.replace("msgrun", "msgjointsr").replace("\"UserTask\"},\"properties\":{\"name\":\"Review\",",
            "\"YunzhijiaTask\"},\"properties\":{\"dountersign\":{\"businessModel\":\"allVote\",\"signType\":\"serialAudit\"},\"inMsg\":[{\"sendevt\":"
            + "\"taskReceived\",\"content\":\"n:received\",\"notify\":true,\"notifyType\":\"recorder\",\"receiver\":[{\"type\":\"relation\","
            + "\"referenceperson\":\"PROC_currentParticipant\",\"personrelation\":\"self\",\"reporttype\":\"rel\"}]}],\"name\":\"Review\","));
        // Members run in series, 8 then 7; no repeat-approver skip is set, so 7 still gets a
        // member task after approving audit.
        TaskEntity task = startProcess("8850", "msgjointsr", joint, participants("audit", "7", "audit2", "8,7"));
        RequestContext.get().setUserId("7");
        // 7's approval of audit makes 8's member task arrive first, with its notice to 8.
        engine.getTaskService().complete(task.getId(), 7L, new HashMap<>(Map.of("auditNumber", "Consent")));
        RequestContext.get().setUserId("8");
        // The query is expected to find 8's member task; his vote makes 7's task arrive and sends
        // 7's notice.
        engine.getTaskService().complete(QueryServiceHelper.queryOne("wf_task", "id", new QFilter[] {new QFilter("businesskey", "=", "8850"),
            new QFilter("parenttaskid", ">", 0L)}).getLong("id"), 8L, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
        RequestContext.get().setUserId("1");
        // One notice per arriving member, in arrival order.
        assertEquals(Arrays.asList("null [8] n:received", "null [7] n:received"), CALLS.stream().filter(c -> c.contains(" n:")).collect(Collectors.toList()));
    }

    /** A joint audit passing on one member's vote deletes the other member's to-do, though the members' executions go with the node. */
    @Test
    void aJointAuditPassingOnOneVoteDeletesTheOtherMembersToDo() {
        String joint = deploy("msgjointdel", MODEL.replace("msgrun", "msgjointdel").replace("\"UserTask\"},\"properties\":{\"name\":\"Approve\",",
            "\"YunzhijiaTask\"},\"properties\":{\"name\":\"Approve\",\"dountersign\":{\"businessModel\":\"passByOne\"},"));
        startProcess("2014", "msgjointdel", joint, participants("audit", "7,8", "audit2", "9"));
        // Ids of the two member tasks of bill 2014, found by parenttaskid > 0.
        List<Long> members = QueryServiceHelper.query("wf_task", "id", new QFilter[] {new QFilter("businesskey", "=", "2014"),
            new QFilter("parenttaskid", ">", 0L)}).stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        CALLS.clear();
        RequestContext.get().setUserId("7");
        // Picks the member task whose participant is 7 and completes it with Consent, which passes
        // the node.
        engine.getTaskService().complete(QueryServiceHelper.queryOne("wf_participant", "taskid", new QFilter[] {new QFilter("userid", "=", 7L),
            new QFilter("taskid", "in", members)}).getLong("taskid"), 7L, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
        RequestContext.get().setUserId("1");
        // Creates, including audit2's for 9, are dropped and the rest sorted. 7's to-do is dealt
        // and 8's deleted, each exactly once.
        assertEquals(Arrays.asList("deal [7]", "delete [8]"), CALLS.stream().filter(c -> !c.startsWith("create")).sorted().collect(Collectors.toList()));
    }

    /** A withdraw back from a joint audit deletes each member's to-do once, though the node task takes the members' tasks along. */
    @Test
    void aWithdrawFromAJointAuditDeletesEachMembersToDo() {
        String joint = deploy("msgjointwd", MODEL.replace("msgrun", "msgjointwd").replace("\"UserTask\"},\"properties\":{\"name\":\"Review\",",
            "\"YunzhijiaTask\"},\"properties\":{\"name\":\"Review\",\"dountersign\":{\"businessModel\":\"passByOne\"},"));
        // User 9 must exist before being made a member of audit2.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_user", 9L, "enable", "1")});
        TaskEntity task = startProcess("2015", "msgjointwd", joint, participants("audit", "7", "audit2", "8,9"));
        RequestContext.get().setUserId("7");
        // 7's completion of audit creates the member tasks of 8 and 9 on audit2.
        engine.getTaskService().complete(task.getId(), 7L, null);
        CALLS.clear();
        // The withdraw goes through TaskController as user 7 and must report success.
        assertTrue(new TaskController().withdrawTaskByTaskId(task.getId(), 7L).isStatus());
        RequestContext.get().setUserId("1");
        // Sorted, so order is not tested: the audit to-do for 7 is created again, and there is one
        // delete for 7 and one for each member, with no extra delete for the node task.
        assertEquals(Arrays.asList("create [7]", "delete [7]", "delete [8]", "delete [9]"), CALLS.stream().sorted().collect(Collectors.toList()));
    }

    /** Removing a joint audit's last undecided member ends the node: his record ends, his to-do is deleted, the node's task goes. */
    @Test
    void removingTheLastUndecidedMemberOfAJointAuditEndsHisRecordAndDeletesHisToDo() {
        String joint = deploy("msgjointrm", MODEL.replace("msgrun", "msgjointrm").replace("\"UserTask\"},\"properties\":{\"name\":\"Approve\",",
            "\"YunzhijiaTask\"},\"properties\":{\"name\":\"Approve\",\"dountersign\":{\"businessModel\":\"allVote\"},"
            + "\"decisionoptions\":[{\"number\":\"Consent\",\"audittype\":\"approve\"}],"));
        startProcess("2016", "msgjointrm", joint, participants("audit", "7,8", "audit2", "8"));
        RequestContext.get().setUserId("7");
        // As 7, completes 7's member task of bill 2016 with Consent; under allVote the node still
        // waits for 8.
        engine.getTaskService().complete(QueryServiceHelper.queryOne("wf_participant", "taskid", new QFilter[] {new QFilter("userid", "=", 7L),
            new QFilter("taskid", "in", QueryServiceHelper.query("wf_task", "id", new QFilter[] {new QFilter("businesskey", "=", "2016"),
            new QFilter("parenttaskid", ">", 0L)}).stream().map(t -> t.getLong("id")).collect(Collectors.toList()))}).getLong("taskid"),
            7L, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
        // Keeps only what the removal sends.
        CALLS.clear();
        engine.getTaskService().removeJointAuditParticipants("2016", "audit", Arrays.asList(8L));
        RequestContext.get().setUserId("1");
        // The removal deletes 8's to-do once.
        assertEquals(Arrays.asList("delete [8]"), CALLS.stream().filter(c -> c.startsWith("delete")).collect(Collectors.toList()));
        // No activity record of audit under bill 2016 is left without an end time, so the node
        // ended.
        assertTrue(QueryServiceHelper.query("wf_hiactinst", "id", new QFilter[] {new QFilter("businesskey", "=", "2016"),
            new QFilter("activityid", "=", "audit"), new QFilter("endtime", "is null", null)}).isEmpty());
        // only the next node's task is open and listed by the task monitor
        assertEquals(1L, engine.getRuntimeService().getTaskMonitoringDataCount(" AND a.fbusinesskey = ?", Arrays.asList("2016"), false));
    }

    /** Removing a joint audit's member while another is to vote deletes his to-do then, and that member's vote does not again. */
    @Test
    void removingAJointAuditMemberWhileAnotherIsToVoteDeletesHisToDoOnceAtHisRemoval() {
        String joint = deploy("msgjointrm2", MODEL.replace("msgrun", "msgjointrm2").replace("\"UserTask\"},\"properties\":{\"name\":\"Approve\",",
            "\"YunzhijiaTask\"},\"properties\":{\"name\":\"Approve\",\"dountersign\":{\"businessModel\":\"allVote\"},"));
        startProcess("2017", "msgjointrm2", joint, participants("audit", "7,8", "audit2", "8"));
        CALLS.clear();
        engine.getTaskService().removeJointAuditParticipants("2017", "audit", Arrays.asList(8L));
        // The removal alone produces exactly one delete, for 8.
        assertEquals(Arrays.asList("delete [8]"), CALLS);
        RequestContext.get().setUserId("7");
        // After the removal the member task found is expected to be 7's.
        engine.getTaskService().complete(QueryServiceHelper.queryOne("wf_task", "id", new QFilter[] {new QFilter("businesskey", "=", "2017"),
            new QFilter("parenttaskid", ">", 0L)}).getLong("id"), 7L, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
        RequestContext.get().setUserId("1");
        // 7's vote ends the node without a second delete for 8.
        assertEquals(Arrays.asList("delete [8]"), CALLS.stream().filter(c -> c.startsWith("delete")).collect(Collectors.toList()));
    }

    /** Removing every member of a joint audit before anyone voted leaves only the next node's task open and listed. */
    @Test
    void removingEveryMemberOfAJointAuditBeforeAVoteLeavesOnlyTheNextNodesTask() {
        String joint = deploy("msgjointrm3", MODEL.replace("msgrun", "msgjointrm3").replace("\"UserTask\"},\"properties\":{\"name\":\"Approve\",",
            "\"YunzhijiaTask\"},\"properties\":{\"name\":\"Approve\",\"dountersign\":{\"businessModel\":\"allVote\"},"));
        startProcess("2018", "msgjointrm3", joint, participants("audit", "7,8", "audit2", "8"));
        // Both members are removed before either votes.
        engine.getTaskService().removeJointAuditParticipants("2018", "audit", Arrays.asList(7L, 8L));
        // Only audit2's task is counted by the task monitor for bill 2018.
        assertEquals(1L, engine.getRuntimeService().getTaskMonitoringDataCount(" AND a.fbusinesskey = ?", Arrays.asList("2018"), false));
    }

    /** A joint audit's member skipped as a repeat approver after the other member's task was made leaves the other member his to-do until he votes. */
    @Test
    void aJointAuditsMemberSkippedAsARepeatApproverLeavesTheOtherMembersToDoUntilHeVotes() {
        String options = "\"decisionoptions\":[{\"number\":\"Consent\",\"name\":\"Agree\",\"audittype\":\"approve\"}],";
        // audit becomes an AuditTask with an Agree option; audit2 becomes the joint-audit stencil
        // with repeat approvers skipped and members 8 and 7.
        String joint = deploy("msgjointrp", MODEL.replace("msgrun", "msgjointrp").replace("\"UserTask\"},\"properties\":{\"name\":\"Approve\",",
            "\"AuditTask\"},\"properties\":{" + options + "\"name\":\"Approve\",").replace("\"UserTask\"},\"properties\":{\"name\":\"Review\",",
            "\"YunzhijiaTask\"},\"properties\":{" + options + "\"repeaterbtn\":true,\"repeaterModel\":\"skip\",\"name\":\"Review\","));
        TaskEntity task = startProcess("2017", "msgjointrp", joint, participants("audit", "7", "audit2", "8,7"));
        Map<String, Object> consent = Map.of("auditNumber", "Consent", "auditType", "approve");
        RequestContext.get().setUserId("7");
        // 7 approves audit, so on audit2 he is skipped as a repeat approver once 8's member task
        // has been made.
        engine.getTaskService().complete(task.getId(), 7L, new HashMap<>(consent));
        RequestContext.get().setUserId("8");
        // 8 then votes on his member task with Consent.
        engine.getTaskService().complete(QueryServiceHelper.queryOne("wf_task", "id", new QFilter[] {new QFilter("businesskey", "=", "2017"),
            new QFilter("parenttaskid", ">", 0L)}).getLong("id"), 8L, new HashMap<>(consent));
        RequestContext.get().setUserId("1");
        // 8's to-do is created and later dealt, with no delete between, so the skip did not remove
        // it.
        assertEquals(Arrays.asList("create [8]", "deal [8]"), CALLS.stream().filter(c -> c.endsWith(" [8]")).collect(Collectors.toList()));
    }

    @Test
    void aReminderFromTheStarterReachesTheHandlersChannel() {
        TaskEntity task = start("2009", "7");
        CALLS.clear();
        TaskController controller = new TaskController();
        // Asked by user 8 the reminder fails with the asserted error code and sends nothing; asked
        // by user 1, under whom the instance was started, it succeeds.
        assertEquals("39035", controller.remindersTask(task.getProcessInstanceId(), "hurry", 8L).getErrorCode());
        assertTrue(controller.remindersTask(task.getProcessInstanceId(), "hurry", 1L).isStatus());
        // One reminders line, to 7, carrying the text hurry.
        assertEquals(1, CALLS.size(), String.valueOf(CALLS));
        assertTrue(CALLS.get(0).startsWith("reminders [7] ") && CALLS.get(0).contains("hurry"), CALLS.get(0));
    }

    /** A reminder on behalf of the starter, asked by one of the handlers, goes out as the starter's to every handler. */
    @Test
    void aReminderOnBehalfOfTheStarterIsSentAsHis() {
        RequestContext.get().setUserId("1");
        TaskEntity task = start("9791", "7,8");
        CALLS.clear();
        RequestContext.get().setUserId("8");
        // The context user is 8, who asks, and user 1 is passed as the last argument.
        engine.getTaskService().taskAssigneeReminders(task.getProcessInstanceId(), new LocaleString("hurry"), "submit", 1L);
        RequestContext.get().setUserId("1");
        // One line with scene reminders to both handlers, 7 and 8.
        assertTrue(CALLS.size() == 1 && CALLS.get(0).startsWith("reminders [7, 8] "), String.valueOf(CALLS));
        // The operation log records user 1, not the asking user 8, as owner of the reminders
        // entry.
        assertEquals(1L, QueryServiceHelper.queryOne("wf_operationlog", "ownerid", new QFilter[] {new QFilter("procinstid", "=",
            task.getProcessInstanceId()), new QFilter("type", "=", "reminders")}).getLong("ownerid"));
    }

    /** The Yunzhijia channel takes a token with its account's app settings, then sends the receivers with an open id the to-do. */
    @Test
    void theYunzhijiaChannelKeepsItsAccountsAndGivesTheToDoItsAddresses() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // A local HTTP server on a free port (0 lets the system choose) that records each request
        // as URI plus body and always answers success with access token t1.
        HttpServer yunzhijia = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        yunzhijia.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"success\":true,\"data\":{\"accessToken\":\"t1\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        yunzhijia.start();
        try {
            String url = "http://localhost:" + yunzhijia.getAddress().getPort();
            // Channel row 77002, whose mobile app config points the auth and create-to-do URLs at
            // the local server for public account systempubacc and app id a1.
            SaveServiceHelper.save(new DynamicObject[] {row("msg_channel", 77002L, "number", "yunzhijia", "enable", "1", "serviceclass",
                Recorder.class.getName(), "mobileappconfig", "[{\"pubaccnumber\":\"systempubacc\",\"appid\":\"a1\",\"accrediturl\":\""
                + url + "/auth\",\"createtodourl\":\"" + url + "/create\"}]")});
            // The refresh makes the running engine read row 77002 before the handler is called.
            engine.getProcessEngineConfiguration().refreshAccountConfig();
            ToDoInfo info = new ToDoInfo();
            info.setTaskId(1L);
            info.setUserIds(Arrays.asList(7L, 8L));
            // Asked to create a to-do for 7 and 8; only 7 was saved with an open id, o7.
            new YunzhijiaServiceHandler().createToDo(new MessageContext(), info);
        } finally {
            // Stopped in finally so the port is freed even when the call throws; the assertions
            // run afterwards on the recorded list.
            yunzhijia.stop(0);
        }
        // Exactly two requests: the token request first, then one create-to-do.
        assertEquals(2, requests.size(), String.valueOf(requests));
        // The token request goes to /auth and carries the app id from the channel row.
        assertTrue(requests.get(0).startsWith("/auth ") && requests.get(0).contains("\"appId\":\"a1\""), requests.get(0));
        // The create request carries the returned token as a query parameter and 7's open id in
        // its body.
        assertTrue(requests.get(1).startsWith("/create?accessToken=t1 ") && requests.get(1).contains("\"openid\":\"o7\""), requests.get(1));
    }
}
