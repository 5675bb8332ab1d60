/*
 * Builds free-flow workflow process definitions in memory for the bill shown in the form, then
 * starts or abandons workflow instances through the workflow service. A toolbar click reaches
 * createProcessAndStart, which picks one of six builder methods from the last character of the
 * item key. Each builder loads the bill's form metadata and wraps it in a WFProcess through
 * initProcess. It then chains nodes with addNextNode, using factories for user, audit, automatic
 * and joint-audit nodes. Those factories share the participant, decision-option and bill-setting
 * helpers, and a node's reject targets are the ids of nodes built before it, so build order
 * matters. The first builder also runs whenever a Submit operation starts.
 */
package kd.bos.workflow.design.demo;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Submit;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAutoAudit;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAutoTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAutoTaskExtItf;
import kd.bos.workflow.engine.dynprocess.freeflow.WFBillExceptionOp;
import kd.bos.workflow.engine.dynprocess.freeflow.WFBillSetting;
import kd.bos.workflow.engine.dynprocess.freeflow.WFConditionalEntity;
import kd.bos.workflow.engine.dynprocess.freeflow.WFConditionalRule;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFJointAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFListener;
import kd.bos.workflow.engine.dynprocess.freeflow.WFParticipantEntity;
import kd.bos.workflow.engine.dynprocess.freeflow.WFParticipantModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.bos.workflow.engine.dynprocess.freeflow.WFUserTask;

public class FreeFlowPlugin extends AbstractWorkflowPlugin {

    /**
     * Instance logger named after the runtime class; the only write is the info line at the end of
     * createProcessAndStart.
     */
    private Log log = LogFactory.getLog(this.getClass());

    /**
     * NUMBER doubles as the filter field for the form metadata lookup and as the column
     * initProcess reads back for the bill identifier.
     */
    private static final String NUMBER = "number";
    private static final String BOS_FORMMETA = "bos_formmeta";
    /**
     * Column list for the metadata query; initProcess reads exactly these three fields, so
     * dropping one breaks the process header.
     */
    private static final String QUERY_FIELD = "id,number,name";

    /**
     * Resource project passed as the third argument to every ResManager.loadKDString call here;
     * keys are looked up in this project.
     */
    private static final String WF_UNITTEST = "bos-wf-unittest";

    /**
     * Resource keys are reused with identical default text wherever the same node label appears,
     * so every builder shows one translation per label.
     */
    private static final String FREEFLOWPLUGIN_0 = "FreeFlowPlugin_0";
    private static final String FREEFLOWPLUGIN_1 = "FreeFlowPlugin_1";
    private static final String FREEFLOWPLUGIN_2 = "FreeFlowPlugin_2";
    private static final String FREEFLOWPLUGIN_3 = "FreeFlowPlugin_3";
    /**
     * Despite its name, this is a condition parameter path into the bill model, used by both
     * sequence-flow conditions and the auto-audit rule.
     */
    private static final String QUERY_FIELD_MODEL = "model.modifier.name";
    private static final String FREEFLOWPLUGIN_5 = "FreeFlowPlugin_5";
    /**
     * Value type written into every condition entity built here.
     */
    private static final String COMMVAL = "commVal";
    /**
     * CLASS and VALUE are the keys of the plugin descriptor JSON, shaped as
     * {"type":"class","value":<fully qualified class name>}.
     */
    private static final String CLASS = "class";
    private static final String VALUE = "value";
    private static final String OPERATION = "operation";
    private static final String FREEFLOWPLUGIN_14 = "FreeFlowPlugin_14";
    /**
     * Button image shared by both extended buttons in initBtnModel2 and the second one in
     * initBtnModel1.
     */
    private static final String IMAGES = "/images/pc/emotion/zhanxianzhifangshi_100_100.png";
    private static final String PRINTSETTING = "printsetting";
    private static final String FREEFLOWPLUGIN_15 = "FreeFlowPlugin_15";
    /**
     * Serves as the extended button number, its operation number, and the toolbar key that
     * itemClick routes to abandon().
     */
    private static final String ABANDON = "abandon";
    /**
     * Operation key handed to createProcessAndStart and also the number of the user task's only
     * decision option.
     */
    private static final String SUBMIT = "submit";

