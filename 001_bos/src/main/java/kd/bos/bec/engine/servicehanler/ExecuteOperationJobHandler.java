/*
 * Runs a configured business operation on a set of target bills chosen from a business event.
 * execute restores the dispatch context and reads the subscription config as a JSON map. A custom
 * operation type is handed to ExeCustomEvtOperationJobHandler. Otherwise the target pks come
 * either from the event's own bills, or, for the "anyentity" range, from BOTP upstream or
 * downstream tracking or from custom field links, narrowed by an optional filter condition. The
 * operation then runs through OperationServiceHelper, and the handler throws
 * WFBizOperationException unless every target pk succeeds. A StringBuilder gathers a trace that is
 * logged and saved in the event log from the finally block.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.BecSystemParamterUtils;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 执行操作
 *
 */
public class ExecuteOperationJobHandler extends AbstractEventServiceJobHandler {

    /**
     * Handler type identifier returned by getType.
     */
    public static final String TYPE = "event-execute-operation";


    /**
     * Keys below are read from the subscription config map parsed in execute; the *_ANYENTITY,
     * *_UPSTREAM and similar constants are the values that execute compares against.
     */
    public static final String EVENTENTITY= "evententity"; // 监听事件实体

    public static final String TARGETENTITY= "targetentity"; // 目标实体

    public static final String OPERATION = "operation"; // 操作编码

    public static final String OPTYPE = "optype";//操作类型： 操作，自定义操作
    /**
     * Only ENTITYRANGE_ANYENTITY is checked explicitly; any other value, including a missing one,
     * takes the current-event-entity branch.
     */
    public static final String ENTITYRANGE ="entityrange"; // 目标实体范围
    public static final String ENTITYRANGE_CURRENTENTITY ="currententity"; // 当前事件实体
    public static final String ENTITYRANGE_ANYENTITY ="anyentity"; // 任意实体
    /**
     * In anyentity mode this value drives a switch, so it must be present: switching on a null
     * String throws NullPointerException. Only upStream and downStream are BOTP cases; customUp is
     * tested explicitly, and every other value is handled as a custom downstream link.
     */
    public static final String RELATIONTYPE= "relationtype"; // 关联关系
    public static final String RELATIONTYPE_UPSTREAM= "upStream"; // 上游，BOTP关系
    public static final String RELATIONTYPE_DOWNSTREAM= "downStream"; // 下游，BOTP关系
    public static final String RELATIONTYPE_CUSTOMUP= "customUp"; //  自定义关系
    public static final String RELATIONTYPE_CUSTOMDOWN= "customDown"; //  自定义关系

