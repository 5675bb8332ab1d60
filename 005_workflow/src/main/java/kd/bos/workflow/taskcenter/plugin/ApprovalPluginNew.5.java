package kd.bos.workflow.taskcenter.plugin;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

    /**
     * Turns a bill operation's reply into a pass/fail answer. Fatal errors and plain errors throw
     * WFBizOperationException. A result with only warnings counts as success. A null reply, a
     * reply that is not a Map, or one whose "operationResult" does not deserialize to an
     * OperationResult gives FALSE.
     */
    private Boolean getResultForBillOperation(Object result, String billPageId, String operation) {
        //result of operation in bill pagee
        logger.info("ApprovalPluginNew savebill :   " + SerializationUtils.toJsonString(result));
        try {
            if (null != result) {
                if (result instanceof Map) {
                    Map<String, Object> map = (Map) result;
                    String operationResult = (String) map.get("operationResult");
                    // "operationResult" holds the serialized string form of the OperationResult,
                    // so it is rebuilt here through the ORM type rather than cast.
                    Object objectResult = DataEntitySerializer.deSerializerFromString(operationResult,
                            OrmUtils.getDataEntityType(OperationResult.class));

                    if (objectResult != null && OperationResult.class.isInstance(objectResult)) {
                        OperationResult ret = (OperationResult) objectResult;
                        if (ret != null && !ret.isSuccess()) {
                            StringBuilder sb = new StringBuilder();
                            ErrorLevel errorLevel = null;
                            boolean isRedError = false;
                            boolean isYellowError = false;
                            boolean isWarning = false;
                            List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                            if (errs != null && errs.size() > 0) {
                                for (IOperateInfo info : errs) {
                                    // Once a FatalError is seen, the level stops changing. Every
                                    // later message, whatever its type, is still appended, because
                                    // the flags stay set.
                                    if ((!isRedError) && (info instanceof OperateErrorInfo)) {
                                        errorLevel = ((OperateErrorInfo) info).getLevel();
                                        if(null != errorLevel) {
                                            isRedError = ErrorLevel.FatalError.getValue() == errorLevel.getValue();
                                            isYellowError = ErrorLevel.Error.getValue() == errorLevel.getValue();
                                            isWarning = ErrorLevel.Warning.getValue() == errorLevel.getValue();
                                        }
                                    }
                                    // Only messages at Error or FatalError level reach the
                                    // exception text; warnings are not shown.
                                    if(isRedError || isYellowError){
                                        sb.append(info.getMessage()).append(" ");
                                    }
                                }
                            } else {
                                // With no detailed errors, the top-level message is reported as an
                                // ordinary Error, so a failure with a message still throws.
                                String cancelMsg = ret.getMessage();
                                if(WfUtils.isNotEmpty(cancelMsg)){
                                    sb.append(cancelMsg);
                                    errorLevel = ErrorLevel.Error;
                                    isYellowError = true;
                                }
                            }

                            // An interaction prompt is escalated to fatal, but only when
                            // configuration asks for interaction messages to be shown.
                            if (null != ret.getInteractionContext() && WfConfigurationUtil.isShowInteractionMessage()) {
                                Object sMsg = ret.getInteractionContext().getSimpleMessage();
                                if (WfUtils.isNotEmptyString(sMsg)) {
                                    sb.append(sMsg);
                                    errorLevel = ErrorLevel.Error;
                                    isRedError = true;
                                }
                            }

                            if (isRedError || isYellowError) {
                                WFBizOperationException bizErr = new WFBizOperationException(null,
                                        WFErrorCode.businessBizOperationError(), new Object[]{sb.toString().replaceAll("！", "。"), errorLevel});
                                bizErr.setOperationResult(ret);
                                throw bizErr;
                            }else if(isWarning){
                                //If the ret is only warning,then is success.
                                return true;
                            }
                        }
                        // Reached for successful results and for failures that carry no reportable
                        // message; in the latter case this returns false.
                        return ret.isSuccess();
                    }
                }else{
                    logger.info("the return value of [ApprovalPluginNew bill operation] is illegal.");
                }
            }

        } catch (Exception e) {
            // Rethrown unchanged so callers see the original exception.
            throw e;
        }

        return Boolean.FALSE;
    }

    /**
     * Forwards the bill page's client actions so that page updates itself. Nothing is sent when
     * "actionResult" is missing or empty.
     */
    private void sendActionResultForBillOperation(Object result, String billPageId) {
        //form model action
        logger.info("ApprovalPluginNew actionResult :   " + SerializationUtils.toJsonString(result));
        try {
            if (null != result) {
                if (result instanceof Map) {
                    Map<String, Object> map = (Map) result;
                    List<Object> actionResult = (List) map.get("actionResult");
                    if (actionResult != null && actionResult.size() > 0) {
                        HashMap arg = new HashMap();
                        arg.put("pageId", billPageId);
                        arg.put("actions", actionResult);
                        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("sendDynamicFormAction", arg);
                    }
                }else{
                    logger.info("the return value of [ApprovalPluginNew bill operation] is illegal.");
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds the process variables for submitting an approval. On a validation failure it returns
     * a map holding only "error". "confirmTips" asks the user to confirm rather than blocking the
     * submit.
     */
    private Map<String, Object> getSubmitData(JSONObject arg) {
        Map<String, Object> variables = new HashMap(2);
        String nextDealPerson = null;
        String[] nextDealPersons = null;
        String nextDealPersonNumber = null;
        int personNum = 0;
        String nodeId = null;
        String userIds = null;
        Map<String, String> dynParticipantMap = null;
        List<Map<String, String>> nextNodeDealPersonList = new ArrayList();
        ILocaleString auditMessage = (ILocaleString) arg.get("textAreaValue");
        String checkedValue = arg.getString("checkedValue");
        String nextNodeNumber = arg.getString("nextNodeNumber");
        // "subscribeSign" must be present, because the Boolean is unboxed.
        boolean subscribeSign = arg.getBoolean("subscribeSign");
        // checkedValue is split on "_and_" and needs at least three parts. Part 1 is the audit
        // number and part 2 the audit type; the literal text "null" means absent.
        String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
        Object denyConfirm = arg.get("denyConfirm");

        // This amounts to: the opinion must exist and have a non-empty locale value; otherwise the
        // else branch reports that an opinion is required.
        if (null != auditMessage && (null == auditMessage || !WfUtils.isEmpty(auditMessage.getLocaleValue()))) {
            // A null Chinese value is replaced by "", so later use of the opinion does not meet a
            // null.
            if (null == auditMessage.getLocaleValue_zh_CN()) {
                auditMessage.setLocaleValue_zh_CN("");
            }

            Map<String, List<String>> nodeInfo = new LinkedHashMap();
            Boolean isPCShow = true;
            // The flag arrives as a string and defaults to true when absent.
            if (arg.get("isPCShow") != null) {
                isPCShow = Boolean.valueOf((String) arg.get("isPCShow"));
            }

            String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
            List<Map<String, Object>> dataItems = new ArrayList();
            long cuttentTime = System.currentTimeMillis();
            // Terminating needs no next-node participants, so participant checks are skipped.
            if (!"terminate".equals(auditType)) {
                String argForDataItems = arg.getString("dataItems");
                if (WfUtils.isNotEmpty(argForDataItems)) {
                    dataItems = (List) SerializationUtils.fromJsonString(arg.getString("dataItems"), List.class);
                    if (dataItems.size() != 0) {
                        StringBuilder validAllowNextPersonTips = new StringBuilder();
                        StringBuilder checkParticipantEmpty = new StringBuilder();
                        StringBuilder checkParticipantSingle = new StringBuilder();
                        String nextNodeType = null;
                        boolean isPersonNotExist = true;

                        for (Map<String, Object> data : dataItems) {
                            isPersonNotExist = true;
                            if (!WfUtils.isEmptyString(data.get("nextDealPersonValue"))) {
                                nextDealPerson = data.get("nextDealPersonValue").toString();
                                logger.info("nextDealPerson:" + nextDealPerson);
                                // A value looks like "u1、u2、_and_node3": ids joined and ended by
                                // "、", then the target node id.
                                nextDealPersons = nextDealPerson.split("、");
                                personNum = nextDealPersons.length;
                                if (0 != personNum) {
                                    nextDealPersonNumber = nextDealPerson.split("_and_")[0];
                                    Boolean isEmptyParticipant = (Boolean) data.get("isemptyparticipant");
                                    // A node that forbids empty participants but got none is
                                    // collected for one combined error. The continue skips the
                                    // missing-person check for that node.
                                    if (isEmptyParticipant && nextDealPersonNumber.length() == 0) {
                                        String nextNodeName = (String) data.get("nextNodeText");
                                        if (nextNodeName != null && checkParticipantEmpty.length() > 0) {
                                            checkParticipantEmpty.append('、');
                                            checkParticipantEmpty.append(nextNodeName);
                                            continue;
                                        }
                                        if (nextNodeName != null) {
                                            checkParticipantEmpty.append(nextNodeName);
                                        }
                                        continue;
                                    }
                                    if (0 < nextDealPersonNumber.length()) {
                                        isPersonNotExist = false;
                                        dynParticipantMap = new HashMap();
                                        // Drops the trailing "、" and switches to commas, e.g.
                                        // "u1、u2、" becomes "u1,u2".
                                        userIds = nextDealPersonNumber.substring(0, nextDealPersonNumber.length() - 1).replaceAll("、", ",");
                                        String[] userArray = userIds.split(",");
                                        Boolean isSinglePersonAssign = (Boolean) data.get("issinglepersonassign");
                                        // A single-person node given two or more users is
                                        // collected for one combined error.
                                        if (isSinglePersonAssign && userArray.length > 1) {
                                            String nextNodeName = (String) data.get("nextNodeText");
                                            if (nextNodeName != null && checkParticipantSingle.length() > 0) {
                                                checkParticipantSingle.append('、');
                                                checkParticipantSingle.append(nextNodeName);
                                                continue;
                                            }
                                            if (nextNodeName != null) {
                                                checkParticipantSingle.append(nextNodeName);
                                            }
                                            continue;
                                        }
                                        nodeId = nextDealPerson.split("_and_")[1];
                                        // LinkedHashMap keeps node order. A repeated node id
                                        // overwrites the earlier entry.
                                        nodeInfo.put(nodeId, Arrays.asList(userArray));
                                        dynParticipantMap.put("nodeId", nodeId);
                                        dynParticipantMap.put("userIds", userIds);
                                        nextNodeDealPersonList.add(dynParticipantMap);
                                    }
                                }
                            }

                            // A node without chosen participants is checked only when no deny
                            // confirmation was passed in.
                            if (isPersonNotExist && denyConfirm == null) {
                                nextNodeType = (String) data.get("nextNodeType");
                                if (WfUtils.isAuditTypeNode(nextNodeType)) {
                                    String way = (String) this.getPageCache().get("allowNextPersonWayAssign");
                                    if(!allowNoneParticipant((String) data.get("nextNodeValue"))) {
                                        // With the "empty" policy the first such node fails the
                                        // whole submit at once.
                                        if ("empty".equals(way)) {
                                            String format = String.format(ResManager.loadKDString("%s节点参与人为空，请指定参与人。", "ApprovalPluginNew_51", "bos-wf-formplugin", new Object[0]), data.get("nextNodeText"));
                                            variables.put("error", format);
                                            return variables;
                                        } else {
                                            String isSubmitWhenNoNextNode = (String) getPageCache().get("isSubmitWhenNoNextPerson");
                                            // When submitting without next persons is enabled, the
                                            // node is silently allowed.
                                            if (!(WfUtils.isEmpty(isSubmitWhenNoNextNode) || !Boolean.parseBoolean(isSubmitWhenNoNextNode))){
                                                continue;
                                            }
                                            // The appended suffix ends with a separator, which is
                                            // trimmed off later.
                                            validAllowNextPersonTips.append(data.get("nextNodeText")).append(ResManager.loadKDString("节点、", "ApprovalPluginNew_21", "bos-wf-formplugin", new Object[0]));
                                        }
                                    }
                                }
                            }
                        }
                        logger.info("getSubmitData participant verify cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");

                        // Empty-participant errors take priority over single-person errors, and
                        // both take priority over the confirmation tip.
                        if (checkParticipantEmpty.length() > 0) {
                            checkParticipantEmpty.insert(0, '[');
                            checkParticipantEmpty.insert(checkParticipantEmpty.length(), ']');
                            checkParticipantEmpty.append(ResManager.loadKDString("参与人为空时不允许提交，请重新指定审批人。",
                                    "ApprovalPluginNew_54", "bos-wf-formplugin", new Object[0]));
                            variables.put("error", checkParticipantEmpty.toString());
                            return variables;
                        }

                        if (checkParticipantSingle.length() > 0) {
                            checkParticipantSingle.insert(0, '[');
                            checkParticipantSingle.insert(checkParticipantSingle.length(), ']');
                            checkParticipantSingle.append(ResManager.loadKDString("仅允许单人审批，请重新指定审批人。",
                                    "ApprovalPluginNew_55", "bos-wf-formplugin", new Object[0]));
                            variables.put("error", checkParticipantSingle.toString());
                            return variables;
                        }

                        // The confirmation tip is not produced when ignoring the next node is
                        // configured.
                        Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignorenextnode");
                        if (!ignoreNextNode && WfUtils.isNotEmpty(validAllowNextPersonTips.toString())) {
                            String tips = String.format(ResManager.loadKDString("%s参与人为空，是否确定提交？", "ApprovalPluginNew_22", "bos-wf-formplugin", new Object[0]), validAllowNextPersonTips.substring(0, validAllowNextPersonTips.length() - 1));
                            variables.put("confirmTips", tips);
                        }
                    }
                }
            }

            if (WfUtils.isNotEmptyForCollection(nextNodeDealPersonList)) {
                variables.put("nextnodedealperson", SerializationUtils.toJsonString(nextNodeDealPersonList));
            }

            String taskDefinitionKey = (String) this.getPageCache().get("taskdefinitionkey");
            Map<String, Map<String, List<String>>> dynParticipant = new HashMap();
            String participantVariable = (String) getPageCache().get("participantvariable");
            // Dynamic participants are set only for non-approve actions, when original data is
            // cached, or when a participant variable exists.
            if (!"approve".equals(auditType) || WfUtils.isNotEmpty(getPageCache().get("originalDatas")) ||
                    StringUtils.isNotBlank(participantVariable)) {
                // The cached participant selection wins, then the ids chosen off the PC client,
                // then the ids chosen for a reject.
                if (StringUtils.isNotBlank(participantVariable)) {
                    Map<String, List<String>> selectRowInfo = (Map) SerializationUtils.fromJsonString(participantVariable, Map.class);
                    dynParticipant.put(taskDefinitionKey, selectRowInfo);
                } else if (!isPCShow && nodeInfo.size() > 0) {
                    // opened outside the PC client
                    dynParticipant.put(taskDefinitionKey, nodeInfo);
                } else if ("reject".equals(auditType) && nodeInfo.size() > 0) {
                    dynParticipant.put(taskDefinitionKey, nodeInfo);
                }
            }

            // A reject with chosen people stores them under the lowercased target node number plus
            // "rejectParticipant". Otherwise any dynamic participants go under the lowercased task
            // key plus "assignparticipant", so the task key must be cached.
            if ("reject".equals(auditType) && WfUtils.isNotEmpty(nextNodeNumber) && CollectionUtil.isNotEmpty(nextNodeDealPersonList)) {
                variables.put(nextNodeNumber.toLowerCase() + "rejectParticipant", SerializationUtils.toJsonString(nextNodeDealPersonList));
            } else if (0 != dynParticipant.size()) {
                variables.put(taskDefinitionKey.toLowerCase() + "assignparticipant", SerializationUtils.toJsonString(dynParticipant));
            }

            variables.put("auditNumber", auditNumber);
            variables.put("auditName", getAuditNameByNumber(auditNumber));
            variables.put("auditType", auditType);
            // The ILocaleString itself is stored, not a plain string.
            variables.put("auditMessage", auditMessage);
            cuttentTime = System.currentTimeMillis();
            List<HistoricAttachmentEntity> procAttachInfos = getAttachmentInfos("process_attachment");
            logger.info("getSubmitData getAttachmentInfos verify cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
            if (WfUtils.isNotEmptyForCollection(procAttachInfos)) {
                variables.put("procAttachInfos", SerializationUtils.toJsonString(procAttachInfos));
            }

            if (subscribeSign) {
                variables.put("subscribeSign", subscribeSign);
            }

            if ("reject".equals(auditType)) {
                variables.put("nextNodeId", nextNodeNumber);
                variables.put("dynType", "dynReject");
                //驳回退回兼容
                AuditTask auditTask = (AuditTask) getAuditTaskElements();
                // Yunzhijia tasks get no reject-and-go-back settings. Both values are stored as
                // strings.
                if (null != auditTask && !((Object) auditTask instanceof YunzhijiaTask)) {
                    variables.put("allowRejectAndGoBack", String.valueOf(auditTask.isAllowRejectAndGoBack()));
                    variables.put("rejectBackToNode", String.valueOf(this.getModel().getValue("rejectbacktonode")));
                }
            } else if ("terminate".equals(auditType)) {
                variables.put("dynType", "auditAbort");
            }

            String senstiveFieldInfoStr = (String) this.getPageCache().get("sensitivefieldinfo");
            if (StringUtils.isNotBlank(senstiveFieldInfoStr)) {
                Map<String, Object> sensitiveFieldInfoMap = (Map) SerializationUtils.fromJsonString(senstiveFieldInfoStr, Map.class);
                Map<String, Object> params = (Map) sensitiveFieldInfoMap.get("params");
                // The whole sensitive-field JSON is stored under the variable name given by
                // params.changkey.
                if (params != null && params.get("changkey") != null) {
                    variables.put((String) params.get("changkey"), senstiveFieldInfoStr);
                }
            }

            return variables;
        } else {

            //审批意见不能为空！
            variables.put("error", ResManager.loadKDString("请填写审批意见。", "ApprovalPluginNew_19", "bos-wf-formplugin", new Object[0]));
            return variables;
        }
    }

}
