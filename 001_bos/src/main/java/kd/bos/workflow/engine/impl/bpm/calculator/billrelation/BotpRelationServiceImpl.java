/*
 * Implements the workflow bill-relation service on top of BOTP conversion tracking. The two lookup
 * methods turn string PKs into Long arrays, ask BFTrackerServiceHelper for linked bills, and group
 * the answers by entity number as sets of string PKs. The source lookup also reads the target
 * bills' own link rows through getDirectSourceBillIds and keeps only the PKs found there. convert
 * pushes source bills into a target entity, then runs save and, optionally, submit and audit
 * through doOperation. Each of those steps acts only on the PKs the previous step reported as
 * successful, and any shortfall throws.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.api.IRelationService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * botp单据关系接口实现类
 */
public class BotpRelationServiceImpl implements IRelationService {

    /**
     * Resolves direct source bills of the given target bills; the result maps source entity number
     * to source PKs as strings, and only PKs that also appear in the target bills' link rows
     * are kept.
     */
    @Override
    public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> tPks, Map<String, Object> extraParams) {
        // Null or empty input returns an empty map before any lookup.
        if (tPks == null || tPks.isEmpty()) {
            return new HashMap();
        }

        //目标单据pk直接源单IDs
        Set<String> srcIds = getDirectSourceBillIds(targetEntityNumber, tPks);
        // With no link-row ids, nothing could pass the filter below, so the tracker query is
        // skipped.
        if (srcIds.isEmpty()) {
            return new HashMap(0);
        }

        // Each target PK must parse as a Long; a non-numeric string throws NumberFormatException
        // here.
        Long[] targetPks = new Long[tPks.size()];
        for (int i = 0; i < tPks.size(); i++) {
            targetPks[i] = Long.valueOf(tPks.get(i));
        }
        //获取目标单据pk关联的源单PKs
        Map<String, HashSet<Long>> sources = BFTrackerServiceHelper.findSourceBills(targetEntityNumber, targetPks);
        Map<String, Set<String>> sourceBills = new HashMap(sources.size());
        //将botp的源单关联结果按照实体进行分组
        for (Map.Entry<String, HashSet<Long>> entry : sources.entrySet()) {
            HashSet<Long> sourcePks = entry.getValue();
            String sourceEntityNumber = entry.getKey();
            //每个实体下的关联pk
            for (Long pk : sourcePks) {
                String spk = String.valueOf(pk);
                if (srcIds.contains(spk)) {   //只保留目标单的直接源单PK，过滤其他PK
                    // Sets are created only when a PK passes the filter, so an entity whose PKs
                    // are all filtered out gets no key. For example, if the tracker returns
                    // {A:[1,2]} and the link rows hold only "2", the result is {A:["2"]}.
                    Set<String> spkSet = sourceBills.get(sourceEntityNumber);
                    if (spkSet == null) {
                        spkSet = new HashSet<>(16);
                        sourceBills.put(sourceEntityNumber, spkSet);
                    }
                    spkSet.add(spk);
                }
            }
        }
        return sourceBills;
    }

    /**
     * Reads the source bill ids written into the link rows of each given bill and collects them
     * into one set.
     */
    private Set<String> getDirectSourceBillIds(String entityNumber, List<String> billIds) {
        Set<String> srcIds = new HashSet<>(1);
        for (String billId : billIds) {
            DynamicObject entity = WfUtils.findBusinessObject(billId, entityNumber);
            // A missing bill adds no ids to the set.
            if (entity == null) {
                continue;
            }
            LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityNumber);
            ExtendedDataEntitySet dataEntitySet = new ExtendedDataEntitySet();
            MainEntityType entityType = null;
            IDataEntityType dataEntityType = entity.getDataEntityType();
            // The loaded object's own type is preferred; the cache lookup by entity number is the
            // fallback when that type is not a MainEntityType.
            if (dataEntityType instanceof MainEntityType) {
                entityType = (MainEntityType) dataEntityType;
            } else {
                entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            }

            //从关联实体行中读取源单id
            dataEntitySet.Parse(new DynamicObject[]{entity}, entityType);
            for (LinkSetItemElement itemElement : linkSet.getItems()) {
                ExtendedDataEntity[] linkRows = dataEntitySet.FindByEntityKey(itemElement.getLinkEntityKey());
                // An entity key with no rows in this bill yields null and adds nothing.
                if (linkRows != null) {
                    for (ExtendedDataEntity linkRow : linkRows) {
                        // The source id is read from the field named by the link entity key plus
                        // "_sbillid". String.valueOf turns a null value into the text "null",
                        // which never equals the string form of a tracker PK and so is filtered
                        // out later.
                        Object srcId = linkRow.getValue(itemElement.getLinkEntityKey() + "_sbillid");
                        srcIds.add(String.valueOf(srcId));
                    }
                }
            }
        }
        return srcIds;
    }

    /**
     * Parses each source PK as a Long, asks the BOTP tracker for downstream bills and groups them
     * by target entity number as string PKs. Unlike the source lookup, there is no link-row
     * filtering here.
     */
    @Override
    public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNunber, List<String> spks, Map<String, Object> extraParams) {
        Map<String, Set<String>> targetBills = new HashMap<>(16);
        Long[] sourcePks = new Long[spks.size()];
        for (int i = 0; i < spks.size(); i++) {
            sourcePks[i] = Long.valueOf(spks.get(i));
        }
        /**
         *查询botp记录中源单号 源单实体等
         */
        Map<String, HashSet<Long>> queryTargetBills = BFTrackerServiceHelper.findTargetBills(srcEntityNunber, sourcePks);
        // A null or empty tracker result returns the empty map.
        if (queryTargetBills == null || queryTargetBills.isEmpty()) {
            return targetBills;
        }
        //将botp结果按照目标单实体进行分组
        for (Map.Entry<String, HashSet<Long>> entry : queryTargetBills.entrySet()) {
            String entityNumber = entry.getKey();
            // The set is created before iterating, so an entity whose tracker PK set is empty
            // still gets a key with an empty set.
            Set<String> tbills = targetBills.get(entityNumber);
            if (tbills == null) {
                tbills = new HashSet<>();
                targetBills.put(entityNumber, tbills);
            }
            //每个实体下的目标单pk
            for (Long pk : entry.getValue()) {
                tbills.add(String.valueOf(pk));
            }
        }
        return targetBills;
    }

    /**
     * 单据转换
     *
     * @param srcEntity      源单实体编码
     * @param targetEntity   目标单实体编码
     * @param srcPks         源单Primary Key
     * @param afterOperation 单据转换之后的动作
     * @param extraParams    预留参数，非必须
     * @return 目标单PK
     */
    @Override
    public List<String> convert(String srcEntity, String targetEntity, List<String> srcPks, String afterOperation, Map<String, Object> extraParams) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setHasRight(true);
        pushArgs.setAutoSave(true);

        List<ListSelectedRow> rows = new ArrayList<>(srcPks.size());
        // The source primary key type decides whether each selected row carries a Long or the raw
        // string PK. With a Long key, a non-numeric string throws NumberFormatException.
        boolean isLongPk = EntityMetadataCache.getDataEntityType(srcEntity).getPrimaryKey() instanceof LongProp;
        for (String obj : srcPks) {
            ListSelectedRow row = null;
            if (isLongPk) {
                row = new ListSelectedRow(Long.valueOf(obj), true);
            } else {
                row = new ListSelectedRow(obj, true);
            }
            rows.add(row);
        }
        pushArgs.setSelectedRows(rows);
        ConvertOperationResult convResult = ConvertServiceHelper.push(pushArgs);
        /**
         * 获取转换对象
         */
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(convResult.getTargetEntityNumber());
        // Target objects are loaded from the conversion result, with the anonymous provider
        // filling referenced data through BusinessDataReader.loadRefence.
        List<DynamicObject> targetBillObjList = convResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType, true);

        if (!targetBillObjList.isEmpty()) {
            /**
             * 将List<DynamicObject>转换为数组
             */
            DynamicObject[] targetBillObjs = new DynamicObject[targetBillObjList.size()];
            targetBillObjs = targetBillObjList.toArray(targetBillObjs);
            // The entity number for every later operation is taken from the first object's type,
            // so all converted objects are operated on as that entity.
            String entityNumber = targetBillObjs[0].getDataEntityType().getName();
            /**
             * 获取转换后的动作
             */
            Operations targetOperations = EntityMetadataCache.getDataEntityOperations(convResult.getTargetEntityNumber());
            String opKey = afterOperation;
            /**
             * 保存操作
             */
            OperationResult opRet = doOperation(entityNumber, targetBillObjs, targetOperations.getSave());
            /**
             * 判断提交操作
             */
            boolean isSubmit = "submit".equalsIgnoreCase(opKey) || "audit".equalsIgnoreCase(opKey);
            // Submit runs only when afterOperation is "submit" or "audit" (ignoring case), and
            // only on the PKs saved successfully. For example, "Audit" saves, submits, then
            // audits, while null or any other value stops after save.
            if (isSubmit && opRet != null && WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
                /**
                 * 提交操作
                 */
                opRet = doOperation(entityNumber, opRet.getSuccessPkIds().toArray(), targetOperations.getSubmit());
                /**
                 * 判断审核操作
                 */
                boolean isAudit = "audit".equalsIgnoreCase(opKey);
                if (isAudit && opRet != null && WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
                    /**
                     * 审核操作
                     */
                    doOperation(entityNumber, opRet.getSuccessPkIds().toArray(), targetOperations.getAudit());
                }
            }
            // The returned PKs come from the converted objects, not from the operation results.
            // doOperation throws whenever a non-null result reports fewer successes than ids, so
            // reaching here means no step came up short.
            List<String> ret = new ArrayList<>(targetBillObjList.size());
            for (DynamicObject obj : targetBillObjList) {
                ret.add(String.valueOf(obj.getPkValue()));
            }
            return ret;
        } else {
            /**
             * 未返回目标单据，转换失败
             */
            throw new KDBizException(WFErrorCode.billCalculateError(),
                    new Object[]{String.format(ResManager.loadKDString("单据botp转化失败，原因%s", "BotpBillCalculator_4", "bos-wf-engine", new Object[0]), convResult.getMessage())});
        }
    }

    /**
     * 执行单据操作，未全部成功时抛出异常
     */
    private OperationResult doOperation(String entityNumber, Object[] ids, String opKey) {
        // The variables mark the call as coming from workflow and ask the operation to skip
        // rights, validation, interaction and warnings.
        OperateOption options = OperateOption.create();
        options.setVariableValue("WF", "TRUE");//参数 设置为TRUE
        options.setVariableValue("ishasright", String.valueOf(true));
        options.setVariableValue("isStrict", "false");
        options.setVariableValue("ignoreValidation", "true");//参数 设置为true时，不做参数验证
        options.setVariableValue("ignoreinteraction", String.valueOf(true));//参数 设为true ，忽略交互
        options.setVariableValue("ignorewarn", String.valueOf(true));//参数 设为true ，忽略警告消息
        OperationResult ret = OperationServiceHelper.executeOperate(opKey, entityNumber, ids, options);
        // Success is judged by count alone; for example, 3 ids with 2 successes collect every
        // error or validation message as "\ntitle:message" and throw with the result attached. A
        // null result is returned as is.
        if (ret != null && ids.length != ret.getSuccessPkIds().size()) {
            StringBuilder ssb = new StringBuilder();
            List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
            if (errs != null && !errs.isEmpty()) {
                for (IOperateInfo info : errs) {
                    ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
                }
            }

            WFBizOperationException bizErr = new WFBizOperationException(null, WFErrorCode.businessBizOperationError(), ssb.toString());
            bizErr.setOperationResult(ret);
            throw bizErr;
        }
        return ret;
    }

}
