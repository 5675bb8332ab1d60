/*
 * Collects string constants for bill circulate relations: lower-case keys for the fields of a
 * relation record, the values kept under the status and type keys, and names used for querying or
 * showing the relation graph. The private constructor keeps the class a holder of constants only,
 * so it is never instantiated.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * 单据间拓扑关系常量
 */
public class BillCirculateRelationConstants {
	private BillCirculateRelationConstants() {
	}

	public static final String ENTITYNUMBER = "entitynumber";
	public static final String BUSINESSKEY = "businesskey";
	public static final String BILLNO = "billno";
	public static final String SOURCEID = "sourceid";
	public static final String BIZTRACENO = "biztraceno";
	public static final String PROCINSTID = "procinstid";
	public static final String PARENTPROCINSTID = "parentprocinstid";
	public static final String EXECUTIONID = "executionid";
	public static final String ACTINSTID = "actinstid";
	public static final String ACTIVITYID = "activityid";
	/**
	 * The constant name and its value differ, since ACTIVITYTYPE holds "acttype", so code must use
	 * the constant rather than build the key from the name.
	 */
	public static final String ACTIVITYTYPE = "acttype";
	public static final String BIZEVENTID = "bizeventid";
	public static final String BIZTRACEDESC = "biztracedesc";
	public static final String STATUS = "status";
	public static final String TYPE = "type";
	public static final String PROCIDENTIFIER = "procidentifier";
	public static final String BIZIDENTIFIER = "bizidentifier";
	public static final String CREATORID = "creatorid";
	public static final String MODIFIERID = "modifierid";
	public static final String CREATEDATE = "createdate";
	public static final String MODIFYDATE = "modifydate";

	/**
	 * These are grouped by the STATUS_ prefix, and only two status values are defined in this
	 * class.
	 */
	public static final String STATUS_UNDERWAY = "underway";
	public static final String STATUS_COMPLETE = "complete";

	public static final String TYPE_BIZFLOW = "bizflow";

	// -----------拓扑关系查询参数-----------//
	public static final String PARAM_ENTITYNUMBER = "entityNumber";

	public static final String FORMID_BILLRELATION = "bpm_billrelation_graph";

	public static final String MODE_BOTP = "botpmode";

	public static final String MODE_MIX = "mixmode";

	public static final String STACKTYPE = "stacktype";

	public static final String TYPE_BILLTYPE = "billtype";

	public static final String PROCNUMBER_CIRCULATERELATION = "bill_circulaterelation";
}