    @Override
    public void initialize() {
        super.initialize();
        // Subscribes the toolbar with key tbmain so its clicks reach itemClick below.
        addItemClickListeners("tbmain");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The cast assumes the event source is an AbstractOperate; any other source type throws
        // ClassCastException here.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (operate instanceof Submit) {
            // Builds the first process definition whenever the operation is Submit; for every
            // other operation this handler does nothing.
            this.initWFProcess1();
        }
    }

    /**
     * 人工节点 -> 审批节点 -> 自动节点 -> 会审节点
     */
    private WFProcess initWFProcess1() {

        // The bound entity's name is its form number, which is the key used to find the matching
        // form metadata row.
        String entityNumber = this.getModel().getDataEntityType().getName();

        QFilter qFilter = new QFilter(NUMBER, "=", entityNumber);
        // Loads a single metadata row carrying id, number and name, which initProcess copies into
        // the process header.
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(BOS_FORMMETA, QUERY_FIELD, new QFilter[]{qFilter});

        WFProcess wfProcess = this.initProcess(billInfo);

        // 人工节点
        WFUserTask wfUserTask = this.initWFUserTask(wfProcess);
        // The user task becomes the first node after the process start.
        wfProcess.addNextNode(wfUserTask);
        // 单审批
        WFAuditTask wfAuditTask = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        // The audit node was created with the user task's id, so its Reject decision offers the
        // user task as a return target.
        wfUserTask.addNextNode(wfAuditTask);
        // 自动节点
        WFAutoTask wfAutoTask = this.initWFAutoTask(wfProcess);
        // The automatic node gets no reject targets because it has no decision options.
        wfAuditTask.addNextNode(wfAutoTask);
        // 会审节点
        WFJointAuditTask wfJointTask = this.initWFJointAuditTask(wfProcess, wfUserTask.getId(), wfAuditTask.getId());
        // The joint audit node received both earlier ids, so its Reject can return to either the
        // user task or the audit node.
        wfAutoTask.addNextNode(wfJointTask);

        return wfProcess;

    }

    /**
     * 审批节点 -> 自动节点 -> 会审节点
     */
    private WFProcess initWFProcess2() {

        String entityNumber = this.getModel().getDataEntityType().getName();

        QFilter qFilter = new QFilter(NUMBER, "=", entityNumber);
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(BOS_FORMMETA, QUERY_FIELD, new QFilter[]{qFilter});

        WFProcess wfProcess = this.initProcess(billInfo);

        // 单审批
        WFAuditTask wfAuditTask = this.initWFAuditTask(wfProcess, null);
        // With no user task in this flow, the audit node comes first and was built with a null
        // reject id, so its Reject decision lists no targets.
        wfProcess.addNextNode(wfAuditTask);
        // 自动节点
        WFAutoTask wfAutoTask = this.initWFAutoTask(wfProcess);
        wfAuditTask.addNextNode(wfAutoTask);
        // 会审节点
        WFJointAuditTask wfJointTask = this.initWFJointAuditTask(wfProcess, null, wfAuditTask.getId());
        // The null first id reflects the absence of a user task; only the audit node's id is
        // offered as a reject target.
        wfAutoTask.addNextNode(wfJointTask);

        return wfProcess;

    }

    /**
     * 审批节点分叉为并行分支，再在汇聚节点合并
     */
    private WFProcess initWFProcess3() {
        // Fork-and-join layout: user task, fork at audit 1, parallel audits 2 and 3, join at audit
        // 4, then joint audit and automatic node.
        String entityNumber = this.getModel().getDataEntityType().getName();

        QFilter qFilter = new QFilter(NUMBER, "=", entityNumber);
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(BOS_FORMMETA, QUERY_FIELD, new QFilter[]{qFilter});

        WFProcess wfProcess = this.initProcess(billInfo);

        WFUserTask wfUserTask = this.initWFUserTask(wfProcess);
        wfProcess.addNextNode(wfUserTask);

        // 流程线定义
        WFAuditTask wfAuditTask1 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        // Marks audit 1 as a fork so its outgoing edges to audits 2 and 3 become parallel
        // branches.
        wfAuditTask1.setFork(true);
        // 分叉节点的出口设置
        wfAuditTask1.setOutSet("leavewhenallmeet");
        // Replaces the three-language default name from initWFAuditTask with a single-language
        // label so the parallel nodes can be told apart.
        wfAuditTask1.setName(new LocaleString(ResManager.loadKDString("审批1", FREEFLOWPLUGIN_0, WF_UNITTEST)));
        wfUserTask.addNextNode(wfAuditTask1);

        // 流程线定义
        WFAuditTask wfAuditTask2 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask2.setName(new LocaleString(ResManager.loadKDString("审批2", FREEFLOWPLUGIN_1, WF_UNITTEST)));

        // 流程线定义
        WFAuditTask wfAuditTask3 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask3.setName(new LocaleString(ResManager.loadKDString("审批3", FREEFLOWPLUGIN_2, WF_UNITTEST)));

        wfAuditTask1.addNextNode(wfAuditTask2).addNextNode(wfAuditTask3);

        WFAuditTask wfAuditTask4 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        // Marks audit 4 as the join; its entry setting is the counterpart of the fork's exit
        // setting on audit 1.
        wfAuditTask4.setJoin(true);
        // 汇聚节点的入口设置
        wfAuditTask4.setInSet("enterwhenallarrive");
        wfAuditTask4.setName(new LocaleString(ResManager.loadKDString("审批4", FREEFLOWPLUGIN_3, WF_UNITTEST)));

        // Both branch nodes lead into the join, so audit 4 is reached through two incoming edges.
        wfAuditTask2.addNextNode(wfAuditTask4);
        wfAuditTask3.addNextNode(wfAuditTask4);

        // 自由流会审节点
        WFJointAuditTask wfJointTask = this.initWFJointAuditTask(wfProcess, wfUserTask.getId(), null);
        // The joint audit node was built with only the user task id, so its Reject returns only to
        // the user task.
        wfAuditTask4.addNextNode(wfJointTask);

        // 自动节点
        WFAutoTask wfAutoTask = this.initWFAutoTask(wfProcess);
        // The automatic node ends this flow, after the joint audit instead of before it as in the
        // first two flows.
        wfJointTask.addNextNode(wfAutoTask);

        return wfProcess;
    }

    /**
     * 审批节点按条件流转到两个分支，再汇合到同一节点
     */
    private WFProcess initWFProcess4() {
        // Conditional layout: audit 1 chooses between audits 2 and 3 by edge conditions, both
        // merge into audit 4, then joint audit and automatic node.
        String entityNumber = this.getModel().getDataEntityType().getName();

        QFilter qFilter = new QFilter(NUMBER, "=", entityNumber);
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(BOS_FORMMETA, QUERY_FIELD, new QFilter[]{qFilter});

        WFProcess wfProcess = this.initProcess(billInfo);

        // 人工节点
        WFUserTask wfUserTask = this.initWFUserTask(wfProcess);
        wfProcess.addNextNode(wfUserTask);

        // 流程线定义
        WFAuditTask wfAuditTask1 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask1.setName(new LocaleString(ResManager.loadKDString("审批1", FREEFLOWPLUGIN_0, WF_UNITTEST)));
        wfUserTask.addNextNode(wfAuditTask1);

        WFAuditTask wfAuditTask2 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask2.setName(new LocaleString(ResManager.loadKDString("审批2", FREEFLOWPLUGIN_1, WF_UNITTEST)));
        // Each call to initWFSequenceFlow1 returns a new flow object, so every conditional edge
        // owns its own condition instance.
        WFSequenceFlow wfSequenceFlow1 = this.initWFSequenceFlow1();
        Map<String, Object> extProps1 = new HashMap<>();
        extProps1.put("name", ResManager.loadKDString("财务人员", "FreeFlowPlugin_4", WF_UNITTEST));
        // The extra name property gives this conditional edge a localized display label; the
        // second edge carries none.
        wfSequenceFlow1.setExtProps(extProps1);

        WFAuditTask wfAuditTask3 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask3.setName(new LocaleString(ResManager.loadKDString("审批3", FREEFLOWPLUGIN_2, WF_UNITTEST)));
        WFSequenceFlow wfSequenceFlow2 = this.initWFSequenceFlow2();

        // The two flows test the same parameter against the same value with == and !=, so for any
        // bill exactly one holds. For example, a bill whose modifier name equals the value takes
        // the edge to audit 2, and any other bill takes the edge to audit 3.
        wfAuditTask1.addNextNode(wfAuditTask2, wfSequenceFlow1).addNextNode(wfAuditTask3, wfSequenceFlow2);

        // Audit 4 merges the two conditional branches but, unlike the third flow, is not marked as
        // a join and has no entry setting.
        WFAuditTask wfAuditTask4 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask2.addNextNode(wfAuditTask4);
        wfAuditTask3.addNextNode(wfAuditTask4);

        // 自由流会审节点
        WFJointAuditTask wfJointTask = this.initWFJointAuditTask(wfProcess, wfUserTask.getId(), null);
        wfAuditTask4.addNextNode(wfJointTask);

        // 自动节点
        WFAutoTask wfAutoTask = this.initWFAutoTask(wfProcess);
        wfJointTask.addNextNode(wfAutoTask);
        return wfProcess;
    }

    /**
     * Condition edge that matches when the modifier-name parameter equals the localized value.
     */
    private WFSequenceFlow initWFSequenceFlow1() {
        // 条件定义
        WFSequenceFlow wfSequenceFlow1 = new WFSequenceFlow();
        // Not a default flow, so the edge is taken only when its condition holds.
        wfSequenceFlow1.setDefaultflow(false);
        // 条件规则
        WFConditionalRule conditionalRule1 = new WFConditionalRule();
        conditionalRule1.setProperty("conditionalRule");
        conditionalRule1.setProperty("sequenceFlow");
        // 条件内容
        List<WFConditionalEntity> conditionalEntities1 = new ArrayList<>();
        WFConditionalEntity conditionalEntity1 = new WFConditionalEntity();
        // Parameter path resolved against the bill model when the condition is evaluated.
        conditionalEntity1.setParamnumber(QUERY_FIELD_MODEL);
        conditionalEntity1.setOperation("==");
        conditionalEntity1.setValue(ResManager.loadKDString("李明", FREEFLOWPLUGIN_5, WF_UNITTEST));
        // The logic operator links this entity to a following one; the list here has a single
        // entity.
        conditionalEntity1.setLogic("&&");
        conditionalEntity1.setValuetype(COMMVAL);
        conditionalEntities1.add(conditionalEntity1);

        conditionalRule1.setEntryentity(conditionalEntities1);
        // The rule carries one entity, so the whole condition is that single equality test.
        wfSequenceFlow1.setConditionalRule(conditionalRule1);
        return wfSequenceFlow1;
    }

    /**
     * Counterpart of initWFSequenceFlow1 with the same parameter and value, matching when they
     * differ.
     */
    private WFSequenceFlow initWFSequenceFlow2() {
        // 条件定义
        WFSequenceFlow wfSequenceFlow2 = new WFSequenceFlow();
        wfSequenceFlow2.setDefaultflow(false);
        // 条件规则
        WFConditionalRule conditionalRule2 = new WFConditionalRule();
        conditionalRule2.setProperty("conditionalRule");
        conditionalRule2.setProperty("sequenceFlow");
        // 条件内容
        List<WFConditionalEntity> conditionalEntities2 = new ArrayList<>();
        WFConditionalEntity conditionalEntity2 = new WFConditionalEntity();
        conditionalEntity2.setParamnumber(QUERY_FIELD_MODEL);
        // Using != on the same operands makes this the negation of the first flow's test, so the
        // two edges never both match.
        conditionalEntity2.setOperation("!=");
        conditionalEntity2.setValue(ResManager.loadKDString("李明", FREEFLOWPLUGIN_5, WF_UNITTEST));
        conditionalEntity2.setLogic("&&");
        conditionalEntity2.setValuetype(COMMVAL);
        conditionalEntities2.add(conditionalEntity2);
        conditionalRule2.setEntryentity(conditionalEntities2);
        wfSequenceFlow2.setConditionalRule(conditionalRule2);
        return wfSequenceFlow2;
    }

    /**
     * Two-level decision tree: audit 1 picks audit 2 or audit 3 by condition, then audit 3 picks
     * audit 4 or audit 5 by the same pair of conditions.
     */
    private WFProcess initWFProcess5() {
        String entityNumber = this.getModel().getDataEntityType().getName();

        QFilter qFilter = new QFilter(NUMBER, "=", entityNumber);
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(BOS_FORMMETA, QUERY_FIELD, new QFilter[]{qFilter});

        WFProcess wfProcess = this.initProcess(billInfo);

        // 人工节点
        WFUserTask wfUserTask = this.initWFUserTask(wfProcess);
        wfProcess.addNextNode(wfUserTask);

        WFAuditTask wfAuditTask1 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask1.setName(new LocaleString(ResManager.loadKDString("审批1", FREEFLOWPLUGIN_0, WF_UNITTEST)));
        wfUserTask.addNextNode(wfAuditTask1);

        // 2
        WFAuditTask wfAuditTask2 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask2.setName(new LocaleString(ResManager.loadKDString("审批2", FREEFLOWPLUGIN_1, WF_UNITTEST)));
        WFSequenceFlow wfSequenceFlow1 = this.initWFSequenceFlow1();
        // Edges are attached one per call here, instead of through a chained expression as in the
        // fourth flow.
        wfAuditTask1.addNextNode(wfAuditTask2, wfSequenceFlow1);

        // 3
        WFAuditTask wfAuditTask3 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask3.setName(new LocaleString(ResManager.loadKDString("审批3", FREEFLOWPLUGIN_2, WF_UNITTEST)));
        WFSequenceFlow wfSequenceFlow2 = this.initWFSequenceFlow2();
        wfAuditTask1.addNextNode(wfAuditTask3, wfSequenceFlow2);

        // 4
        WFAuditTask wfAuditTask4 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask4.setName(new LocaleString(ResManager.loadKDString("审批4", FREEFLOWPLUGIN_3, WF_UNITTEST)));
        // A new flow object with the same equality condition, so the second decision uses the same
        // test as the first.
        WFSequenceFlow wfSequenceFlow3 = this.initWFSequenceFlow1();
        wfAuditTask3.addNextNode(wfAuditTask4, wfSequenceFlow3);

        WFAuditTask wfAuditTask5 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask5.setName(new LocaleString(ResManager.loadKDString("审批5", "FreeFlowPlugin_6", WF_UNITTEST)));
        WFSequenceFlow wfSequenceFlow4 = this.initWFSequenceFlow2();
        wfAuditTask3.addNextNode(wfAuditTask5, wfSequenceFlow4);

        // 自由流会审节点
        WFJointAuditTask wfJointTask = this.initWFJointAuditTask(wfProcess, wfUserTask.getId(), null);
        // Only audit 2 continues to the joint audit node; audits 4 and 5 get no outgoing edge in
        // this method.
        wfAuditTask2.addNextNode(wfJointTask);
        return wfProcess;
    }

    /**
     * Fork at audit 1 into parallel audits 2 and 3; each branch then picks one of two nodes by
     * condition, and all four outcomes feed join audit 8.
     */
    private WFProcess initWFProcess6() {
        String entityNumber = this.getModel().getDataEntityType().getName();

        QFilter qFilter = new QFilter(NUMBER, "=", entityNumber);
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(BOS_FORMMETA, QUERY_FIELD, new QFilter[]{qFilter});

        WFProcess wfProcess = this.initProcess(billInfo);

        // 人工节点
        WFUserTask wfUserTask = this.initWFUserTask(wfProcess);
        wfProcess.addNextNode(wfUserTask);

        WFAuditTask wfAuditTask1 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask1.setName(new LocaleString(ResManager.loadKDString("审批1", FREEFLOWPLUGIN_0, WF_UNITTEST)));
        wfAuditTask1.setFork(true);
        // Exit setting for the fork, paired with the entry setting on audit 8.
        wfAuditTask1.setOutSet("leavewhenallmeet");
        wfUserTask.addNextNode(wfAuditTask1);

        WFAuditTask wfAuditTask2 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask2.setName(new LocaleString(ResManager.loadKDString("审批2", FREEFLOWPLUGIN_1, WF_UNITTEST)));
        wfAuditTask1.addNextNode(wfAuditTask2);

        WFAuditTask wfAuditTask3 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask3.setName(new LocaleString(ResManager.loadKDString("审批3", FREEFLOWPLUGIN_2, WF_UNITTEST)));
        wfAuditTask1.addNextNode(wfAuditTask3);

        WFAuditTask wfAuditTask4 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask4.setName(new LocaleString(ResManager.loadKDString("审批4", FREEFLOWPLUGIN_3, WF_UNITTEST)));
        WFSequenceFlow wfSequenceFlow3 = this.initWFSequenceFlow1();
        // Branch from audit 2: the equality condition leads to audit 4, and the next edge's
        // inequality condition leads to audit 5.
        wfAuditTask2.addNextNode(wfAuditTask4, wfSequenceFlow3);

        WFAuditTask wfAuditTask5 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask5.setName(new LocaleString(ResManager.loadKDString("审批5", "FreeFlowPlugin_6", WF_UNITTEST)));
        WFSequenceFlow wfSequenceFlow4 = this.initWFSequenceFlow2();
        wfAuditTask2.addNextNode(wfAuditTask5, wfSequenceFlow4);

        WFAuditTask wfAuditTask6 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask6.setName(new LocaleString(ResManager.loadKDString("审批6", "FreeFlowPlugin_7", WF_UNITTEST)));
        WFSequenceFlow wfSequenceFlow5 = this.initWFSequenceFlow1();
        // Branch from audit 3 repeats the same complementary pair of conditions, leading to audits
        // 6 and 7.
        wfAuditTask3.addNextNode(wfAuditTask6, wfSequenceFlow5);

        WFAuditTask wfAuditTask7 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask7.setName(new LocaleString(ResManager.loadKDString("审批7", "FreeFlowPlugin_8", WF_UNITTEST)));
        WFSequenceFlow wfSequenceFlow6 = this.initWFSequenceFlow2();
        wfAuditTask3.addNextNode(wfAuditTask7, wfSequenceFlow6);

        WFAuditTask wfAuditTask8 = this.initWFAuditTask(wfProcess, wfUserTask.getId());
        wfAuditTask8.setName(new LocaleString(ResManager.loadKDString("审批8", "FreeFlowPlugin_9", WF_UNITTEST)));
        wfAuditTask8.setJoin(true);
        // Audit 8 is the join for the fork at audit 1, with the entry setting that pairs with the
        // fork's exit setting.
        wfAuditTask8.setInSet("enterwhenallarrive");
        wfAuditTask4.addNextNode(wfAuditTask8);
        wfAuditTask5.addNextNode(wfAuditTask8);
        wfAuditTask6.addNextNode(wfAuditTask8);
        // All four conditional targets feed audit 8; on each parallel branch only one of its two
        // targets matches its condition.
        wfAuditTask7.addNextNode(wfAuditTask8);

        // This flow ends at audit 8, with no joint-audit or automatic node after it.
        return wfProcess;
    }

    /**
     * Builds a joint audit node whose Reject decision can return to up to two earlier nodes, given
     * by id1 and id2.
     */
    private WFJointAuditTask initWFJointAuditTask(WFProcess wfProcess, String id1, String id2) {
        WFJointAuditTask wfJointTask = new WFJointAuditTask(wfProcess);
        LocaleString name = new LocaleString();
        // Both Chinese locales get the same localized resource; English uses a fixed literal.
        name.put(Lang.zh_CN.name(), ResManager.loadKDString("自由流会审节点", "FreeFlowPlugin_10", WF_UNITTEST));
        name.put(Lang.zh_TW.name(), ResManager.loadKDString("自由流会审节点", "FreeFlowPlugin_10", WF_UNITTEST));
        name.put(Lang.en_US.name(), "freeflowWFJointAuditTask");
        wfJointTask.setName(name);
        // 允许协调
        wfJointTask.setAllowCoordinate(true);
        // 允许转审
        wfJointTask.setAllowTransfer(true);
        wfJointTask.setCountersigned(true);
        // 节点处理人
        WFParticipantModel participantModel = new WFParticipantModel();
        // Four participant sources are combined: the bill creator by relation, fixed users, a
        // role, and a dynamic plugin.
        participantModel.getParticipant().add(this.getParticipant1());
        participantModel.getParticipant().add(this.getParticipant2());
        participantModel.getParticipant().add(this.getParticipant3());
        participantModel.getParticipant().add(this.getParticipant4());
        wfJointTask.setParticipant(participantModel);
        // Only non-empty ids become reject targets. For example, the third flow passes the user
        // task id and null, which yields one reject option.
        List<String> rejectNodeNumbers = new ArrayList<>();
        if (WfUtils.isNotEmpty(id1)) {
            rejectNodeNumbers.add(id1);
        }
        if (WfUtils.isNotEmpty(id2)) {
            rejectNodeNumbers.add(id2);
        }
        // 审批决策项
        List<WFDecisionOption> decisionOptions = this.initWFDecisionOptions(rejectNodeNumbers);
        wfJointTask.setDecisionOptions(decisionOptions);
        // 单据设置
        WFBillSetting billSetting = new WFBillSetting();
        billSetting.setMobilFormKey("anquan$");
        // The PC form key comes from the current view's form id, so the node opens the same form
        // that started the flow.
        billSetting.setFormKey(this.getView().getFormShowParameter().getFormId());
        wfJointTask.setBillSetting(billSetting);
        // Business model value for how the joint audit node is passed.
        wfJointTask.setBusinessModel("passByOne");

        return wfJointTask;
    }

    /**
     * Builds an automatic node whose service runs two actions: a class-based extension and a save
     * operation.
     */
    private WFAutoTask initWFAutoTask(WFProcess wfProcess) {
        WFAutoTask wfAutoTask = new WFAutoTask(wfProcess);

        LocaleString name = new LocaleString();
        name.put(Lang.zh_CN.name(), ResManager.loadKDString("自由流自动节点", "FreeFlowPlugin_11", WF_UNITTEST));
        name.put(Lang.zh_TW.name(), ResManager.loadKDString("自由流自动节点", "FreeFlowPlugin_11", WF_UNITTEST));
        name.put(Lang.en_US.name(), "freeflowWFAutoTask");
        wfAutoTask.setName(name);
        // 执行自动动作插件
        WFAutoTaskExtItf wfAutoTaskService = new WFAutoTaskExtItf();
        List<String> wfAutoTaskExtItfList = new ArrayList<>();
        JSONObject extItfObj = new JSONObject();
        extItfObj.put("type", CLASS);
        extItfObj.put(VALUE, "kd.bos.workflow.design.demo.FreeFlowExtItf");
        // Each action is stored as a JSON string of the form {"type":...,"value":...} inside a
        // list of strings.
        wfAutoTaskExtItfList.add(extItfObj.toString());

        JSONObject extItfObj2 = new JSONObject();
        // Same literal as OPERATION, marking this descriptor as an operation action instead of a
        // class.
        extItfObj2.put("type", "operation");
        JSONObject plugin2 = new JSONObject();
        plugin2.put("forward_name", ResManager.loadKDString("保存", "FreeFlowPlugin_12", WF_UNITTEST));
        plugin2.put("forward", "save");

        // Here value is a nested JSON object, so the serialized descriptor embeds it directly;
        // initExecutionListeners stores its nested value as a string instead.
        extItfObj2.put(VALUE, plugin2);
        wfAutoTaskExtItfList.add(extItfObj2.toString());

        wfAutoTaskService.setExtItf(wfAutoTaskExtItfList);
        // The extension list is attached to the node through its service object.
        wfAutoTask.setService(wfAutoTaskService);

        return wfAutoTask;
    }

    /**
     * @param id 驳回时可选的节点编号
     */
    private WFAuditTask initWFAuditTask(WFProcess wfProcess, String id) {
        // Builds an audit node with two participants and Consent/Reject decisions; a non-empty id
        // becomes the single reject target.
        WFAuditTask wfAuditTask = new WFAuditTask(wfProcess);
        LocaleString name = new LocaleString();
        name.put(Lang.zh_CN.name(), ResManager.loadKDString("自由流审批节点", "FreeFlowPlugin_13", WF_UNITTEST));
        name.put(Lang.zh_TW.name(), ResManager.loadKDString("自由流审批节点", "FreeFlowPlugin_13", WF_UNITTEST));
        // Same default name for every audit node; builders that need distinct labels overwrite it
        // afterward.
        name.put(Lang.en_US.name(), "freeflowAuditTask");
        wfAuditTask.setName(name);

        // 允许协调
        wfAuditTask.setAllowCoordinate(true);
        // 允许转审
        wfAuditTask.setAllowTransfer(true);
        // Countersign is enabled on audit nodes the same way as on joint audit nodes.
        wfAuditTask.setCountersigned(true);
        // 节点处理人
        WFParticipantModel participantModel = new WFParticipantModel();
        participantModel.getParticipant().add(this.getParticipant1());
        // Participants are the bill creator by relation plus the fixed user list, without the role
        // and plugin entries the joint audit node adds.
        participantModel.getParticipant().add(this.getParticipant2());
        wfAuditTask.setParticipant(participantModel);
        List<String> rejectNodeIds = new ArrayList<>();
        // At most one reject target. An empty or missing id leaves the Reject decision without
        // reject options.
        if (WfUtils.isNotEmpty(id)) {
            rejectNodeIds.add(id);
        }
        // 审批决策项
        List<WFDecisionOption> decisionOptions = this.initWFDecisionOptions(rejectNodeIds);
        wfAuditTask.setDecisionOptions(decisionOptions);
        // 单据设置
        WFBillSetting billSetting = new WFBillSetting();
        billSetting.setFormKey(this.getView().getFormShowParameter().getFormId());
        // Mobile form key literal, the same one used by joint audit nodes.
        billSetting.setMobilFormKey("anquan$");
        wfAuditTask.setBillSetting(billSetting);

        // 自动审批规则
        getAutoAudit(wfAuditTask.getId());
        // 跳过条件
        initSkipCondition(wfAuditTask.getId());

        Map<String, Object> extProps = initBtnModel();
        // extProps carries the button configuration as a plain map under key btnModel.
        wfAuditTask.setExtProps(extProps);

        return wfAuditTask;
    }

    /**
     * Wraps the map form of the button configuration under key btnModel for a node's extended
     * properties.
     */
    private Map<String, Object> initBtnModel() {
        Map<String, Object> extProps = new HashMap<>();
        this.initBtnModel1();
        // The map from initBtnModel2 is the value stored in extProps.
        Map<String, Object> btnModel = this.initBtnModel2();
        extProps.put("btnModel", btnModel);

        return extProps;
    }

    /**
     * Button configuration as plain maps, with a matching flag and two buttons: print settings and
     * terminate.
     */
    private Map<String, Object> initBtnModel2() {
        Map<String, Object> btnModel = new HashMap<>();
        // Enables the extended buttons when the node matches.
        btnModel.put("extendBtnsWhenMatch", true);
        List<Map<String, Object>> extendBtns = new ArrayList<>();

        Map<String, Object> extendBtn1 = new HashMap<>();
        extendBtn1.put("btnName", ResManager.loadKDString("打印设置", FREEFLOWPLUGIN_14, WF_UNITTEST));
        extendBtn1.put("displaytype", "all");
        extendBtn1.put("btnImgUrl", IMAGES);
        extendBtn1.put("btnNumber", PRINTSETTING);
        // Button number and operation number are equal, so each button triggers the operation with
        // its own number.
        extendBtn1.put("operationNumber", PRINTSETTING);
        extendBtn1.put("operationName", ResManager.loadKDString("打印设置", FREEFLOWPLUGIN_14, WF_UNITTEST));

        extendBtns.add(extendBtn1);
        Map<String, Object> extendBtn2 = new HashMap<>();
        extendBtn2.put("btnName", ResManager.loadKDString("终止", FREEFLOWPLUGIN_15, WF_UNITTEST));
        extendBtn2.put("displaytype", "all");
        extendBtn2.put("btnImgUrl", IMAGES);
        extendBtn2.put("btnNumber", ABANDON);
        // The terminate button uses the same key that itemClick checks to route to abandon().
        extendBtn2.put("operationNumber", ABANDON);
        extendBtn2.put("operationName", ResManager.loadKDString("终止", FREEFLOWPLUGIN_15, WF_UNITTEST));

        extendBtns.add(extendBtn2);

        btnModel.put("extendBtns", extendBtns);

        return btnModel;
    }

    /**
     * Typed form of the same button configuration, mirroring initBtnModel2 field for field.
     */
    private FreeFlowBtnModel initBtnModel1() {
        FreeFlowBtnModel btnMoel = new FreeFlowBtnModel();
        btnMoel.setExtendBtnsWhenMatch(true);
        List<FreeFlowBtnButtonInfo> extendBtns = new ArrayList<>();
        FreeFlowBtnButtonInfo freeFlowBtnButtonInfo = new FreeFlowBtnButtonInfo();
        // Literal equal to IMAGES, so both configurations point at the same image.
        freeFlowBtnButtonInfo.setBtnImgUrl("/images/pc/emotion/zhanxianzhifangshi_100_100.png");
        freeFlowBtnButtonInfo.setBtnName(ResManager.loadKDString("打印设置", FREEFLOWPLUGIN_14, WF_UNITTEST));
        freeFlowBtnButtonInfo.setBtnNumber(PRINTSETTING);
        freeFlowBtnButtonInfo.setDisplaytype("all");
        freeFlowBtnButtonInfo.setOperationName(ResManager.loadKDString("打印设置", FREEFLOWPLUGIN_14, WF_UNITTEST));
        freeFlowBtnButtonInfo.setOperationNumber(PRINTSETTING);
        extendBtns.add(freeFlowBtnButtonInfo);

        FreeFlowBtnButtonInfo freeFlowBtnButtonInfo1 = new FreeFlowBtnButtonInfo();
        freeFlowBtnButtonInfo1.setBtnImgUrl(IMAGES);
        freeFlowBtnButtonInfo1.setBtnName(ResManager.loadKDString("终止", FREEFLOWPLUGIN_15, WF_UNITTEST));
        freeFlowBtnButtonInfo1.setBtnNumber(ABANDON);
        freeFlowBtnButtonInfo1.setDisplaytype("all");
        freeFlowBtnButtonInfo1.setOperationName(ResManager.loadKDString("终止", FREEFLOWPLUGIN_15, WF_UNITTEST));
        freeFlowBtnButtonInfo1.setOperationNumber(ABANDON);
        extendBtns.add(freeFlowBtnButtonInfo1);

        btnMoel.setExtendBtns(extendBtns);
        return btnMoel;
    }

    /**
     * Skip rule for the node with the given id, delegating the decision to a plugin class named in
     * a class descriptor.
     */
    private WFConditionalRule initSkipCondition(String itemId) {
        WFConditionalRule skipCondition = new WFConditionalRule();
        // elementid ties the rule to its node, so each audit node gets a rule with its own id.
        skipCondition.setElementid(itemId);
        JSONObject plugin = new JSONObject();
        plugin.put("type", CLASS);
        plugin.put(VALUE, "kd.bos.workflow.design.demo.FreeFlowConditionRule");
        skipCondition.setPlugin(plugin.toString());
        skipCondition.setProperty("skipCondition");
        // Rule type skip, as opposed to the autoApproval type used in getAutoAudit.
        skipCondition.setType("skip");
        return skipCondition;
    }

    /**
     * Auto-audit setup for the node with the given id: when the condition matches, the node
     * decides Consent with a localized opinion text.
     */
    private WFAutoAudit getAutoAudit(String elementId) {
        WFAutoAudit autoAudit = new WFAutoAudit();
        autoAudit.setAutoAuditWhenMatch(true);
        autoAudit.setAutoOpinionWhenMatch(new LocaleString(ResManager.loadKDString("自动审批", "FreeFlowPlugin_16", WF_UNITTEST)));
        // The participant is not recorded as the auto auditor; the handler is shown with the
        // localized auto-audit label.
        autoAudit.setParticipantAsAutoAuditor(false);
        autoAudit.setProcessHandler(new LocaleString(ResManager.loadKDString("自动审批", "FreeFlowPlugin_16", WF_UNITTEST)));
        // Consent matches the number of the approve option built in initWFDecisionOptions.
        autoAudit.setAutoDecisionWhenMatch("Consent");

        WFConditionalRule autoAuditCondition = new WFConditionalRule();
        autoAuditCondition.setElementid(elementId);
        autoAuditCondition.setProperty("autoAudit.autoAuditCondition");
        autoAuditCondition.setType("autoApproval");

        List<WFConditionalEntity> entryentities = new ArrayList<>();
        WFConditionalEntity wfConditionalEntity1 = new WFConditionalEntity();
        wfConditionalEntity1.setParamnumber("model.creator.name");
        wfConditionalEntity1.setOperation("==");
        wfConditionalEntity1.setValue(ResManager.loadKDString("李明", FREEFLOWPLUGIN_5, WF_UNITTEST));
        // Both entities use ||, so the rule matches if either test holds. For example, a bill
        // created by another user but last modified by the named one still matches through the
        // second entity.
        wfConditionalEntity1.setLogic("||");
        wfConditionalEntity1.setValuetype(COMMVAL);
        entryentities.add(wfConditionalEntity1);

        WFConditionalEntity wfConditionalEntity2 = new WFConditionalEntity();
        wfConditionalEntity2.setParamnumber(QUERY_FIELD_MODEL);
        wfConditionalEntity2.setOperation("==");
        wfConditionalEntity2.setValue(ResManager.loadKDString("李明", FREEFLOWPLUGIN_5, WF_UNITTEST));
        wfConditionalEntity2.setLogic("||");
        wfConditionalEntity2.setValuetype(COMMVAL);
        entryentities.add(wfConditionalEntity2);
        autoAuditCondition.setEntryentity(entryentities);

        autoAudit.setAutoAuditCondition(autoAuditCondition);
        return autoAudit;
    }

    /**
     * Single Submit decision for the user task: approve type and the default choice.
     */
    private List<WFDecisionOption> initWFUserTaskDecisionOptions() {
        List<WFDecisionOption> decisionOptions = new ArrayList<>();
        WFDecisionOption decisionOption = new WFDecisionOption();
        decisionOption.setAuditType("approve");
        decisionOption.setDefaultDecision(true);
        decisionOption.setNumber(SUBMIT);
        LocaleString name = new LocaleString();
        name.put(Lang.zh_CN.name(), ResManager.loadKDString("提交", "FreeFlowPlugin_22", WF_UNITTEST));
        name.put(Lang.zh_TW.name(), ResManager.loadKDString("提交", "FreeFlowPlugin_22", WF_UNITTEST));
        name.put(Lang.en_US.name(), SUBMIT);
        decisionOption.setName(name);
        decisionOptions.add(decisionOption);
        return decisionOptions;
    }

    /**
     * Builds two decisions: Consent (approve, default) and Reject, whose reject options come from
     * the given node ids.
     */
    private List<WFDecisionOption> initWFDecisionOptions(List<String> rejectNodeIds) {
        List<WFDecisionOption> decisionOptions = new ArrayList<>();
        WFDecisionOption decisionOption1 = new WFDecisionOption();
        decisionOption1.setAuditType("approve");
        decisionOption1.setDefaultDecision(true);
        decisionOption1.setNumber("Consent");
        LocaleString name1 = new LocaleString();
        name1.put(Lang.zh_CN.name(), ResManager.loadKDString("同意", "FreeFlowPlugin_17", WF_UNITTEST));
        name1.put(Lang.zh_TW.name(), ResManager.loadKDString("同意", "FreeFlowPlugin_17", WF_UNITTEST));
        name1.put(Lang.en_US.name(), "Agree");
        decisionOption1.setName(name1);
        decisionOptions.add(decisionOption1);

        WFDecisionOption decisionOption2 = new WFDecisionOption();
        decisionOption2.setAuditType("reject");
        decisionOption2.setDefaultDecision(false);
        decisionOption2.setNumber("Reject");
        LocaleString name2 = new LocaleString();
        name2.put(Lang.zh_CN.name(), ResManager.loadKDString("驳回", "FreeFlowPlugin_18", WF_UNITTEST));
        name2.put(Lang.zh_TW.name(), ResManager.loadKDString("驳回", "FreeFlowPlugin_18", WF_UNITTEST));
        name2.put(Lang.en_US.name(), "Reject");
        decisionOption2.setName(name2);
        // A null or empty list leaves Reject without reject options, as in the second flow's first
        // audit node.
        if (rejectNodeIds != null && !rejectNodeIds.isEmpty()) {
            // One reject model per id, in list order. For example, the ids [userTask, audit] give
            // two options whose item ids point back to those nodes.
            List<WFRejectNodesModel> rejectOptions = new ArrayList<>(rejectNodeIds.size());
            for (String rejectNodeNumber : rejectNodeIds) {
                WFRejectNodesModel rejectNodesModel = new WFRejectNodesModel();
                rejectNodesModel.setItemId(rejectNodeNumber);
                rejectOptions.add(rejectNodesModel);
            }
            decisionOption2.setRejectOptions(rejectOptions);
        }
        decisionOptions.add(decisionOption2);
        return decisionOptions;
    }

    /**
     * Builds the process header from the metadata row's number, id and localized name, then
     * attaches listeners and bill exception rules.
     */
    private WFProcess initProcess(DynamicObject billInfo) {

        WFProcess wfProcess = new WFProcess();

        // 单据标识
        wfProcess.setEntraBill(billInfo.getString(NUMBER));
        // 单据id
        wfProcess.setEntraBillId(billInfo.getString("id"));
        // 单据名称
        wfProcess.setEntraBillName(new LocaleString(billInfo.getLocaleString("name").getLocaleValue()));

        // 流程事件监听集合定义
        List<WFListener> executionListeners = this.initExecutionListeners();
        // Both listeners fire on node_audit_start.
        wfProcess.setExecutionListeners(executionListeners);

        List<WFBillExceptionOp> wfBillExceptionOps = this.initBillexception();
        // Bill exception rules say how the process reacts to operations on the bill.
        wfProcess.setBillExceptionOp(wfBillExceptionOps);

        // 流程中包含的变量
        Map<String, Object> variables = new HashMap<>();
        return wfProcess;
    }

    /**
     * Two listeners on the same event: one forwards to the save operation and one calls a listener
     * class, each described by a JSON string.
     */
    private List<WFListener> initExecutionListeners() {
        List<WFListener> wfListeners = new ArrayList<>();
        WFListener wfListener1 = new WFListener();
        wfListener1.setEvent("node_audit_start");
        wfListener1.setImplementationType(OPERATION);
        JSONObject plugin1 = new JSONObject();
        plugin1.put("type", OPERATION);
        JSONObject plugin2 = new JSONObject();
        plugin2.put("forward", "save");
        plugin2.put("forward_name", ResManager.loadKDString("保存", "FreeFlowPlugin_12", WF_UNITTEST));
        // The nested value is stored as a string, so the serialized implementation holds escaped
        // JSON inside the value field.
        plugin1.put(VALUE, plugin2.toString());
        wfListener1.setImplementation(plugin1.toString());
        wfListeners.add(wfListener1);

        WFListener wfListener2 = new WFListener();
        wfListener2.setEvent("node_audit_start");
        wfListener2.setImplementationType(CLASS);
        JSONObject plugin = new JSONObject();
        plugin.put("type", CLASS);
        plugin.put(VALUE, "kd.bos.workflow.design.demo.FreeFlowProcessPlugin");
        // Class descriptor with the same type/value shape used for participants, skip rules and
        // automatic nodes.
        wfListener2.setImplementation(plugin.toString());
        wfListeners.add(wfListener2);
        return wfListeners;
    }

    /**
     * A single rule: deleting the bill terminates the process.
     */
    private List<WFBillExceptionOp> initBillexception() {
        List<WFBillExceptionOp> wfBillExceptionOps = new ArrayList<>();
        WFBillExceptionOp wfBillExceptionOp1 = new WFBillExceptionOp();
        wfBillExceptionOp1.setOper("delete");
        wfBillExceptionOp1.setProcaction("terminate");

        wfBillExceptionOps.add(wfBillExceptionOp1);
        return wfBillExceptionOps;
    }

    /**
     * Builds the user task: coordinate and transfer allowed, the bill creator as the only
     * participant, and the Submit decision.
     */
    private WFUserTask initWFUserTask(WFProcess wfProcess) {
        WFUserTask wfUserTask = new WFUserTask(wfProcess);
        // 允许协调
        wfUserTask.setAllowCoordinate(true);
        // 允许转审
        wfUserTask.setAllowTransfer(true);
        // 节点处理人
        WFParticipantModel participantModel = new WFParticipantModel();
        participantModel.getParticipant().add(this.getParticipant1());
        wfUserTask.setParticipant(participantModel);

        // 节点名称定义多语言
        LocaleString name = new LocaleString();
        name.put(Lang.zh_CN.name(), ResManager.loadKDString("自由流人工节点", "FreeFlowPlugin_19", WF_UNITTEST));
        name.put(Lang.zh_TW.name(), ResManager.loadKDString("自由流人工节点", "FreeFlowPlugin_19", WF_UNITTEST));
        name.put(Lang.en_US.name(), "freeflowUserTask");
        wfUserTask.setName(name);

        List<WFDecisionOption> decisionOptions = this.initWFUserTaskDecisionOptions();
        wfUserTask.setDecisionOptions(decisionOptions);

        return wfUserTask;
    }

    /**
     * Relation participant resolved from the bill creator with the self relation and the admin_org
     * report type.
     */
    private WFParticipantEntity getParticipant1() {
        WFParticipantEntity paritcipant = new WFParticipantEntity();
        paritcipant.setReferencePerson("ENTI_creator");
        paritcipant.setType("relation");
        paritcipant.setPersonRelation("self");
        paritcipant.setReportType("admin_org");
        return paritcipant;
    }

    private WFParticipantEntity getParticipant2() {
        WFParticipantEntity paritcipant = new WFParticipantEntity();
        // Fixed-user participant; the value holds the user ids.
        paritcipant.setType("person");
        // 多个用户id，用,号分隔
        paritcipant.setValue("3032311,101493");
        return paritcipant;
    }

    /**
     * Role participant: role id and value, with the business organisation taken from a field path
     * under the creator's entry.
     */
    private WFParticipantEntity getParticipant3() {
        WFParticipantEntity paritcipant = new WFParticipantEntity();
        paritcipant.setRoleId("887560420028580864");
        paritcipant.setType("role");
        paritcipant.setValue("lmtest");
        paritcipant.setBusinessOrgField("ENTI_creator.entryentity.dpt");
        return paritcipant;
    }

    private WFParticipantEntity getParticipant4() {
        WFParticipantEntity paritcipant = new WFParticipantEntity();
        // Plugin participant whose handlers come from the class in the descriptor below.
        paritcipant.setType("plugin");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", CLASS);
        jsonObject.put(VALUE, "kd.bos.workflow.design.demo.FreeFlowDynParticipantPlugin");
        paritcipant.setValue(jsonObject.toString());
        return paritcipant;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Routes the clicked toolbar key to process creation or to abandoning the running process.
        String itemKey = evt.getItemKey();
        // 点击第几个菜单创建第几个流程
        if (itemKey != null && itemKey.startsWith("createprocessandstart")) {
            // The key's last character picks the flow. For example, createprocessandstart3 builds
            // the third flow.
            this.createProcessAndStart(itemKey);
            //终止流程
        } else if (ABANDON.equals(itemKey)) {
            // Constant-first equals returns false for a null key, so a null item key does nothing.
            this.abandon();
        }
    }

    /**
     * Abandons the running process instance for this bill, found through the task table by
     * business key.
     */
    private void abandon() {
        // 使用主键作为流程的businessKey；
        String businessKey = this.getModel().getDataEntity().getString("id");
        // An id of "0" is treated as an unsaved bill, which cannot have a process yet.
        if ("0".equals(businessKey)) {
            this.getView().showMessage(ResManager.loadKDString("请先保存单据！", "FreeFlowPlugin_20", WF_UNITTEST));
            return;
        }

        QFilter qFilter = new QFilter("businesskey", "=", businessKey);
        // Loads only the processinstanceid column of tasks whose businesskey is this bill's id.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("wf_task", "processinstanceid", new QFilter[]{qFilter});

        // No matching task means nothing to abandon; the user is told and no service call is made.
        if (tasks == null || tasks.length == 0) {
            this.getView().showMessage(ResManager.loadKDString("该单据未进入流程，或流程已经走完！", "FreeFlowPlugin_21", WF_UNITTEST));
            return;
        }
        // Only the first task row is read for the instance id.
        long processinstanceid = tasks[0].getLong("processinstanceid");
        IWorkflowService workflowService = (IWorkflowService) ServiceFactory.getService(IWorkflowService.class);
        // The workflow service is looked up by interface each time and abandons the instance by
        // id.
        workflowService.abandonProInstance(processinstanceid);
    }

    /**
     * Starts a new process instance for the saved bill, using the flow chosen by the key's last
     * character.
     */
    private void createProcessAndStart(String itemKey) {
        // 使用主键作为流程的businessKey；
        String businessKey = this.getModel().getDataEntity().getString("id");
        // Same unsaved-bill guard as abandon().
        if ("0".equals(businessKey)) {
            this.getView().showMessage(ResManager.loadKDString("请先保存单据！", "FreeFlowPlugin_20", WF_UNITTEST));
            return;
        }
        // 提交操作的key
        String operation = SUBMIT;

        String entityNumber = this.getModel().getDataEntityType().getName();

        WFProcess wfProcess = null;
        // Only the last character is checked, so a key ending in 11 builds the first flow. A key
        // ending in any other character leaves wfProcess null, and it goes to the service call as
        // null.
        if (itemKey.endsWith("1")) {
            wfProcess = this.initWFProcess1();
        } else if (itemKey.endsWith("2")) {
            wfProcess = this.initWFProcess2();
        } else if (itemKey.endsWith("3")) {
            wfProcess = this.initWFProcess3();
        } else if (itemKey.endsWith("4")) {
            wfProcess = this.initWFProcess4();
        } else if (itemKey.endsWith("5")) {
            wfProcess = this.initWFProcess5();
        } else if (itemKey.endsWith("6")) {
            wfProcess = this.initWFProcess6();
        }

        SerializationUtils.toJsonString(wfProcess);

        // 流程中包含的变量
        Map<String, Object> variables = new HashMap<>();
        IWorkflowService workflowService = (IWorkflowService) ServiceFactory.getService(IWorkflowService.class);
        // Starts the instance with the bill id as business key, submit as operation, the entity
        // name, an empty variable map and the built definition.
        workflowService.createProcessAndStart(businessKey, operation, entityNumber, variables, wfProcess);
        log.info("just for test git");
    }
}
