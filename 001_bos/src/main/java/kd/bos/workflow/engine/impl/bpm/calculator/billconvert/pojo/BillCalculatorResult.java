/*
 * Holds the outcome of one bill calculation: its conversion type, success flag and exception, an
 * accumulated log, target bill keys grouped by entity number, an operation key per target bill,
 * and the executions involved. Calculators start from createInstance, which copies the context
 * type and writes the first log line, and then add target bills. The static helpers let callers
 * branch on conversion type or blocking state without comparing strings themselves.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class BillCalculatorResult {
	
	/**
	 * Conversion type values compared by the static helpers below; createInstance copies the type
	 * from the context.
	 */
	public static final String CONVERSIONTYPE_NOCONVERSION = "noConversion";
	public static final String CONVERSIONTYPE_AUTOBOTPCONVERSION = "autoBotpConversion";
	public static final String CONVERSIONTYPE_MANUALCONVERSION = "manualConversion";
	public static final String CONVERSIONTYPE_MULTIAGGREGATION = "multiAggregation";
	public static final String CONVERSIONTYPE_QUERYBOTPCONVERSION = "queryBotpConversion";
	public static final String CONVERSIONTYPE_EXPRESSCONVERSION ="ExpressConversion"; //公式转换
	public static final String CONVERSIONSTATE_BLOCKING = "blocking";
	
	/**
	 * Starts false; setScuess sets it and setException clears it.
	 */
	private boolean scuess;

	private RuntimeException e;

	private String conversionType;
	
	/**
	 * Lines appended by logInfo, each ending in CRLF, and read back whole by getLogInfo and
	 * toString.
	 */
	private StringBuilder logInfo = new StringBuilder();

	/**
	 * Maps an entity number to the string keys of its target bills; addTargetBill keeps each set
	 * free of duplicates.
	 */
	private Map<String,Set<String>> targetBills  = new HashMap<String, Set<String>>();
	
	private Map<String,String> targetBillsOperation = new HashMap<String,String>();
	
	private Collection<ExecutionEntity> originalExecutions;
	
	private String state;
	
	public boolean isScuess() {
		return scuess;
	}

	public void setScuess(boolean scuess) {
		this.scuess = scuess;
	}
	
	public RuntimeException getException() {
		return e;
	}

	public void setException(RuntimeException e) {
		// Recording an exception always marks the result as failed, so callers need not reset the
		// flag themselves.
		this.setScuess(false);
		this.e = e;
	}

	public String getConversionType() {
		return conversionType;
	}

	public void setConversionType(String conversionType) {
		this.conversionType = conversionType;
	}
		
	public void logInfo(String log) {
		logInfo.append(log).append("\r\n");
	}
	
	public String getLogInfo() {
		return logInfo.toString();
	}

	public Collection<ExecutionEntity> getOriginalExecutions() {
		return originalExecutions;
	}

	public void setOriginalExecutions(
			Collection<ExecutionEntity> originalExecutions) {
		this.originalExecutions = originalExecutions;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Map<String, Set<String>> getTargetBills() {
		return targetBills;
	}

	public void setTargetBills(Map<String, Set<String>> targetBills) {
		this.targetBills = targetBills;
	}
	
	/**
	 * Keys are stored as String.valueOf(pk), so 100 and "100" become one entry. For a new entity,
	 * putIfAbsent returns null and the placeholder is replaced by a fresh set holding pk;
	 * otherwise pk joins the existing set. Example: adding (a,1) twice and then (a,2) yields
	 * {a:[1,2]}.
	 */
	public void addTargetBill(String entityNumber,Object pk)
	{
		Set<String> tmp = new HashSet<>(); 
		Set<String> pks = targetBills.putIfAbsent(entityNumber, tmp);
		if(pks==null){
			pks = new HashSet<>();
		}
		pks.add(String.valueOf(pk));
		targetBills.put(entityNumber, pks);
	}

	/**
	 * Reads the context type and the execution's activity id and id, so neither argument may be
	 * null.
	 */
	public static BillCalculatorResult createInstance(BillCalculatorCtx ctx,ExecutionEntity execution) {
		BillCalculatorResult result = new BillCalculatorResult();
		result.setConversionType(ctx.getType());
		result.logInfo(String.format("activity node [%s] execute bill convert, type is [%s], execution is [%s].", execution.getActivityId(),ctx.getType(),execution.getId()));
		return result;
	}

	/**
	 * True for noConversion and manualConversion only; every other type, including null, gives
	 * false.
	 */
	public static boolean isNativeContinue(BillCalculatorResult result) {
		return CONVERSIONTYPE_NOCONVERSION.equals(result.getConversionType()) || CONVERSIONTYPE_MANUALCONVERSION.equals(result.getConversionType());
	}

	public static boolean isManualConversion(BillCalculatorResult result) {
		return CONVERSIONTYPE_MANUALCONVERSION.equals(result.getConversionType());
	}
	
	public static boolean isNoConversionType(BillCalculatorResult result) {
		return CONVERSIONTYPE_NOCONVERSION.equals(result.getConversionType());
	}
	public static boolean isBlocking(BillCalculatorResult result) {
		return CONVERSIONSTATE_BLOCKING.equals(result.getState());
	}

	/**
	 * Keyed by String.valueOf(pk), so a later operation for the same key replaces the earlier one.
	 */
	public void addTargetBillOperation(Object pk, String opKey) {
		this.targetBillsOperation.put(String.valueOf(pk), opKey);
	}

	public Map<String, String> getTargetBillsOperation() {
		return targetBillsOperation;
	}

	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		// Executions print as "[id,activityId]," pairs; a null collection prints as empty.
		if(originalExecutions!=null){
			for(ExecutionEntity exe:originalExecutions){
				sb.append('[').append(exe.getId()).append(',').append(
						exe.getActivityId()).append("],");
			}
		}
		return "BillCalculatorResult [scuess=" + scuess + ", conversionType="
				+ conversionType + ", logInfo=" + logInfo + ", targetBills="
				+ SerializationUtils.toJsonString(targetBills)
				+ ", targetBillsOperation="
				+ SerializationUtils.toJsonString(targetBillsOperation)
				+ ", originalExecutions=" + sb + ", state=" + state + "]";
	}
	
	
	
}
