/*
 * Runs a business operation on entity records for a workflow execution and reports the outcome.
 * invokeOperationService wraps the work in a trace span and a timing log.
 * invokeOperationServiceAsyc builds the operate options, derives an idempotency xid from the
 * latest historic activity, converts string keys when the primary key is long, runs the operation,
 * dispatches a success or fail event, and throws when not every id succeeded. execute chooses
 * between a direct call and idepotentExecute, which stores the serialized result under the xid and
 * returns that stored result if the same xid is seen again.
 */
package kd.bos.workflow.relservice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.delegate.event.impl.BusinessExecuteEvent;
import kd.bos.workflow.engine.idempotent.IdempotentHelper;
import kd.bos.workflow.engine.idempotent.IdempotentInfo;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 操作接口执行工具类，提供工作流对调起动态表下单据对应数据进行操作
 *
 */
public class BusinessLogicServiceHelper {
	private static Log logger = LogFactory.getLog(BusinessLogicServiceHelper.class);

	/**
	 * 动态表操作执行接口调用辅助方法,调用单据表单执行接口实现操作执行
	 * 
	 * @param opNum        操作编码
	 * @param entityNumber 业务实体
	 * @param params       操作数据，一般是数据主键Id
	 * @param variable     操作参数
	 * @param context      操作上下文
	 * @param execution    执行实例
	 * @return OperationResult 操作结果
	 */
	public static OperationResult invokeOperationService(String opNum, String entityNumber, Object[] params,
			Map<String, String> variable, Object context, AgentExecution execution) {
		// The span is closed in finally. When the body threw, a failure in close is attached as
		// suppressed so the original exception still propagates.
		TraceSpan tracer = Tracer.create("WF_BIZINVOKE",
				WfTracerHelper.wrapTagValue("invokeOperationService", opNum, entityNumber));
		Throwable e = null;
		try {
			long start = System.currentTimeMillis();
			OperationResult result = invokeOperationServiceAsyc(opNum, entityNumber, params, variable, context,
					execution);
			long end = System.currentTimeMillis();
			logger.info(String.format("operation [%s] cost [%s]", opNum, (end - start)));
			return result;
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (tracer != null) {
				if (e != null) {
					try {
						tracer.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					tracer.close();
				}
			}
		}
	}

	/**
	 * Passes null variables, so only the fixed workflow options are set.
	 */
	public static OperationResult invokeOperationService(String opNum, String entityNumber, Object[] params,
			Object context, AgentExecution execution) {
		return invokeOperationService(opNum, entityNumber, params, null, context, execution);

	}

	/**
	 * 操作调用后，区分更新事件处理器监听类型后出发事件执行
	 * 
	 * @param execution 执行实例
	 * @param value     操作名称
	 * @param params    操作参数
	 * @param success   操作成功true/失败false
	 * @param ret       返回值
	 */
	public static void dispatchExecuteBusinessExtItfEvent(AgentExecution execution, String value, Object params,
			boolean success, Object ret) {
		// Events are sent only when an engine configuration exists and its dispatcher is enabled.
		// A null ret is reported as an empty string.
		ProcessEngineConfigurationImpl configuration = Context.getProcessEngineConfiguration();
		if (configuration != null && configuration.getEventDispatcher().isEnabled()) {
			ActivitiEventType type = success ? ActivitiEventType.BUSINESS_EXECUTE_SUCCESS
					: ActivitiEventType.BUSINESS_EXECUTE_FAIL;
			BusinessExecuteEvent event = ActivitiEventBuilder.createBusinessExecuteEvent(type,
					execution.getId(), execution.getProcessInstanceId(), execution.getProcessDefinitionId(),
					execution.getCurrentTaskId(), execution.getBusinessKey(), value, params,
					ret != null ? ret.toString() : "");
			configuration.getEventDispatcher().dispatchEvent(event);
		}
	}

	private static OperationResult invokeOperationServiceAsyc(String opNum, String entityNumber, Object[] ids,
			Map<String, String> variable, Object context, AgentExecution execution) {
		// An empty opNum or an empty ids array runs nothing and returns null. Callers therefore
		// see neither an event nor an exception in that case.
		if (WfUtils.isEmpty(opNum) || (ids == null || ids.length == 0)) {
			logger.info(String.format("invoke operation [%s],param ids.length is [%s]", opNum,
					(ids != null && ids.length != 0) ? ids.length : 0));
			return null;
		}
		try {
			String xid = null;
			HistoricActivityInstanceEntity actInst = IdempotentHelper.getLatestHistoricActivityInstance(execution);
			// The xid keys the idempotency record consulted in execute, and the same historic
			// activity is passed on so success or failure can be recorded against it.
			xid = IdempotentHelper.generateXid(new StringBuilder(opNum), execution, actInst);
			logger.info(String.format("[%s-%s-%s] xid=[%s]", opNum, entityNumber, execution.getBusinessKey(), xid));
			OperateOption options = OperateOption.create();
			// Caller variables are applied first, so a caller value for any of the fixed keys
			// below, such as ignoreValidation, is overwritten.
			if (variable != null && variable.size() > 0) {
				Iterator<Map.Entry<String, String>> it = variable.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					options.setVariableValue(entry.getKey(), entry.getValue());
				}
			}
			options.setVariableValue("WF", "TRUE");
			options.setVariableValue("needlog", String.valueOf(true));
			options.setVariableValue("ishasright", String.valueOf(true));
			options.setVariableValue("isStrict", "false");
			options.setVariableValue("ignoreValidation", "true");
			options.setVariableValue("ignoreinteraction", String.valueOf(true));
			options.setVariableValue("ignorewarn", String.valueOf(true));
			options.setVariableValue("cancle_standard_caSign", String.valueOf(true));
			options.setVariableValue("cancle_standard_caVerify", String.valueOf(true));
			MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);

			OperationResult ret = null;
			StringBuilder log = new StringBuilder();
			log.append(String.format(
					ResManager.loadKDString("操作:[%1$s],实体:[%2$s],主键:[%3$s]", "BusinessLogicServiceHelper_1", "bos-wf-engine"),
					opNum, entityNumber, ids[0]));
			// With a long primary key, string ids are parsed to Long. For example, {"1001", 2002L}
			// becomes {1001L, 2002L}. A non-numeric string throws, and the failure is wrapped by
			// the generic catch. The event and error paths still receive the original ids.
			if (entity.getPrimaryKey() instanceof LongProp) {
				Object[] tmp = new Object[ids.length];
				int i = 0;
				for (Object obj : ids) {
					if (obj instanceof String) {
						tmp[i] = Long.valueOf((String) obj);
					} else {
						tmp[i] = obj;
					}
					i++;
				}
				ret = execute(execution, xid, entityNumber, opNum, tmp, options, actInst);
			} else {
				ret = execute(execution, xid, entityNumber, opNum, ids, options, actInst);
			}

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("xid", xid);
			params.put("entityNumber", entityNumber);
			params.put("ids", ids);
			// A null ret is reported as a failure event.
			dispatchExecuteBusinessExtItfEvent(execution, opNum, params, ret != null && ret.isSuccess(), ret);
			// A partial success counts as failure. For example, 3 ids with 2 success keys throw an
			// exception carrying the result message and each non-null error as title:message, with
			// ret attached. A null ret does not throw here.
			if (ret != null && ids.length != ret.getSuccessPkIds().size()) {
				StringBuilder sb = new StringBuilder();
				sb.append(ret.getMessage());
				List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
				if (errs != null && errs.size() > 0) {
					for (IOperateInfo info : errs) {
						if (info == null) {
							continue;
						}
						sb.append(info.getTitle()).append(":").append(info.getMessage());
					}
				}
				KDBizException e = new KDBizException(WFErrorCode.businessBizOperationValidateError(),
						new Object[] { sb.toString() });
				WFBizOperationException bizErr = new WFBizOperationException(e,
						WFErrorCode.businessBizOperationError(), sb.toString());
				bizErr.setOperationResult(ret);
				throw bizErr;
			}

			if (ret != null) {
				if (ret.isSuccess()) {
					log.append(String.format(ResManager.loadKDString(",结果[%s]", "BusinessLogicServiceHelper_2",
							"bos-wf-engine"), ResManager.loadKDString("成功", "BusinessLogicServiceHelper_3",
									"bos-wf-engine")));
				} else {
					log.append(String.format(ResManager.loadKDString(",结果[%1$s],失败信息[%2$s]",
							"BusinessLogicServiceHelper_4", "bos-wf-engine"),
							ResManager.loadKDString("失败", "BusinessLogicServiceHelper_5", "bos-wf-engine"),
							ret.getMessage()));
				}
			} else {
				log.append(",OperationResult is null!");
			}

			// The execution log entry is written only when no exception was raised above.
			WfUtils.addLog("wf_execution",
					ResManager.loadKDString("执行业务操作", "BusinessLogicServiceHelper_6", "bos-wf-engine"), log.toString());
			return ret;
		} catch (KDBizException e) {
			throw ExceptionUtil.createBusinessException(opNum, entityNumber, ids, context, e,
					WFErrorCode.businessBizOperationError());
		} catch (Exception e) {
			throw ExceptionUtil.createBusinessException(opNum, entityNumber, ids, context, e);
		}
	}

	private static OperationResult execute(AgentExecution execution, String xid, String entityNumber, String operation,
			Object[] ids, OperateOption options, HistoricActivityInstanceEntity actInst) {
		// A caller can bypass idempotency by passing ignoreIdempotent "true" in the variables.
		// When the variable is absent, the default "false" keeps it enabled.
		Object ignoreIdempotent = options.getVariableValue("ignoreIdempotent", String.valueOf(false));
		boolean ignoreFlag = null == ignoreIdempotent ? false : Boolean.parseBoolean((String) ignoreIdempotent);
		// The idempotent path needs all three conditions: global enablement, a supported event,
		// and no ignore flag.
		if (IdempotentHelper.isEnableIdempotent() && supportIdempotent(execution) && !ignoreFlag) {
			return idepotentExecute(execution, xid, entityNumber, operation, ids, options, actInst);
		} else {
			return OperationServiceHelper.executeOperate(operation, entityNumber, ids, options);
		}
	}

	/**
	 * The event name comes from the current task when there is one, otherwise from the execution.
	 * Approver-modification and coordination events always run directly, while a null name is
	 * treated as supported.
	 */
	private static boolean supportIdempotent(AgentExecution execution) {
		String eventName = null;
		AgentTask task = execution.getCurrentTask();
		if (task != null) {
			eventName = task.getEventName();
		}
		if (eventName == null) {
			eventName = execution.getEventName();
		}
		if (eventName != null) {
			if (eventName.startsWith("approverModify") || eventName.startsWith("afterCoordReq")
					|| eventName.startsWith("afterCoordReply") || eventName.startsWith("afterCoordCancel"))
				return false;
		}

		return true;
	}

	private static OperationResult idepotentExecute(AgentExecution execution, String xid, String entityNumber,
			String operation, Object[] ids, OperateOption options, HistoricActivityInstanceEntity actInst) {
		String jsonResult = "";
		OperationResult ret = null;
		String businessKey = execution.getBusinessKey();
		Long instanceId = execution.getProcessInstanceId();
		String scene = IdempotentHelper.getExecuteScene("operation", execution);
		try {
			IdempotentInfo xidInfo = IdempotentHelper.findIdempotentInfoByXid(xid);
			// Only a record in state "successed" with a non-empty stored result skips execution.
			// If that result cannot be deserialized, the record is deleted and the operation runs
			// again.
			if (xidInfo != null && "successed".equals(xidInfo.getState())) {
				logger.info(String.format("operation %s has been executed!", operation));
				jsonResult = xidInfo.getResult();
				if (WfUtils.isNotEmpty(jsonResult)) {
					try {
						ret = (OperationResult) DataEntitySerializer.deSerializerFromString(jsonResult,
								OrmUtils.getDataEntityType(OperationResult.class));
						return ret;
					} catch (Exception e) {
						IdempotentHelper.delete(xid);
						logger.error(WfUtils.getExceptionStacktrace(e));
					}

				}
			}
			ret = OperationServiceHelper.executeOperate(operation, entityNumber, ids, options);
			// A partial success returns without recording success, so a retry with the same xid
			// executes again. invokeOperationServiceAsyc then raises the error.
			if (ret != null && ids.length != ret.getSuccessPkIds().size()) {
				return ret;
			}

			// Complex properties are included so the nested parts of the result survive the round
			// trip through the stored JSON.
			DataEntitySerializerOption option = new DataEntitySerializerOption();
			option.setIncludeComplexProperty(true);
			jsonResult = DataEntitySerializer.serializerToString(ret, option);
			IdempotentHelper.success(xid, operation, businessKey, instanceId, jsonResult, actInst, scene);
			return ret;
		} catch (Exception e) {
			// Any exception, including one from recording success, marks the xid as failed with
			// the stack trace before being rethrown.
			IdempotentHelper.fail(xid, operation, businessKey, instanceId, WfUtils.getExceptionStacktrace(e), actInst,
					scene);
			throw e;
		}

	}
}
