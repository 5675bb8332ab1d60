package kd.bos.workflow.validation;

/**
 * 校验类型常量
 */
public class ValidationDataTypeConstant {

    /* 单据*/
    public static final String BILL = "bill";
    /* 单据操作 */
    public static final String BILLOPERATION = "billoperation";
    /* 扩展接口 */
    public static final String EXTITF = "extItf";
    /* 单摘要 */
    public static final String BIllSUMMARY = "billsummary";
    /* 角色 */
    public static final String ROLE = "role";
    /* 人员 */
    public static final String USER = "user";
    /* 管控脚本 */
    public static final String KS = "ks";
    /* 组织 */
    public static final String ORG = "org";
    /* 条件规则 */
    public static final String CONDRULE = "condrule";
    /* 子流程单据 */
    public static final String BILLCALLACTIVITY = "billCallActivity";
    /* 单据字段 */
    public static final String BILLFIELD = "billField";
    /* 默认 */
    public static final String DEFAULT = "default";
}
