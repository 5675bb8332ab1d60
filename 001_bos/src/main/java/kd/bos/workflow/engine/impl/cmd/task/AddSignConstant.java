/*
 * Holds the string keys for the add-sign feature, in which extra approvers are inserted before or
 * after a task. They cover the button and permission keys, the parameter names for signer ids,
 * message and handling mode, the before and after types, the four handling modes (one, anyone,
 * seq, yzj), and the page, callback and device identifiers. Every member is a static final String
 * constant, so Java inlines its value into the code that uses it. Changing a value therefore takes
 * effect only where that code is recompiled.
 */
package kd.bos.workflow.engine.impl.cmd.task;

/**
 * 
 * 加签常量表
 *
 */
public class AddSignConstant {

	// 加签按钮key
    public static final String BTNADDSIGN = "btnaddsign";
    // 是否允许加签
    public static final String ALLOWADDSING = "allowaddsign";
    // 加签类型
    public static final String ADDSIGNTYPE = "addsigntype";
    // 加签人ID集合
    public static final String ADDSIGNUSERS = "userids";
    // 加签信息
    public static final String ADDSIGNMSG = "addsignmsg";
    // 加签任务处理类型
    public static final String ADDSIGNDEALTYPE = "addsigndealtype";
    // 前加签
    public static final String ADDSIGNBEFORE = "addsignbefore";
    // 后加签
    public static final String ADDSIGNAFTER = "addsignafter";
    //  加签处理方式one
    public static final String ADDSIGNDEALTYPEONE = "one";
    // 加签处理方式anyone
    public static final String ADDSIGNDEALTYPEANYONE = "anyone";
    //  加签处理方式seq
    public static final String ADDSIGNDEALTYPESEQ = "seq";
    //  加签处理方式yzj
    public static final String ADDSIGNDEALTYPEYZJ = "yzj";
    
    public static final String ADDSIGNYZJTYPE = "yzjtype";
    
    public static final String ADDSINGSUCCESS = "addsignsucces";

    public static final String CLEARSUCCESS = "clearSuccess";

    public static final String ADDSIGNINFO = "addsigninfo";

    public static final String ADDSIGNINFONODENAME = "addsigninfonodename";

    public static final String TASKID = "taskid";

    public static final String PROCESSINSTANCEID = "processInstanceId";
    
    /**
     * There are two form keys for the add-sign page: this one for mobile, and WF_ADDSINGPAGE below
     * for the regular page.
     */
    public static final String WF_ADDSINGPAGEMOBILE = "wf_addsignmobile";
    
    public static final String WF_ADDSINGPAGE = "wf_addsignpage";
    
    public static final String SHOWADDSIGNPAGECALLBACK = "showAddSignPageCallBack";
    
    public static final String DEVICE = "device";
    
    public static final String MOBILE = "mobile";
    
    public static final String  NORESOURCE = "noresource";
    
    public static final String ADDSIGNKEY = "addSign";
}
