/*
 * Finds the target bills that a workflow step should move to, first by looking up bills already
 * generated from the current source bills and then, if needed, by running a BOTP push conversion.
 * convert turns the context's source primary keys into Long ids and keeps only tracker results
 * whose entity number matches the context's target entity. When matches exist, a close check
 * decides whether the step may leave with them. If none are found or the step may not close,
 * control passes to convertRestBills, which subclasses fill in. doBotpConversion saves the pushed
 * bills through doOperation, which throws unless every bill succeeds, then optionally submits and
 * audits them.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

public abstract class ExplicitBillCalculator implements IBillCalculator {

	protected Log logger = LogFactory.getLog(this.getClass().getName());

	/**
	 * Asks the bill tracker which bills were generated from the given source ids of the
	 * execution's entity. The result maps entity number to ids, and only ids under the context's
	 * target entity number are added to the result. Bills of other entities are dropped, and an
	 * empty map leaves the result untouched.
	 */
	protected void tryFindTargetBillBySource(Long[] sourceBills, ExecutionEntity execution, BillCalculatorCtx context, BillCalculatorResult result) {
		Map<String, HashSet<Long>> tgtBillMap = BFTrackerServiceHelper.findTargetBills(execution.getEntityNumber(),  sourceBills);
		if(!tgtBillMap.isEmpty()) {
			String targetEntityNumber = context.getTagEntityNumber();
			for(Map.Entry<String, HashSet<Long>> entry : tgtBillMap.entrySet()) {
				String tenFromRet = entry.getKey();
				for(Long pk : entry.getValue()) {
					if(tenFromRet.equals(targetEntityNumber)) {
						//如果查到，就当成是计算的目标；查询结果内其他实体的单据不处理

						result.addTargetBill(tenFromRet,pk);
					}
				}
			}
		}
	}

	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		//执行隐式转换的参数构建
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
		//构造主单据id集合
		Long[] billIds = new Long[context.getSrcPkIds().size()];
		int i=0;
		for(String sp : context.getSrcPkIds()) {
			billIds[i++] = Long.valueOf(sp);
		}
		// The tracker lookup runs before any conversion, so bills pushed earlier for the same
		// sources are reused rather than created again.
		this.tryFindTargetBillBySource(billIds, execution, context, result);
		// Both values come from the context's extra variables. A missing close config yields null,
		// and canCloseTask then falls back to the business-flow rule.
		BillRelationshipModel convInfo = (BillRelationshipModel) context.getExtraVariable().get(CONVERSIONINFO);
		BillCloseConfig billCloseConfig = (BillCloseConfig) context.getExtraVariable().get(BILLCLOSECONFIG);
		logger.info(result.toString());
		if (result.getTargetBills() == null || result.getTargetBills().isEmpty()) {
			//隐式转换没有找到目标单据
			this.convertRestBills(result,execution,context);
		} else {
			// The first close check uses the current execution. With more than one source bill,
			// every matching child execution must also pass. Otherwise the found targets are not
			// enough and the remaining bills are converted.
			boolean flag = canCloseTask(execution, convInfo, billCloseConfig);
			if(flag && context.getSrcPkIds().size() > 1) {
				// Loads every child execution of the process instance, which the loop filters down
				// to the ones carrying the source bills.
				List<ExecutionEntity> children =
						Context.getCommandContext().getExecutionEntityManager().findChildExecutionsByProcessInstanceId(execution.getProcessInstanceId());
				if(children != null) {
					for (ExecutionEntity e : children) {
						// Skips children whose business key is not one of the source keys, so
						// executions of unrelated bills do not affect the decision.
						if(!context.getSrcPkIds().contains(e.getBusinessKey())) {
							continue;
						}
						// Only children directly under a bill execution take part. Top-level
						// children, or those under other execution kinds, are ignored.
						if(e.getParent() == null || !e.getParent().isBillExecution()) {
							continue;
						}
						// The check uses the child e, so each source bill's close state is
						// judged on its own.
						flag = canCloseTask(e, convInfo, billCloseConfig);
						if(!flag) break;
					}
				}
			}
			// When every check passes, the result keeps only the targets found by the tracker and
			// no conversion runs.
			if(flag) {
				logger.info("隐式转换能够直接离开");
				return result;
			}
			// At least one source could not close, so the subclass still converts. Targets already
			// found stay in the result.
			this.convertRestBills(result,execution,context);
		}
		return result;
	}

	/**
	 * A configured bill close condition takes precedence over the business-flow rule. The
	 * condition is evaluated under a key built from the activity id, for example activity "Task_1"
	 * gives "bizFlow-billCloseCondition-Task_1". A config with no condition set still falls back
	 * to BizFlowUtil.
	 */
	private boolean canCloseTask(ExecutionEntity execution,BillRelationshipModel convInfo, BillCloseConfig billCloseConfig){
		//配置了单据关闭条件时按条件判断，否则按业务流规则判断
		if(null!= billCloseConfig){
			ConditionalRuleEntity closeCondition = billCloseConfig.getBillCloseCondition();
			if(closeCondition!=null){
				return ConditionUtil.hasTrueCondition(closeCondition, execution, String.format("bizFlow-billCloseCondition-%s", execution.getActivityId()));
			}
		}
		return BizFlowUtil.canCloseTask(execution, convInfo);
	}

	/**
	 * Hook called whenever the found targets are not enough. This class leaves it empty, so a
	 * subclass that does not override it returns a result holding only the tracker's matches, or
	 * no targets at all.
	 */
	public void convertRestBills(BillCalculatorResult result,ExecutionEntity execution,BillCalculatorCtx context) {
	}

	/**
	 * Pushes the given source keys into target bills with BOTP, then saves them and, depending on
	 * the context's after-operation, submits and audits them. The created bills are recorded on
	 * the result, and an empty push throws.
	 */
	protected void doBotpConversion(BillCalculatorCtx context, BillCalculatorResult result, Collection<String> aggregationPkCols, ExecutionEntity execution) {
		//botp转化参数设置
		String srcEntityNumber = context.getSrcEntityNumber();
		String targetEntityNumber = context.getTagEntityNumber();
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcEntityNumber);// 源单标识
		pushArgs.setTargetEntityNumber(targetEntityNumber);// 目标单标识
		pushArgs.setHasRight(true);// 按已有权限处理
		List<ListSelectedRow> rows = new ArrayList<>(aggregationPkCols.size());
		// Selected rows must carry the key in the source entity's own type. A Long primary key
		// turns "1001" into 1001L, and any other key type passes the string as is.
		boolean isLongPk = EntityMetadataCache.getDataEntityType(srcEntityNumber).getPrimaryKey() instanceof LongProp;
		// 选择的源单行数据
		for (String obj : aggregationPkCols) {
			ListSelectedRow row = null;
			if (isLongPk) {
				row = new ListSelectedRow(Long.valueOf(obj), true);
			} else {
				row = new ListSelectedRow(obj, true);
			}
			rows.add(row);
			// Drops this row's cached business object from the command context, so a later lookup
			// under the same key in this command reads the data again.
			String cacheKey = String.format("findbizobj_%s.%s", srcEntityNumber, row);
			Context.getCommandContext().getCachedDynamicObj().remove(cacheKey);
		}
		// 选择的源单行数据
		pushArgs.setSelectedRows(rows);
		BillRelationshipModel convInfo = (BillRelationshipModel) context.getExtraVariable().get(CONVERSIONINFO);
		// 通过指定botp规则进行转化
		if (!"automatch".equals(convInfo.getConversionMethod())) {
			pushArgs.getRuleIds().add(convInfo.getConversionMethod());
		}
		//执行botp转化
		result.logInfo(String.format(ResManager.loadKDString("开始执行botp单据转化，原单[%1$s]Pks[%2$s]，目标单[%3$s]", "BotpBillCalculator_1", "bos-wf-engine"), srcEntityNumber, WfUtils.listToString(aggregationPkCols, ","), targetEntityNumber));
		ConvertOperationResult convResult = ConvertServiceHelper.push(pushArgs);
		// Target metadata comes from the push result's entity number, and loaded targets get their
		// referenced data filled through BusinessDataReader.
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(convResult.getTargetEntityNumber());
		List<DynamicObject> targetBillObjList = convResult.loadTargetDataObjects(new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] objs, IDataEntityType dType) {
				BusinessDataReader.loadRefence(objs, dType);
			}
		}, targetMainType, true);
		result.logInfo(String.format(ResManager.loadKDString("botp单据转化完成，生成目标单[%s]个，准备执行提交。", "BotpBillCalculator_2", "bos-wf-engine"), targetBillObjList.size()));
		if (!targetBillObjList.isEmpty()) {
			DynamicObject[] targetBillObjs = targetBillObjList.toArray(new DynamicObject[targetBillObjList.size()]);
			String entityNumber = targetBillObjs[0].getDataEntityType().getName();
			Operations targetOperations = EntityMetadataCache.getDataEntityOperations(convResult.getTargetEntityNumber());
			String opKey = context.getAfterOperation();
			// Save always runs first. Submit runs only for "submit" or "audit", on the ids that
			// saved. Audit runs only for "audit", on the ids that submitted. Any other
			// after-operation value stops after saving.
			OperationResult opRet = this.doOperation(entityNumber, targetBillObjs, targetOperations.getSave(), null);
			// 需要提交和审核修改为提交和审核
			boolean isSubmit = "submit".equalsIgnoreCase(opKey) || "audit".equalsIgnoreCase(opKey);
			if (isSubmit && opRet != null && WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
				opRet = this.doOperation(entityNumber, null, targetOperations.getSubmit(), opRet.getSuccessPkIds().toArray());
				boolean isAudit = "audit".equalsIgnoreCase(opKey);
				if (isAudit && opRet != null && WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
					this.doOperation(entityNumber, null, targetOperations.getAudit(), opRet.getSuccessPkIds().toArray());
				}
			}
			result.logInfo(String.format(ResManager.loadKDString("执行操作[%s]完毕。", "BotpBillCalculator_3", "bos-wf-engine"), opKey));
 			for (DynamicObject d : targetBillObjList) {
				result.addTargetBill(entityNumber, d.getPkValue());
				result.addTargetBillOperation(d.getPkValue(), opKey);
			}
 			// Every loaded bill is recorded with the after-operation key even when that key
 			// triggered only the save.
 			result.setScuess(true);
			result.setConversionType("autoBotpConversion");
		} else {
			// botp没有生成目标单据，报错
			KDBizException e = new KDBizException(WFErrorCode.billCalculateError(), String.format(ResManager.loadKDString("单据botp转化失败，原因%s", "BotpBillCalculator_4", "bos-wf-engine"), convResult.getMessage()));
			logger.info(result.getLogInfo());
 			// An empty push result is reported through the workflow's BOTP exception, with the
 			// conversion message taken from the push result.
 			throw ExceptionUtil.createBotpCalcExeption(e, execution, context);
		}
	}

	/**
	 * Runs one operation either on in-memory bill objects or on primary keys; objects are used
	 * when both are given. Options mark the call as workflow-driven and skip rights checks,
	 * validation, interaction and warnings.
	 */
	private OperationResult doOperation(String entityNumber, DynamicObject[] targetBillObjs, String opKey, Object[] ids) {
		OperateOption options = OperateOption.create();
		options.setVariableValue("WF", "TRUE");
		options.setVariableValue("ishasright", String.valueOf(true));
		options.setVariableValue("isStrict", "false");
		options.setVariableValue("ignoreValidation", "true");
		options.setVariableValue("ignoreinteraction", String.valueOf(true));
		options.setVariableValue("ignorewarn", String.valueOf(true));
		OperationResult ret = null;
		int length = 0;
		if (targetBillObjs != null) {
			ret = OperationServiceHelper.executeOperate(opKey, entityNumber, targetBillObjs, options);
			length = targetBillObjs.length;
		} else {
			ret = OperationServiceHelper.executeOperate(opKey, entityNumber, ids, options);
			length = ids.length;
		}
		// Partial success counts as failure. Saving 3 bills with only 2 success ids throws,
		// carrying every error title and message and the full operation result. A null result is
		// returned without a check.
		if(ret != null && (!ret.isSuccess() || length != ret.getSuccessPkIds().size())) {
			StringBuilder ssb = new StringBuilder();
			List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
			if(errs != null && !errs.isEmpty()) {
				for(IOperateInfo info : errs) {
					ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
				}
			}
			WFBizOperationException bizErr = new WFBizOperationException(null, kd.bos.workflow.exception.WFErrorCode.businessBizOperationError(), ssb.toString());
			bizErr.setOperationResult(ret);
			throw bizErr;
		}
		return ret;
	}
}
