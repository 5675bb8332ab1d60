package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * @description 单据转换中目标单据计算的接口
 */
public interface IBillCalculator {
	
	/**
	 * Key in the context's extra variables under which the BillRelationshipModel is stored.
	 */
	String CONVERSIONINFO = "conversionInfo";
	/**
	 * Key for an optional BillCloseConfig used by the explicit calculator's close check.
	 */
	String BILLCLOSECONFIG = "billCloseConfig";

	/**
	 * 创建单据计算上下文，上下文中主要包含源节点信息，目标节点信息，流转单据信息，
	 * 源单信息， 目标单据实体标识，单据转换内容，约束条件
	 * 
	 * @param execution 当前执行实例
	 * @param incomgingFlow 流转信息
	 * @param extraVars 其他数据
	 * @return 上下文对象
	 */
	BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow, Map<String, Object> extraVars);
	
	/**
	 * 进行目标单据转换的核心逻辑
	 * 
	 * @param execution 当前执行实例
	 * @param context 单据计算上下文
	 * @return 转换结果
	 */
	BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context);
}
