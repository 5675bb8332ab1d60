/*
 * Shared string keys for the workflow calculators: macro names, keys for the extra-parameter map,
 * and expressions that call methods on the bean named "participantCalc".
 */
package kd.bos.workflow.engine.impl.calculator;

public final class CalculatorConstants {
    
    public static final String MACRO_INITIATOR = "initiator";
    
    public static final String MACRO_LASTASSIGNEE = "lastAssignee";
    
    public static final String MACRO_ASSIGNEE = "Assignee";
    
    public static final String MACRO_AUDITNUMBER = "AuditNumber";
    
    public static final String MACRO_COMMENT = "Comment";
    
    public static final String MACRO_BILL = "Bill";
    
    public static final String MACRO_SUBPROCESSRESULT="SubProcessResult";
    
    public static final String EXECUTION_TYPE="ExecutionType";
    
    public static final String FORKRESULT_TYPE="ForkResult";
    
    public static final String MACRO_EVENT="event";
    
    
    public static final String EXTRAPARAMS_VARIABLESCOPE = "variableScope";//变量集
    
    public static final String EXTRAPARAMS_PARTICIPANTMODELENTITY = "participantModelEntity";//参与者集合
    
    public static final String EXTRAPARAMS_ORGIDS = "orgIds";//组织的id集合     
    
    public static final String PARTICIPANTVARIABLE = "participant";//变量
    
    /**
     * The bean named in these #{...} expressions is the same string as PARTICIPANTCALC, so the two
     * must change together.
     */
    public static final String GETPARTICIPANTS = "#{participantCalc.getParticpants}";//参与者计算方法
    
    public static final String GETPARTICIPANTCOUNT = "#{participantCalc.getParticpantCount}";//参与者数量计算方法 
    
    public static final Object PARTICIPANTCALC = "participantCalc";//参与者计算类的名称
    
    public static final String COMPLETION="#{participantCalc.hasCompleted}";//会签完成规则

}