    public static final String SRCFIELD= "srcfield"; // 源单字段
    public static final String TARGETFIELD= "targetfield"; // 目标单字段
    public static final String FILTERGRIDAP= "filtergridap"; // 过滤条件

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Resolves the target bill pks described by the config and invokes the configured operation on
     * them. Every exit path, including early returns and exceptions, goes through the finally
     * block, which logs the trace and saves it into the event log.
     */
    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
                        CommandContext commandContext) {
        // Start time used in the finally block to report total duration.
        long begin = System.currentTimeMillis();
        log.info(String.format("执行ExecuteOperationJobHandler：%s", begin));
        StringBuilder sb = new StringBuilder();
        // sb is the running trace; each step appends to it, and it becomes the event log content.
        sb.append(ResManager.loadKDString("开始执行executeOperation服务:configuration【", "ExecuteOperationJobHandler_3", "bos-wf-engine",new Object[0])).append(configuration).append("】：");
        String operation =null;
        EventLogEntity evtLog = null;
        // Restored before the try block so that the catch block can still pass edContext to
        // formatExecptionMsg and sendEventErrorMsg.
        EventDispatchContext edContext = restoreEventContext(configuration);
        try {
            transferEvtLine(job, commandContext, sb);

            // 恢复上下文
            if (WfUtils.isNotEmpty(configuration)) {
                // Context is only switched when a configuration string was given.
                changeContext(configuration, edContext);
            }

            // 构建事件日志
            evtLog = this.buildEventLog(edContext, job);

            //获取服务参数
            String config = edContext.getSubscriptionConfig();
            // The subscription config holds all service parameters as a flat JSON object keyed by
            // the constants above.
            Map<String, Object> serviceParams = SerializationUtils.fromJsonString(config, Map.class);

            String optype = (String) serviceParams.get(OPTYPE);
            // Custom operations are delegated entirely; returning here still runs the finally
            // block, so the trace is saved.
            if("custom".equals(optype)){
                ExeCustomEvtOperationJobHandler.executeCustomOpertaion(serviceParams, sb, job);
                return;
            }
            String srcEntityNumber = (String) serviceParams.get(EVENTENTITY);
            String targetEntityNumber="";

            String entityRange =(String) serviceParams.get(ENTITYRANGE); //目标实体范围
            // Collects pks of the bills to operate on; entries may be Long or String depending on
            // the branch and the key property type.
            List<Object> targetBusinesskes = new ArrayList<>();

            // 目标单据过滤条件
            String filterJson = (String) serviceParams.get(FILTERGRIDAP);
            // Stays null when no filter condition is configured, meaning no extra narrowing.
            QFilter qFilter = null;
            KDBizEvent event = edContext.getEvent();

            if (ENTITYRANGE_ANYENTITY.equals(entityRange)) {

                targetEntityNumber = (String) serviceParams.get(TARGETENTITY);

                if (WfUtils.isNotEmpty(filterJson)) {

                    // The filter condition is built against the target entity's metadata, so its
                    // field names must belong to the target entity.
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                    FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition);
                    filterBuilder.buildFilter(false);
                    qFilter = filterBuilder.getQFilter();
                    sb.append(ResManager.loadKDString("获取目标实体过滤filter = ", "ExecuteOperationJobHandler_4", "bos-wf-engine",new Object[0])).append(qFilter).append('；');
                }

                // Loads the full event bills; throws if the event is not an EntityEvent.
                DynamicObject[] entitys = getEntityFromEvent(srcEntityNumber, event, sb);

                String relationType = (String) serviceParams.get(RELATIONTYPE);

                List<Object> billIds = new ArrayList<>(entitys.length);
                for (DynamicObject o : entitys) {
                    // BOTP lookups take Long ids, so the event entity's pk must be a Long here;
                    // another pk type fails the cast.
                    billIds.add((Long)o.getPkValue());
                }

                switch (relationType) {
                case RELATIONTYPE_UPSTREAM:
                    sb.append(ResManager.loadKDString("调用接口【findSourceBills】参数：【", "ExecuteOperationJobHandler_5", "bos-wf-engine",new Object[0])).append(srcEntityNumber)
                            .append(',').append(WfUtils.listToString(billIds, ",")).append(ResManager.loadKDString("】获取BOTP上游单据，", "ExecuteOperationJobHandler_6", "bos-wf-engine",new Object[0]));
                    // Result maps an entity number to the pk set of related bills of that entity;
                    // only the configured target entity's set is used.
                    Map<String, HashSet<Long>> upResult =
                            BFTrackerServiceHelper.findSourceBills(srcEntityNumber, billIds.toArray(new Long[0]));

                    sb.append(ResManager.loadKDString("得到结果：【", "ExecuteOperationJobHandler_7", "bos-wf-engine",new Object[0])).append(upResult == null ? "null"
                            : SerializationUtils.toJsonString(upResult)).append('】');

                    HashSet<Long> upPks;
                    if (upResult != null) {
                        // May be null when no bill of the target entity is linked; buildBotpType
                        // treats null as empty.
                        upPks = upResult.get(targetEntityNumber);
                    } else {
                        upPks = new HashSet<>();
                    }
                    buildBotpType(targetEntityNumber, qFilter, targetBusinesskes, upPks);
                    // No linked target bills means nothing to operate on, so the method returns
                    // without calling the operation.
                    if (targetBusinesskes.isEmpty()) {
                        sb.append(ResManager.loadKDString("没有目标实体【", "ExecuteOperationJobHandler_8", "bos-wf-engine",new Object[0])).append(targetEntityNumber).append(ResManager.loadKDString("】的pk集合，返回！！！", "ExecuteOperationJobHandler_9", "bos-wf-engine",new Object[0]));
                        log.info(String.format("没有找到对应的BOTP上游单据，参数【%s】", config));
                        return;
                    }
                    break;

                case RELATIONTYPE_DOWNSTREAM:
                    sb.append(ResManager.loadKDString("调用接口【findTargetBills】参数：【", "ExecuteOperationJobHandler_10", "bos-wf-engine",new Object[0])).append(srcEntityNumber)
                            .append(',').append(WfUtils.listToString(billIds, ",")).append(ResManager.loadKDString("】获取BOTP下游单据，", "ExecuteOperationJobHandler_11", "bos-wf-engine",new Object[0]));
                    // Same as the upstream case, but follows BOTP links forward to the bills
                    // generated from the event bills.
                    Map<String, HashSet<Long>> downResult =
                            BFTrackerServiceHelper.findTargetBills(srcEntityNumber, billIds.toArray(new Long[0]));

                    sb.append(ResManager.loadKDString("得到结果：【", "ExecuteOperationJobHandler_7", "bos-wf-engine",new Object[0])).append(downResult == null ? "null"
                            : SerializationUtils.toJsonString(downResult)).append('】');

                    HashSet<Long> targetPks;
                    if (downResult != null) {
                        targetPks = downResult.get(targetEntityNumber);
                    } else {
                        targetPks = new HashSet<>();
                    }
                    buildBotpType(targetEntityNumber, qFilter, targetBusinesskes, targetPks);
                    if (targetBusinesskes.isEmpty()) {
                        sb.append(ResManager.loadKDString("没有目标实体【", "ExecuteOperationJobHandler_8", "bos-wf-engine",new Object[0])).append(targetEntityNumber).append(
                                ResManager.loadKDString("】的pk集合，返回！！！", "ExecuteOperationJobHandler_9", "bos-wf-engine",new Object[0]));
                        log.info(String.format("没有找到对应的BOTP下游单据，参数【%s】", config));
                        return;
                    }
                    break;

                default:
                    // srcField is a field path on the event bill; targetField is the field on the
                    // target bill compared against the collected values.
                    String srcField = (String) serviceParams.get(SRCFIELD);
                    String targetField = (String) serviceParams.get(TARGETFIELD);

                    List<Object> pkIds = new ArrayList<>();
                    // customUp: the event bill's srcField path yields the link values directly.
                    // For example, "entry.material" is split into ["entry","material"] and every
                    // material in every entry row contributes a pk.
                    if (RELATIONTYPE_CUSTOMUP.equals(relationType)) {
                        sb.append(
                                ResManager.loadKDString("获取自定义上游单据，当前单据中字段【", "ExecuteOperationJobHandler_12", "bos-wf-engine",new Object[0])).append(srcField).append(ResManager.loadKDString("】为目标单的pk", "ExecuteOperationJobHandler_13", "bos-wf-engine",new Object[0]));
                        for (DynamicObject d : entitys) {

                            String[] fields = srcField.split("\\.");
                            getPksFromEventEntitys(pkIds, d, Arrays.asList(fields), 0);
                        }
                    } else {
                        // Custom downstream: the target bill's targetField stores the event bill's
                        // pk or srcField value.
                        sb.append(
                                ResManager.loadKDString("获取自定义下游单据，当前单据【pk", "ExecuteOperationJobHandler_14", "bos-wf-engine",new Object[0])).append(ResManager.loadKDString("】为目标单的pk的字段【", "ExecuteOperationJobHandler_15", "bos-wf-engine",new Object[0])).append(targetField)
                                .append("】；");

                        Map<String, IDataEntityProperty> allFields =
                                EntityMetadataCache.getDataEntityType(targetEntityNumber).getAllFields();
                        // Only the last path segment is looked up in the flattened field map, so
                        // "entryentity.srcbillid" resolves the property "srcbillid".
                        String fieldForProp = targetField;
                        if (fieldForProp.contains(".")) {
                            String[] longFields = fieldForProp.split("\\.");
                            fieldForProp = longFields[longFields.length - 1];
                        }
                        IDataEntityProperty prop = allFields.get(fieldForProp);

                        for (DynamicObject d : entitys) {
                            String tpk = null;

                            // "id" is special-cased so the bill pk is used rather than a field
                            // read.
                            if ("id".equals(srcField)) {
                                tpk = String.valueOf(d.getPkValue());
                            } else {
                                tpk = String.valueOf(d.get(srcField));
                            }
                            // Values are converted to Long when the target field is a long or
                            // bigint property, or a basedata property whose referenced id is long,
                            // so the "in" filter compares like types. For example, tpk "1001"
                            // becomes 1001L; for other field types the string is kept.
                            if ((prop instanceof LongProp) || (prop instanceof BigIntProp)) {
                                pkIds.add(Long.valueOf(tpk));
                            } else {
                                // 判断基础资料的字段id类型
                                if (prop instanceof BasedataProp
                                        && (((BasedataProp)prop).getRefIdProp() instanceof LongProp)) {
                                    pkIds.add(Long.valueOf(tpk));
                                } else {
                                    pkIds.add(tpk);
                                }

                            }
                        }
                    }

                    // Both custom branches filter the target entity on targetField against the
                    // collected values, plus the optional configured filter.
                    QFilter filter = new QFilter(targetField, "in", pkIds);
                    if (qFilter != null) {
                        filter.and(qFilter);
                    }
                    sb.append(ResManager.loadKDString("根据定义条件查询目标单，filter【", "ExecuteOperationJobHandler_16", "bos-wf-engine",new Object[0])).append(filter).append("】，");
                    // Only the id column is loaded, because only pks are needed for the operation
                    // call.
                    DynamicObject[] targetObjs = BusinessDataServiceHelper.load(targetEntityNumber, "id", new QFilter[] {filter});
                    for (int k = 0; k < targetObjs.length; k++) {
                        targetBusinesskes.add(targetObjs[k].getPkValue());
                    }
                    sb.append(ResManager.loadKDString("获取目标单Id集合【", "ExecuteOperationJobHandler_17", "bos-wf-engine",new Object[0])).append(WfUtils.listToString(targetBusinesskes, ",")).append("】；");

                    break;
                }

            } else {
                //当前事件实体
                if (!(event instanceof EntityEvent)) {
                    // The current-entity range needs business keys, which only EntityEvent
                    // carries.
                    throw new KDException(WFErrorCode.bizEventError(),
                            ResManager.loadKDString("暂时不支持对非苍穹事件的操作支持！", "ExecuteOperationJobHandler_2", "bos-wf-engine",new Object[0]));
                }
                // In this range the operation runs on the event's own entity.
                targetEntityNumber=srcEntityNumber;

                if (WfUtils.isNotEmpty(filterJson)) {

                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                    FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition);
                    filterBuilder.buildFilter(false);
                    qFilter = filterBuilder.getQFilter();
                    sb.append(ResManager.loadKDString("获取目标实体过滤filter = ", "ExecuteOperationJobHandler_4", "bos-wf-engine",new Object[0])).append(qFilter).append('；');
                }

                List<String> businesskeys = ((EntityEvent) event).getBusinesskeys();

                ISimpleProperty prop = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();
                QFilter idf = null;

                // Business keys arrive as strings; they are converted to Long when the entity's
                // primary key is a LongProp, so the id filter matches the column type.
                if (prop instanceof LongProp) {
                    List<Object> bpks = new ArrayList<>(businesskeys.size());
                    for (String itm : businesskeys) {
                        bpks.add(Long.valueOf(itm));
                    }
                    idf = new QFilter("id", "in", bpks);
                } else {
                    idf = new QFilter("id", "in", businesskeys);
                }

                // Reloading through the id filter plus the configured filter keeps only event
                // bills that satisfy the filter condition.
                DynamicObject[] targetObjs = BusinessDataServiceHelper.load(targetEntityNumber, "id", new QFilter[] {idf, qFilter});
                for (int k = 0; k < targetObjs.length; k++) {
                    targetBusinesskes.add(targetObjs[k].getPkValue());
                }
            }
            //调用接口
            if (!targetBusinesskes.isEmpty()) {
                operation = (String) serviceParams.get(OPERATION);
                sb.append(ResManager.loadKDString("调用微服务接口，执行实体编码为【", "ExecuteOperationJobHandler_19", "bos-wf-engine",new Object[0])).append(targetEntityNumber).append(ResManager.loadKDString("】的单据集合【",
                        "ExecuteOperationJobHandler_20", "bos-wf-engine",new Object[0])).append(WfUtils.listToString(targetBusinesskes, ",")).append(ResManager.loadKDString("】的", "ExecuteOperationJobHandler_21", "bos-wf-engine",new Object[0])).append(
                                operation).append(ResManager.loadKDString("操作！", "ExecuteOperationJobHandler_22", "bos-wf-engine",new Object[0]));

                long beginInvokeOperation = System.currentTimeMillis();

                log.info(String.format("调用操作：%s", beginInvokeOperation));
                // Timing around the operation call is recorded separately from the total duration.
                OperationResult ret = invokeOperation(targetEntityNumber, operation, targetBusinesskes);
                long endInvokeOperation = System.currentTimeMillis();

                log.info(String.format("调用操作完成：%s", endInvokeOperation));
                sb.append(ResManager.loadKDString("调用操作耗时:", "ExecuteOperationJobHandler_28", "bos-wf-engine",new Object[0])).append(endInvokeOperation - beginInvokeOperation);
                // 执行成功，直接返回
                if (ret == null || targetBusinesskes.size() == ret.getSuccessPkIds().size()) {
                    sb.append(ResManager.loadKDString("执行成功！", "ExecuteOperationJobHandler_24", "bos-wf-engine",new Object[0]));
                    return;
                }

                // ssb collects one "title:message" line per error or validation entry; it becomes
                // the exception message.
                StringBuilder ssb = new StringBuilder();
                sb.append(ret.getMessage());
                List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                if (errs != null && !errs.isEmpty()) {

                    for (IOperateInfo info : errs) {
                        ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
                    }
                }

                sb.append(ResManager.loadKDString("执行失败！错误信息【/r/n", "ExecuteOperationJobHandler_23", "bos-wf-engine",new Object[0])).append(ssb).append("\r\n】");

                // The operation result is attached to the exception. The throw happens inside the
                // try block, so the catch block also appends the stack trace, sends the error
                // message and rethrows.
                WFBizOperationException bizErr = new WFBizOperationException(null, WFErrorCode.businessBizOperationError(),
                        ssb.toString());
                bizErr.setOperationResult(ret);
                throw bizErr;
            }

            // Reached only when no target bill was resolved.
            sb.append(ResManager.loadKDString("没有找到目标单，返回！！！", "ExecuteOperationJobHandler_18", "bos-wf-engine",new Object[0]));
            log.info(String.format("没有符合条件的实体，参数【%s】", config));
        } catch (Exception e) {
            // Any failure, including the WFBizOperationException above, is traced, reported as an
            // event error message and then rethrown.
            sb.append(ResManager.loadKDString("执行操作失败，异常信息【\r\n", "ExecuteOperationJobHandler_25", "bos-wf-engine",new Object[0])).append(WfUtils.getExceptionStacktrace(e)).append("\r\n】");
            String errorMsg = formatExecptionMsg(job, edContext, e);
            // A failure while sending the error message is only recorded in the trace, so the
            // original exception is the one rethrown.
            try {
                sendEventErrorMsg(edContext, errorMsg, job);
            } catch (Exception se) {
                sb.append(ResManager.loadKDString("发送异常消息失败！详细信息：", "ExecuteOperationJobHandler_27", "bos-wf-engine",new Object[0])).append(WfUtils.getExceptionStacktrace(se));
            }

            throw e;
        } finally {
            // Runs on every path, including the early returns for custom operations and empty
            // target sets.
            long end = System.currentTimeMillis();
            log.info(String.format("ExecuteOperationJobHandler执行完毕：%s", end));
            sb.append(ResManager.loadKDString("执行操作耗时：", "ExecuteOperationJobHandler_29", "bos-wf-engine",new Object[0])).append(end - begin).append("ms。");

            log.info(sb.toString());

            // evtLog is still null when a failure happened before buildEventLog, in which case
            // only the log line above records the trace.
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    /**
     * Adds BOTP-linked target pks to targetBusinesskes. A null or empty set adds nothing. Without
     * a filter every pk is added as is; with a filter the pks are combined with it as an id "in"
     * condition and only the bills that load are added.
     */
    private void buildBotpType(String targetEntityNumber, QFilter qFilter, List<Object> targetBusinesskes,
                               HashSet<Long> targetPks) {
        if (targetPks != null && !targetPks.isEmpty()) {
            if (qFilter == null) {
                for (Long pks : targetPks) {
                    targetBusinesskes.add(pks);
                }
            } else {
                qFilter.and(new QFilter("id", "in", targetPks));
                DynamicObject[] targetObjs =
                        BusinessDataServiceHelper.load(targetEntityNumber, "id", new QFilter[] {qFilter});
                for (int k = 0; k < targetObjs.length; k++) {
                    targetBusinesskes.add(targetObjs[k].getPkValue());
                }
            }
        }
    }

    /**
     * Walks the dot-separated field path from base, starting at index i, and collects values into
     * pks. When the path is exhausted the current object's pk is added; a collection fans out over
     * its rows; a DynamicObject steps one segment deeper; and a plain value is added as is, even
     * if path segments remain.
     */
    private void getPksFromEventEntitys(List<Object> pks, DynamicObject base, List<String> fields, int i) {
        if (fields.size() == i) {
            pks.add(base.getPkValue());
            return;
        }

        Object result = base.get(fields.get(i));
        if (result instanceof DynamicObjectCollection) {
            for (DynamicObject dynObj : ((DynamicObjectCollection)result)) {
                // j restarts from i for every row, so each row of the collection is walked from
                // the same depth.
                int j = i;
                if (isMulBasedata(dynObj)) {
                    // A multi-basedata row wraps the referenced record under "fbasedataid";
                    // unwrapping it lets the next segment, or the pk at the path's end, come from
                    // the referenced record rather than the row.
                    dynObj = (DynamicObject)dynObj.get("fbasedataid");
                }
                ++j;
                getPksFromEventEntitys(pks, dynObj, fields, j);
            }
        } else if (result instanceof DynamicObject) {
            getPksFromEventEntitys(pks, (DynamicObject)result, fields, ++i);
        } else {
            pks.add(result);
        }
    }

    /**
     * 获取事件中实体集合
     */
    private DynamicObject[] getEntityFromEvent(String entityNumber, KDBizEvent event, StringBuilder sb) {
        // Loads the event's bills of entityNumber from the event's business keys; any event other
        // than an EntityEvent is rejected with a KDException.
        if (event instanceof EntityEvent) {
            EntityEvent entityEvent = (EntityEvent)event;
            List<String> businesskeys = entityEvent.getBusinesskeys();
            sb.append(ResManager.loadKDString("获取事件实体集entityNumber=", "ExecuteOperationJobHandler_26", "bos-wf-engine",new Object[0])).append(entityNumber).append("businesskeys=")
                    .append(WfUtils.listToString(businesskeys, ",")).append('；');

            ISimpleProperty prop = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey();
            Object[] pkArray = new Object[businesskeys.size()];
            // Keys are converted to Long only when the entity's primary key is a LongProp;
            // otherwise the string keys are passed unchanged.
            if (prop instanceof LongProp) {

                for (int i = 0; i < pkArray.length; i++) {
                    pkArray[i] = Long.valueOf(businesskeys.get(i));
                }
            } else {
                pkArray = businesskeys.toArray(new String[businesskeys.size()]);
            }
            // Loads complete objects of the entity type, because later steps read arbitrary fields
            // from them.
            return BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(entityNumber));
        } else {
            throw new KDException(WFErrorCode.bizEventError(),
                    ResManager.loadKDString("暂时不支持对非苍穹事件的操作支持！", "ExecuteOperationJobHandler_2", "bos-wf-engine",new Object[0]));
        }

    }

    /**
     * A row belongs to a multi-basedata field when its own type name matches a MulBasedataProp on
     * its parent object's type. Rows without a DynamicObject parent are treated as not
     * multi-basedata.
     */
    private boolean isMulBasedata(DynamicObject dynObj) {
        String fieldName = dynObj.getDynamicObjectType().getName();
        if (dynObj.getParent() instanceof DynamicObject) {
            IDataEntityType dataParentEntityType = ((DynamicObject)dynObj.getParent()).getDataEntityType();
            if (dataParentEntityType.getProperties().get(fieldName) instanceof MulBasedataProp) {
                return true;
            }
        }
        return false;
    }

    /**
     * 调用操作
     */
    private OperationResult invokeOperation(String entityNumber, String operation, List<?> ids) {
        // 未启用操作互斥校验时，放宽校验
        boolean sysParam = BecSystemParamterUtils.isMutexCheckForOperations();
        // Every call sets "ishasright" to true. When the mutex-check system parameter is off, it
        // also sets "isStrict" to false and "ignoreValidation" to true.
        OperateOption options = OperateOption.create();
        options.setVariableValue("ishasright", String.valueOf(true));
        if (!sysParam) {
            options.setVariableValue("isStrict", "false");
            options.setVariableValue("ignoreValidation", "true");
        }
        // The pk list is passed as an Object array, so Long and String keys are both forwarded as
        // collected.
        return OperationServiceHelper.executeOperate(operation, entityNumber, ids.toArray(), options);
    }

}
