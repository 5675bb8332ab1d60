/*
 * Holds the property keys under which IdentityLinkEntityImpl reads and writes its dynamic object
 * and names its SimplePropertyAttribute getters. The same strings appear as literal keys in its
 * getPersistentState map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public class IdentityLinkEntityConstants {
	public final static String TYPE = "type";
	public final static String USERID = "userid";
	public final static String TASKID = "taskid";
	public final static String PROCESSINSTANCEID = "processinstanceid";
	public final static String PROCESSDEFID = "processdefid";
	public final static String OWNERID = "ownerid";
	public final static String TRANSFEROPINION = "transferopinion";
	public final static String PARENTTASKID = "parenttaskid";
	public final static String PRIORITY = "priority";
	public final static String USERNAME = "username";
	public final static String ISPUBLIC = "ispublic";
	public final static String COMPOSITETASKID = "compositetaskid";
	public final static String USERNAMEFORMATTER = "usernameformatter";
	public final static String DELEGATEID = "delegateid";
	public final static String DISPLAY = "display";
	public final static String TRUSTNAME = "trustname";
	public final static String TRUSTNAMEFORMAT = "trustnameformat";
	public final static String CURRENTSUBJECT = "currentsubject";
	public final static String READTIME = "readtime";

	/**
	 * The private constructor keeps the class a holder of constants that cannot be instantiated
	 * from outside.
	 */
	private IdentityLinkEntityConstants() {
	}

}
