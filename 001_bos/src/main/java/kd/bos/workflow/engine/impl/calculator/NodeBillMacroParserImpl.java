/*
 * Turns a "<activityId>Bill" macro into the business keys of bills handled at that node that are
 * source bills of the current bill. It takes the current business key plus any source pks staged
 * in transient variables and asks the BOTP tracker for their source bills. It then keeps the
 * node's historic activity instances whose entity matches the node's configured entity and whose
 * business key is among those sources. The result is a comma-joined key string, or an empty string
 * when nothing matches.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;

public class NodeBillMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

    protected Log logger = LogFactory.getLog(getClass().getName());

    public NodeBillMacroParserImpl(String macro) {
        super(macro);
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        // 去掉macro末尾的Bill得到节点id
        String activityId = macro.substring(0, macro.length() - "Bill".length());
        Long procinstId = execution.getProcessInstanceId();

        // Both transient variables are keyed by the current activity id plus a suffix, and either
        // may be absent.
        String vEntityNumberName = String.format("%s.%s", execution.getActivityId(), "expectEntityNumber");
        String vSrcPksname = String.format("%s.%s", execution.getActivityId(), "srcPks");
        String targetEntityNumber = (String)execution.getTransientVariable(vEntityNumberName);
        String srcPks = (String)execution.getTransientVariable(vSrcPksname);

        // The business key is parsed as a Long; staged source pks arrive as a JSON list of strings
        // and each is added once, so business key 100 with ["200","100"] gives [100, 200].
        List<Long> queryPks = new ArrayList<>(16);
        queryPks.add(Long.valueOf(execution.getBusinessKey()));
        if (WfUtils.isNotEmpty(srcPks)) {
            @SuppressWarnings("unchecked")
            List<String> srcPkList = SerializationUtils.fromJsonString(srcPks, List.class);
            for (String i : srcPkList) {
                Long li = Long.valueOf(i);
                if (!queryPks.contains(li)) {
                    queryPks.add(li);
                }
            }
        }
        logger.info("queryPks" + WfUtils.listToString(queryPks, ","));
        List<HistoricActivityInstanceEntity> actInsts = Context.getCommandContext()
            .getHistoricActivityInstanceEntityManager().findByActivityId(execution.getProcessInstanceId(), activityId);
        // If the node has no instance in this process, there is no bill to report.
        if (actInsts.isEmpty()) {
            return "";
        }
        String nodeEntityNumber;
        FlowElement node = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(), procinstId,
            activityId);
        nodeEntityNumber = null;
        // Entity number by node kind: user tasks and call activities carry it directly, while auto
        // tasks store an entity id that is translated through metadata; any other kind leads to
        // the exception below.
        if (node instanceof UserTask) {
            nodeEntityNumber = ((UserTask)node).getEntityNumber();
        } else if (node instanceof AutoTask) {
            String entityId = ((AutoTask)node).getEntityId();
            nodeEntityNumber = MetadataDao.getNumberById(entityId);
        } else if (node instanceof CallActivity) {
            nodeEntityNumber = ((CallActivity)node).getEntityNumber();
        }
        if (nodeEntityNumber == null) {
            throw new WFEngineException(String
                .format(ResManager.loadKDString("节点%s没有设置实体！", "NodeBillMacroParserImpl_1", "bos-wf-engine", new Object[0]),
                    node.getId()));

        }
        logger.info("targetElement：" + targetEntityNumber + "/" + nodeEntityNumber + "/" + execution.getEntityNumber());

        // 查源单
        Set<String> srcBillPks = new HashSet<>();
        // Source bills are looked up under the current bill's entity, and keys from all source
        // entities are pooled as strings to compare with business keys.
        Map<String, HashSet<Long>> srcs =
            BFTrackerServiceHelper.findSourceBills(execution.getEntityNumber(), queryPks.toArray(new Long[] {}));

        for (Map.Entry<String, HashSet<Long>> entry : srcs.entrySet()) {
            for (Long pk : entry.getValue()) {
                srcBillPks.add(String.valueOf(pk));
            }
        }
        logger.info("srchjjs" + WfUtils.listToString(srcBillPks, ","));

        List<Object> pks = new ArrayList<>(actInsts.size());
        for (HistoricActivityInstanceEntity i : actInsts) {
            String bk = i.getBusinessKey();
            // When a target entity number is staged, it must equal the node's entity, otherwise no
            // instance passes.
            if (nodeEntityNumber.equals(i.getEntityNumber()) && (WfUtils.isEmpty(targetEntityNumber) || targetEntityNumber.equals(nodeEntityNumber))
                && srcBillPks.contains(bk)) {
                pks.add(bk);
            }
        }
        if (!pks.isEmpty()) {
            logger.info("ret" + WfUtils.listToString(pks, ","));
            return WfUtils.listToString(pks, ",");
        }

        return "";
    }
}
