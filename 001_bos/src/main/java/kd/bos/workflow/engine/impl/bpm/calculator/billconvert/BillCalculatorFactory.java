/*
 * Keeps one registry of bill calculators keyed by calculation type and picks which of them handles
 * an execution. buildContext asks each calculator in registration order to build a context and
 * keeps the first one whose type is set. If none sets a type it throws. execute then looks up the
 * calculator by that context type and delegates the conversion to it, so a context must come from
 * buildContext before execute is called.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 单据计算工厂
 */
public class BillCalculatorFactory {

	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Created lazily on the first call to get and reused afterwards.
	 */
	private static BillCalculatorFactory instance;

	/**
	 * A LinkedHashMap keeps insertion order, which decides which calculator claims an execution
	 * first in buildContext.
	 */
	private Map<String, IBillCalculator> billCalculators = new LinkedHashMap<String, IBillCalculator>(16);

	/**
	 * Registration order is the selection priority; for example, a plugin calculator that builds a
	 * typed context wins over the botp calculator registered later.
	 */
	private BillCalculatorFactory() {
		billCalculators.put("pluginBillCalculate", new PluginBillCalculator());
		billCalculators.put("expressionBillCalculate", new ExpressionBillCalculator());
		billCalculators.put("queryBotpResultBillCalculate", new QueryBotpResultBillCalculator());
		billCalculators.put("manualMountMultiSrcsBillCalculate", new ManualMountMultiSrcsBillCalculator());
		billCalculators.put("selfBillCalculator", new SelfBillCalculator());
		billCalculators.put(BotpBillCalculator.TYPE, new BotpBillCalculator());
		billCalculators.put("originalBillCalculate", new OriginalBillCalculator());
	}

	public static BillCalculatorFactory get() {
		if (instance == null) {
			instance = new BillCalculatorFactory();
		}
		return instance;

	}
	
	/**
     * 构建转换上下文
     * <p>按注册顺序取第一个能创建出带类型上下文的规则，作为该入口线单据流转的执行上下文</p>
     */
    public BillCalculatorCtx buildContext(ExecutionEntity execution, SequenceFlow incomgingFlow, Map<String, Object> extraVars) {

    	// The error text is prepared up front because it is only thrown after every calculator has
    	// declined.
    	String argsDesc = String.format(
				ResManager.loadKDString("业务流单据计算异常，超出单据计算范围-无法创建单据计算上下文；参数execution[%1$s],入口线[%2$s],其他参数[%3$s]",
						"BillCalculatorFactory_1", "bos-wf-engine", new Object[0]),
				execution, (incomgingFlow == null) ? "null" : incomgingFlow.getId(),
				(extraVars == null) ? "null" : SerializationUtils.toJsonString(extraVars));

    	logger.info(String.format(
						"业务流单据计算异常，超出单据计算范围-无法创建单据计算上下文；参数execution[%1$s],入口线[%2$s],其他参数[%3$s]",
						execution, (incomgingFlow == null) ? "null" : incomgingFlow.getId(),
						(extraVars == null) ? "null" : SerializationUtils.toJsonString(extraVars)));
		
		BillCalculatorCtx ctx = null;
			
		// Each calculator is expected to return a non-null context; an empty type means "not mine"
		// and the loop moves on.
		for (IBillCalculator ibc : billCalculators.values()) {
			ctx = ibc.createBillContext(execution, incomgingFlow, extraVars);
			if (WfUtils.isNotEmpty(ctx.getType())) {
				return ctx;
			}
		}
		// Reached only when no registered calculator produced a typed context.
		throw new WFException(WFErrorCode.engineError(),argsDesc);
	}

	/**
	 * 执行单据计算
	 */
	public BillCalculatorResult execute(ExecutionEntity execution, BillCalculatorCtx context) {
		logger.info(String.format("执行单据计算，参数[%s][%s]", execution, context));

		// The type was set by the same calculator's createBillContext, so this lookup finds the
		// calculator that claimed the execution.
		return billCalculators.get(context.getType()).convert(execution, context);
	}

}
