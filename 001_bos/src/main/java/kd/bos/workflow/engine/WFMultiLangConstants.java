/*
 * Supplies the workflow engine's user-visible texts in the current language. Each static getter
 * passes a Chinese text, a resource key and a resource project either to ResManager.loadKDString,
 * which gives a plain String, or to WfUtils.getPromptWordLocaleString, which gives a
 * multi-language ILocaleString. The class holds no state and caches nothing, so every call
 * performs a fresh lookup. A few getters fill %s placeholders with String.format, using names read
 * from WfConfigurationUtil. Others return templates containing %s or %1$s/%2$s that the caller
 * must format. Several getters share one key and so resolve to the same translation.
 */
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 工作流多语常量类。
 */
public class WFMultiLangConstants {

	/**
	 * Private, so the class is reached only through its static getters and no instance is ever
	 * created.
	 */
	private WFMultiLangConstants() {
		super();
	}

	/**
	 * 自动审批默认意见。
	 * 
	 * @return 自动审批默认值。
	 */
	public static String getAutoAuditDefaultMessage() {
		// Key WFMultiLangConstants_1 also backs getAutoAuditDefaultMessageLocaleString, so the
		// plain String and the locale-string forms of this default opinion always carry the same
		// wording.
		return ResManager.loadKDString("自动审批", "WFMultiLangConstants_1", "bos-wf-engine");
	}

	/**
	 * 获取多语审批字段默认的内容。
	 * 
	 * @return 多语形式的默认内容。
	 */
	public static ILocaleString getAutoAuditDefaultMessageLocaleString() {
		// Same text, key and project as getAutoAuditDefaultMessage, but returned as an
		// ILocaleString, so a multi-language field can hold the wording for several languages
		// instead of only the current one.
		return WfUtils.getPromptWordLocaleString("自动审批", "WFMultiLangConstants_1", "bos-wf-engine");
	}

	/**
	 * 获取"发送事件-离开时"的名字。
	 * 
	 * @return 事件名称。
	 */
	public static String getSentEvtOutName() {
		return ResManager.loadKDString("离开节点时", "WFMultiLangConstants_2", "bos-wf-engine");
	}

	/**
	 * 获取消息类型中"待办"。
	 * 
	 * @return 消息类型。
	 */
	public static String getMessageTypeTodoName() {
		return ResManager.loadKDString("待办", "WFMultiLangConstants_3", "bos-wf-engine");
	}

	/**
	 * 获取消息类型中"通知"。
	 * 
	 * @return 消息类型。
	 */
	public static String getMessageTypeNotifyName() {
		return ResManager.loadKDString("通知", "WFMultiLangConstants_4", "bos-wf-engine");
	}

	/**
	 * 获取"发送事件-正常进入时"的名字。
	 * 
	 * @return 事件名称。
	 */
	public static String getSentEvtInName() {
		return ResManager.loadKDString("正常进入时", "WFMultiLangConstants_5", "bos-wf-engine");
	}

	/**
	 * 获取"发送事件-驳回时"的名字。
	 * 
	 * @return 事件名称。
	 */
	public static String getSentEvtInrejectName() {
		return ResManager.loadKDString("驳回时", "WFMultiLangConstants_6", "bos-wf-engine");
	}

	/**
	 * 获取"发送事件-收到待办时"的名字。
	 * 
	 * @return 事件名称。
	 */
	public static String getSentEvtIntaskReceivedName() {
		// The key suffix _93 is out of sequence with the other sent-event names (_2, _5, _6). The
		// lookup depends only on the key, not on where the getter sits in this class.
		return ResManager.loadKDString("收到待办时", "WFMultiLangConstants_93", "bos-wf-engine");
	}

	/**
	 * 无
	 * 
	 * @return
	 */
	public static String getNoSolutionTip() {
		return ResManager.loadKDString("无", "WFMultiLangConstants_7", "bos-wf-engine");
	}

	/**
	 * 您所选择的人员中存在人员的姓名为空，请重新选择！
	 * 
	 * @return
	 */
	public static String getTipsForUsernameIsNull() {
		// Returns the full warning, punctuation included, with no placeholder, so it needs no
		// formatting before display.
		return ResManager.loadKDString("您所选择的人员中存在人员的姓名为空，请重新选择！", "WFMultiLangConstants_8", "bos-wf-engine");
	}

	/**
	 * 同意意见
	 * 
	 * @return
	 */
	public static String getApproveMsgTip() {
		// Shares key WFMultiLangConstants_9 with getAgreeName, which returns the same approve
		// wording as an ILocaleString instead of a String.
		return ResManager.loadKDString("同意", "WFMultiLangConstants_9", "bos-wf-engine");
	}

	/**
	 * 请选择要执行的数据。
	 * 
	 * @return
	 */
	public static String getNoDataSelectedTip() {
		return ResManager.loadKDString("请选择要执行的数据。", "WFMultiLangConstants_10", "bos-wf-engine");
	}

	/**
	 * 请选择一行数据。
	 * 
	 * @return
	 */
	public static String getMoreDataSelectedTip() {
		return ResManager.loadKDString("请选择一行数据。", "WFMultiLangConstants_11", "bos-wf-engine");
	}

	/**
	 * 单据不存在提示文本。
	 * 
	 * @return
	 */
	public static String getBillNotExistTip() {
		return ResManager.loadKDString("单据不存在,可能已被删除。", "WFMultiLangConstants_12", "bos-wf-engine");
	}

	/**
	 * 请对此审批任务，给出%s意见，以供参考，谢谢。
	 * 
	 * @return
	 */
	public static String getCoordinateMsgDefaultTip() {
		// The loaded template has one %s, filled with WfConfigurationUtil.getCoordinateName() at
		// each call, so a changed configured name shows up on the next call. If a translation
		// dropped the %s, String.format would ignore the extra argument. If it added a second
		// specifier, String.format would throw MissingFormatArgumentException.
		return String.format(ResManager.loadKDString("请对此审批任务，给出%s意见，以供参考，谢谢。", "WFMultiLangConstants_13", "bos-wf-engine"),
				WfConfigurationUtil.getCoordinateName());
	}

	/**
	 * 处理中
	 * 
	 * @return
	 */
	public static String getDefaultStateName() {
		// Key WFMultiLangConstants_14 is reused by getSSCStateName1, so the default state name and
		// SSC state 1 always read the same.
		return ResManager.loadKDString("处理中", "WFMultiLangConstants_14", "bos-wf-engine");
	}

	/**
	 * 已挂起
	 * 
	 * @return
	 */
	public static String getHangUpStateName() {
		return ResManager.loadKDString("已挂起", "WFMultiLangConstants_15", "bos-wf-engine");
	}

	/**
	 * 已异常挂起
	 * 
	 * @return
	 */
	public static String getAbnormalHangUpStateName() {
		// The three suspended-type states use separate keys: _44 for abnormal suspension, _45 for
		// manual suspension and _15 for plain suspension. Each can therefore be translated on its
		// own.
		return ResManager.loadKDString("已异常挂起", "WFMultiLangConstants_44", "bos-wf-engine");
	}

	/**
	 * 发生异常
	 * 
	 * @return
	 */
	public static String getAbnormalErrorStateName() {
		// Key _91 gives the error-occurred state its own text, separate from the
		// abnormal-suspended text under _44.
		return ResManager.loadKDString("发生异常", "WFMultiLangConstants_91", "bos-wf-engine");
	}

	/**
	 * 已手动挂起
	 * 
	 * @return
	 */
	public static String getManualHangUpStateName() {
		return ResManager.loadKDString("已手动挂起", "WFMultiLangConstants_45", "bos-wf-engine");
	}

	/**
	 * 待分配
	 * 
	 * @return
	 */
	public static String getSSCStateName0() {
		// The digit at the end of getSSCStateName0 to getSSCStateName3 pairs 0 with 待分配, 1 with
		// 处理中, 2 with 已完成 and 3 with 待影像上传. Any code that picks one of these getters by number
		// relies on this pairing staying fixed.
		return ResManager.loadKDString("待分配", "WFMultiLangConstants_16", "bos-wf-engine");
	}

	/**
	 * 处理中
	 * 
	 * @return
	 */
	public static String getSSCStateName1() {
		return ResManager.loadKDString("处理中", "WFMultiLangConstants_14", "bos-wf-engine");
	}

	/**
	 * 已完成
	 * 
	 * @return
	 */
	public static String getSSCStateName2() {
		// Key _17 is separate from key _87 used by getOveredName, so this 已完成 String and that
		// ILocaleString can be translated differently even though the Chinese text is the same.
		return ResManager.loadKDString("已完成", "WFMultiLangConstants_17", "bos-wf-engine");
	}

	/**
	 * 待影像上传
	 * 
	 * @return
	 */
	public static String getSSCStateName3() {
		return ResManager.loadKDString("待影像上传", "WFMultiLangConstants_18", "bos-wf-engine");
	}

	/**
	 * 请选择下一步处理人
	 * 
	 * @return
	 */
	public static String getBOSUserModifyCaption() {
		return ResManager.loadKDString("请选择下一步处理人", "WFMultiLangConstants_19", "bos-wf-engine");
	}

	/**
	 * 节点离开时
	 * 
	 * @return
	 */
	public static String getTextWhenNodeLeaves() {
		return ResManager.loadKDString("节点离开时", "WFMultiLangConstants_20", "bos-wf-engine");
	}

	/**
	 * 处理人改变
	 * 
	 * @return
	 */
	public static String getTextWhenNodeRun() {
		// Goes by its key _21 and returns the text 处理人改变 (assignee changed).
		return ResManager.loadKDString("处理人改变", "WFMultiLangConstants_21", "bos-wf-engine");
	}

	/**
	 * 文本：请对此审批任务，给出%s意见，以供参考，谢谢。
	 * 
	 * @return 提示文本。
	 */
	public static String getTipsForRequestCoordinate() {
		// Identical to getCoordinateMsgDefaultTip: same key, same template and same single
		// argument from WfConfigurationUtil.getCoordinateName(). The two always return equal
		// strings.
		return String.format(ResManager.loadKDString("请对此审批任务，给出%s意见，以供参考，谢谢。", "WFMultiLangConstants_13", "bos-wf-engine"),
				WfConfigurationUtil.getCoordinateName());
	}

	/**
	 * 您要查看的数据已经不存在，请刷新再试!
	 * 
	 * @return 提示文本。
	 */
	public static String getNotExistTryRefreshTip() {
		return ResManager.loadKDString("您要查看的数据已经不存在，请刷新再试!", "WFMultiLangConstants_22", "bos-wf-engine");
	}

	/**
	 * 获取“启用流程”的多语文本。
	 * 
	 * @return “启用流程”的多语文本。
	 */
	public static String getEnableProcessName() {
		return ResManager.loadKDString("启用流程", "WFMultiLangConstants_23", "bos-wf-engine");
	}

	/**
	 * 获取“禁用流程”的多语文本。
	 * 
	 * @return “禁用流程”的多语文本。
	 */
	public static String getDisableProcessName() {
		return ResManager.loadKDString("禁用流程", "WFMultiLangConstants_24", "bos-wf-engine");
	}

	/**
	 * 流程-当前节点参与者名称(通知配置使用)。
	 * 
	 * @return 流程-当前节点参与者名称。
	 */
	public static String getCurrentParticipantName() {
		// Loads from the bos-wf-formplugin project with a WorkflowMsgNotifyConfigurePlugin key
		// rather than from bos-wf-engine. The project and key must both match for the lookup to
		// find this entry.
		return ResManager.loadKDString("流程-当前节点参与人", "WorkflowMsgNotifyConfigurePlugin_8", "bos-wf-formplugin");
	}

	/**
	 * 流程-任务接收人名称(通知配置使用)
	 * 
	 * @return 流程-任务接收人名称。
	 */
	public static String getTaskReceiverName() {
		// Like getCurrentParticipantName, this resolves in bos-wf-formplugin, under the
		// neighbouring key suffix _9.
		return ResManager.loadKDString("流程-任务接收人", "WorkflowMsgNotifyConfigurePlugin_9", "bos-wf-formplugin");
	}

	/**
	 * %1$s节点(%2$s) 属性配置界面初始化失败。
	 * 
	 * @return
	 */
	public static String getNodePropConfigInitErrorTip() {
		// Returned unformatted. Callers must supply two arguments, and the positional %1$s and
		// %2$s let a translation put them in a different order without changing how the caller
		// passes them.
		return ResManager.loadKDString("%1$s节点(%2$s) 属性配置界面初始化失败。", "WFMultiLangConstants_25", "bos-wf-engine");
	}

	/**
	 * %s 连线属性配置界面初始化失败！
	 * 
	 * @return
	 */
	public static String getSequenceFlowConfigInitErrorTip() {
		// Returned as a template with one %s. The caller formats it with the single value that
		// goes before the message.
		return ResManager.loadKDString("%s 连线属性配置界面初始化失败！", "WFMultiLangConstants_26", "bos-wf-engine");
	}

	/**
	 * %1$s 的源节点 %2$s
	 * 
	 * @return
	 */
	public static String getCellSourceTip() {
		// Another unformatted positional template. Argument 1 appears before 的源节点 and argument 2
		// after it.
		return ResManager.loadKDString("%1$s 的源节点 %2$s", "WFMultiLangConstants_27", "bos-wf-engine");
	}

	/**
	 * 处理人：
	 * 
	 * @return
	 */
	public static String getParticipantsNameLabel() {
		return ResManager.loadKDString("处理人：", "WFMultiLangConstants_28", "bos-wf-engine");
	}

	/**
	 * 通过规则：任一人审批
	 * 
	 * @return
	 */
	public static String getApprovalByAnyoneName() {
		// Returns the whole label together with its prefix 通过规则：, so callers display it as is and
		// do not add a rule label of their own.
		return ResManager.loadKDString("通过规则：任一人审批", "WFMultiLangConstants_29", "bos-wf-engine");
	}

	/**
	 * 加签
	 * 
	 * @return
	 */
	public static String getTitleAddSign() {
		// Key WFMultiLangConstants_31 is shared with getAddSignName, which returns the same
		// add-sign word as an ILocaleString.
		return ResManager.loadKDString("加签", "WFMultiLangConstants_31", "bos-wf-engine");
	}

	/**
	 * 加签成功
	 * 
	 * @return
	 */
	public static String getTitleAddSignSuccess() {
		// Unlike getTitleAddSign, this text ends with a full stop and uses its own key _32.
		return ResManager.loadKDString("加签成功。", "WFMultiLangConstants_32", "bos-wf-engine");
	}

	/**
	 * 请选择一行。
	 * 
	 * @return
	 */
	public static String getPleaseSelectALineTip() {
		return ResManager.loadKDString("请选择一行。", "WFMultiLangConstants_33", "bos-wf-engine");
	}

	/**
	 * 转换出错的字段：
	 * 
	 * @return
	 */
	public static String getCloneFieldError() {
		return ResManager.loadKDString("转换出错的字段：", "WFMultiLangConstants_34", "bos-wf-engine");
	}

	/**
	 * 实体Id为空！
	 * 
	 * @return
	 */
	public static String getEntityNullTip() {
		return ResManager.loadKDString("实体Id为空！", "WFMultiLangConstants_35", "bos-wf-engine");
	}

	/**
	 * 人工
	 * 
	 * @return
	 */
	public static ILocaleString getUserTaskName() {
		// Built through WfUtils.getPromptWordLocaleString, like the other task-name getters that
		// follow, so the result carries the name as a multi-language value rather than one
		// resolved String.
		return WfUtils.getPromptWordLocaleString("人工", "WFMultiLangConstants_36", "bos-wf-engine");
	}

	/**
	 * 审批
	 * 
	 * @return
	 */
	public static ILocaleString getAddSignAuditName() {
		return WfUtils.getPromptWordLocaleString("审批", "WFMultiLangConstants_37", "bos-wf-engine");
	}

	/**
	 * 获取"会审"的多语字段。
	 * 
	 * @return 会审的多语字段
	 */
	public static ILocaleString getAddSignYzjAuditName() {
		// Uses key _38, separate from the _37 text of getAddSignAuditName, so the two audit kinds
		// keep distinct wording in every language.
		return WfUtils.getPromptWordLocaleString("会审", "WFMultiLangConstants_38", "bos-wf-engine");
	}

	/**
	 * 驳回
	 * 
	 * @return
	 */
	public static ILocaleString getRejectName() {
		return WfUtils.getPromptWordLocaleString("驳回", "WFMultiLangConstants_39", "bos-wf-engine");
	}

	/**
	 * 驳回至加签人
	 * 
	 * @return
	 */
	public static ILocaleString getRejectToAddSignName() {
		// Key _55 keeps the reject-to-add-signer wording apart from the plain reject text under
		// _39.
		return WfUtils.getPromptWordLocaleString("驳回至加签人", "WFMultiLangConstants_55", "bos-wf-engine");
	}

	/**
	 * 同意
	 * 
	 * @return
	 */
	public static ILocaleString getAgreeName() {
		// Same key _9 as getApproveMsgTip, here as an ILocaleString.
		return WfUtils.getPromptWordLocaleString("同意", "WFMultiLangConstants_9", "bos-wf-engine");
	}

	/**
	 * 加签
	 * 
	 * @return
	 */
	public static ILocaleString getAddSignName() {
		// Same key _31 as getTitleAddSign, here as an ILocaleString.
		return WfUtils.getPromptWordLocaleString("加签", "WFMultiLangConstants_31", "bos-wf-engine");
	}

	/**
	 * 终止
	 * 
	 * @return
	 */
	public static ILocaleString getAbandonName() {
		// Key _40 is distinct from key _63 of getAbandonCause, so plain termination and forced
		// termination are translated separately.
		return WfUtils.getPromptWordLocaleString("终止", "WFMultiLangConstants_40", "bos-wf-engine");
	}

	/**
	 * 系统
	 * 
	 * @return
	 */
	public static ILocaleString getSystem() {
		return WfUtils.getPromptWordLocaleString("系统", "WFMultiLangConstants_41", "bos-wf-engine");
	}

	/**
	 * 父流程跳转
	 * 
	 * @return
	 */
	public static ILocaleString getParentProcessJumpText() {
		// The three parent-process texts use keys _42, _43 and _99. Only the key decides which
		// translation each one gets.
		return WfUtils.getPromptWordLocaleString("父流程跳转", "WFMultiLangConstants_42", "bos-wf-engine");
	}

	/**
	 * 父流程终止
	 * 
	 * @return
	 */
	public static ILocaleString getParentProcessAbortText() {
		return WfUtils.getPromptWordLocaleString("父流程终止", "WFMultiLangConstants_43", "bos-wf-engine");
	}

	/**
	 * 父流程整单撤回
	 * 
	 * @return
	 */
	public static ILocaleString getParentProcessWithdrawText() {
		return WfUtils.getPromptWordLocaleString("父流程整单撤回", "WFMultiLangConstants_99", "bos-wf-engine");
	}

	/**
	 * 无法撤回!
	 * 
	 * @return
	 */
	public static String getUnallowedWithdrawText() {
		// Uses key WithdrawTaskCmd_2 in bos-wf-engine, outside the WFMultiLangConstants numbering,
		// so its translation is tied to that key.
		return ResManager.loadKDString("无法撤回!", "WithdrawTaskCmd_2", "bos-wf-engine");
	}

	/**
	 * 流程图
	 * 
	 * @return
	 */
	public static String getFlowChartName() {
		// This getter and the ones down to getTaskCoordinateMsgName resolve ApprovalPluginNew keys
		// in the bos-wf-formplugin project, not in bos-wf-engine.
		return ResManager.loadKDString("流程图", "ApprovalPluginNew_39", "bos-wf-formplugin");
	}

	/**
	 * 群组讨论
	 * 
	 * @return
	 */
	public static String getGroupDiscussName() {
		return ResManager.loadKDString("群组讨论", "ApprovalPluginNew_45", "bos-wf-formplugin");
	}

	/**
	 * 会审讨论
	 * 
	 * @return
	 */
	public static String getReviewDiscussName() {
		return ResManager.loadKDString("会审讨论", "ApprovalPluginNew_46", "bos-wf-formplugin");
	}

	/**
	 * 协办转办
	 * 
	 * @return
	 */
	public static String getCoTransferName() {
		// The template is just %s%s, which joins the coordinate name and the transfer name with
		// nothing between them. For example, configured names A and B give AB. A translation can
		// reorder the parts only by changing the template.
		return String.format(ResManager.loadKDString("%s%s", "ApprovalPluginNew_40", "bos-wf-formplugin"),
				WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName());
	}

	/**
	 * 该任务已被处理，不能够再次提交。
	 * 
	 * @return
	 */
	public static String getTaskAlreadyDealName() {
		return ResManager.loadKDString("该任务已被处理，不能够再次提交。", "ApprovalPluginNew_2", "bos-wf-formplugin");
	}

	/**
	 * 待定
	 * 
	 * @return
	 */
	public static String getToDoTextName() {
		return ResManager.loadKDString("待定", "ApprovalPluginNew_1", "bos-wf-formplugin");
	}

	/**
	 * 请输入%s意见。
	 * 
	 * @return
	 */
	public static String getTaskCoordinateMsgName() {
		// Formats the single %s with the configured coordinate name on every call, in the same way
		// as getCoordinateMsgDefaultTip.
		return String.format(ResManager.loadKDString("请输入%s意见。", "ApprovalPluginNew_4", "bos-wf-formplugin"),
				WfConfigurationUtil.getCoordinateName());
	}

	/**
	 * 该单据所在流程没有节点流转信息
	 * 
	 * @return
	 */
	public static String getProcessNodeNoInfo() {
		return ResManager.loadKDString("该单据所在流程没有节点流转信息", "WFMultiLangConstants_46", "bos-wf-engine");
	}

	/**
	 * 查看流程图出错：%s
	 * 
	 * @return
	 */
	public static String getViewFlowChartErrorInfo() {
		// Returned with its %s placeholder unfilled, so the caller formats it with the error
		// detail that follows the colon.
		return ResManager.loadKDString("查看流程图出错：%s", "WFMultiLangConstants_47", "bos-wf-engine");
	}

	/**
	 * 暂无相关数据，无法查看单据关系图。
	 * 
	 * @return
	 */
	public static String getBillRelationNoDatasTip() {
		return ResManager.loadKDString("暂无相关数据，无法查看单据关系图。", "WFMultiLangConstants_84", "bos-wf-engine");
	}

	/**
	 * 当前值不是表达式，表达式页面将显示默认值
	 * 
	 * @return
	 */
	public static String getValueIsNotExpressionTip() {
		return ResManager.loadKDString("当前值不是表达式，表达式页面将显示默认值", "WFMultiLangConstants_30", "bos-wf-engine");
	}

	/**
	 * 任务创建之后
	 * 
	 * @return 多语文本
	 */
	public static String getTextAfterCreateTask() {
		return ResManager.loadKDString("任务创建之后", "WFMultiLangConstants_48", "bos-wf-engine");
	}

	/**
	 * 任务转交之后
	 * 
	 * @return 多语文本
	 */
	public static String getTextAfterTransferTask() {
		return ResManager.loadKDString("任务转交之后", "WFMultiLangConstants_49", "bos-wf-engine");
	}

	/**
	 * 请求协办之后
	 * 
	 * @return 多语文本
	 */
	public static String getTextAfterCoordinateReq() {
		return ResManager.loadKDString("请求协办之后", "WFMultiLangConstants_51", "bos-wf-engine");
	}

	/**
	 * 回复协办之后
	 * 
	 * @return 多语文本
	 */
	public static String getTextAfterCoordinateReply() {
		return ResManager.loadKDString("回复协办之后", "WFMultiLangConstants_52", "bos-wf-engine");
	}

	/**
	 * 协办取消之后
	 * 
	 * @return 多语文本
	 */
	public static String getTextAfterCoordinateCancel() {
		return ResManager.loadKDString("协办取消之后", "WFMultiLangConstants_53", "bos-wf-engine");
	}

	/**
	 * 正在更新(
	 * 
	 * @return 多语文本
	 */
	public static String getUpdating() {
		// The text ends with an open parenthesis and is returned exactly as stored, with nothing
		// appended here.
		return ResManager.loadKDString("正在更新(", "WFMultiLangConstants_54", "bos-wf-engine");
	}

	/**
	 * 等待
	 * 
	 * @return 多语文本
	 */
	public static String getWaiting() {
		// Looks up key ExecutionEntityManagerImpl_7 in bos-wf-engine.
		return ResManager.loadKDString("等待", "ExecutionEntityManagerImpl_7", "bos-wf-engine");
	}

	/**
	 * 测试计划已被删除
	 * 
	 * @return
	 */
	public static String getTestingPlanDeleted() {
		return ResManager.loadKDString("测试计划已被删除", "WFMultiLangConstants_62", "bos-wf-engine");
	}

	/**
	 * 强制终止
	 * 
	 * @return 多语文本
	 */
	public static ILocaleString getAbandonCause() {
		// Returned as an ILocaleString under key _63. The matching success message,
		// getAbandonCauseSuccess, is a plain String under key _64.
		return WfUtils.getPromptWordLocaleString("强制终止", "WFMultiLangConstants_63", "bos-wf-engine");
	}

	/**
	 * “自动审批：TaskId:%1$s  AssigneeId:%2$s”
	 */
	public static String getAutoTaskInfo() {
		// Template with two positional placeholders, first for the task id and second for the
		// assignee id. It is not formatted here.
		return ResManager.loadKDString("自动审批：TaskId:%1$s  AssigneeId:%2$s", "WFMultiLangConstants_68", "bos-wf-engine");
	}

	/**
	 * 待办任务批量处理请求缺少任务ID参数
	 */
	public static String getTaskTodoLang() {
		// Returns the message as a plain String with no placeholder.
		return ResManager.loadKDString("待办任务批量处理请求缺少任务ID参数", "WFMultiLangConstants_69", "bos-wf-engine");

	}

	/**
	 * 获取单据中"单据类型"多语言字段。
	 * 
	 * @return "单据类型"多语言字段。
	 */
	public static String getBillFilterNname() {
		return ResManager.loadKDString("单据类型", "WFMultiLangConstants_70", "bos-wf-engine");
	}

	/**
	 * “单据”
	 * 
	 * @return “单据”多语文本
	 */
	public static ILocaleString getBill() {
		// An ILocaleString under key _56. It is separate from the String-typed texts around it,
		// which use their own keys.
		return WfUtils.getPromptWordLocaleString("单据", "WFMultiLangConstants_56", "bos-wf-engine");
	}

	/**
	 * “手动下推”
	 * 
	 * @return “手动下推”多语文本
	 */
	public static String getManualPush() {
		return ResManager.loadKDString("手动下推", "WFMultiLangConstants_57", "bos-wf-engine");

	}

	/**
	 * “自动”
	 * 
	 * @return “自动”多语文本
	 */
	public static String getAutoConvert() {
		return ResManager.loadKDString("自动", "WFMultiLangConstants_58", "bos-wf-engine");
	}

	/**
	 * 未定义转换规则
	 * 
	 * @return 多语
	 */
	public static String getUndefineConvertMethod() {
		return ResManager.loadKDString("未定义转换规则", "WFMultiLangConstants_59", "bos-wf-engine");
	}

	/**
	 * 请先配置基本信息里的来源单据。
	 */
	public static String getUnConfigSourceEntityNumber() {
		return ResManager.loadKDString("请先配置基本信息里的来源单据。", "WFMultiLangConstants_60", "bos-wf-engine");
	}

	/**
	 * 基本信息
	 */
	public static String getBasicInfo() {
		return ResManager.loadKDString("基本信息", "WFMultiLangConstants_61", "bos-wf-engine");
	}

	/**
	 * 任务中“流程实例启动时”,涉及到的几个多语字段
	 */
	public static String getProcInstStratName() {
		// The process-instance start, complete and abort texts use keys _71, _72 and _73 in that
		// order, and all three return plain Strings.
		return ResManager.loadKDString("流程实例启动时", "WFMultiLangConstants_71", "bos-wf-engine");
	}

	/**
	 * 任务中“流程实例完成时”,涉及到的几个多语字段
	 */
	public static String getProcInstCompleteName() {
		return ResManager.loadKDString("流程实例完成时", "WFMultiLangConstants_72", "bos-wf-engine");
	}

	/**
	 * 任务中“流程实例终止时”,涉及到的几个多语字段
	 */
	public static String getProcInstAbanName() {
		return ResManager.loadKDString("流程实例终止时", "WFMultiLangConstants_73", "bos-wf-engine");
	}

	/**
	 * 强制终止成功。
	 * 
	 * @return
	 */
	public static String getAbandonCauseSuccess() {
		// Includes the trailing full stop. The forced-termination cause itself comes from
		// getAbandonCause.
		return ResManager.loadKDString("强制终止成功。", "WFMultiLangConstants_64", "bos-wf-engine");
	}

	/**
	 * 流程终止
	 * 
	 * @return
	 */
	public static String getProcessAbandonMsg() {
		return ResManager.loadKDString("流程终止", "WFMultiLangConstants_65", "bos-wf-engine");
	}

	/**
	 * 流程删除
	 * 
	 * @return
	 */
	public static String getProcessDeleteMsg() {
		return ResManager.loadKDString("流程删除", "WFMultiLangConstants_66", "bos-wf-engine");
	}

	/**
	 * 有源单则回退到源单，否则终止流程
	 * 
	 * @return
	 */
	public static String getProcessInstanceDeleteMsg() {
		// One sentence covering both outcomes: fall back to the source bill when one exists,
		// otherwise terminate. It has no placeholder.
		return ResManager.loadKDString("有源单则回退到源单，否则终止流程", "WFMultiLangConstants_67", "bos-wf-engine");
	}

	/**
	 * 清除当前单据信息
	 * 
	 * @return
	 */
	public static String getBillDeleteMsg() {
		return ResManager.loadKDString("清除当前单据信息", "WFMultiLangConstants_90", "bos-wf-engine");
	}

	/**
	 * 流程单据信息
	 * 
	 * @return
	 */
	public static String getFlowBillInfo() {
		return ResManager.loadKDString("流程单据信息", "WFMultiLangConstants_78", "bos-wf-engine");
	}

	/**
	 * “所属组织”不在您的管辖组织范围内，不能进行操作。
	 * 
	 * @return
	 */
	public static String getNotAdminForOperation() {
		return ResManager.loadKDString("“所属组织”不在您的管辖组织范围内，不能进行操作。", "WFMultiLangConstants_79", "bos-wf-engine");
	}

	/**
	 * 该任务不存在，可能已经被处理。
	 * 
	 * @return
	 */
	public static String getTaskIsNotExist() {
		return ResManager.loadKDString("该任务不存在，可能已经被处理。", "WFMultiLangConstants_76", "bos-wf-engine");
	}

	/**
	 * taskId为空，不能进行操作。
	 * 
	 * @return
	 */
	public static String getTaskIdIsNull() {
		return ResManager.loadKDString("taskId为空，不能进行操作。", "WFMultiLangConstants_74", "bos-wf-engine");
	}

	/**
	 * 您已经不是任务的处理人，不能进行操作。
	 * 
	 * @return
	 */
	public static String getIsNotTaskParticipant() {
		return ResManager.loadKDString("您已经不是任务的处理人，不能进行操作。", "WFMultiLangConstants_75", "bos-wf-engine");
	}

	/**
	 * 处理异常待办失败！原因：%s
	 * 
	 * @return
	 */
	public static String getDealTodoFail() {
		// The %s after the colon is left for the caller, who must format it with the failure
		// reason.
		return ResManager.loadKDString("处理异常待办失败！原因：%s", "WFMultiLangConstants_77", "bos-wf-engine");
	}

	/**
	 * "流程已经结束。"字符串
	 * 
	 * @return
	 */
	public static String flowOverText() {
		// Uses key UpgradeWithdrawTaskCmd_2 instead of a WFMultiLangConstants key.
		return ResManager.loadKDString("流程已经结束。", "UpgradeWithdrawTaskCmd_2", "bos-wf-engine");
	}

	/**
	 * 该任务为挂起状态，不能下推，请稍后再试或联系管理员解决。
	 * 
	 * @return
	 */
	public static String getTaskSuspendedInfo() {
		return ResManager.loadKDString("该任务为挂起状态，不能下推，请稍后再试或联系管理员解决。", "WFMultiLangConstants_80", "bos-wf-engine");
	}

	/**
	 * Returns the message that the node bill must not be empty, under key _81.
	 */
	public static String getNodeBillNotNull() {
		return ResManager.loadKDString("节点单据不能为空。", "WFMultiLangConstants_81", "bos-wf-engine");
	}

	/**
	 * Returns the message that the bill node's source bill must not be empty, under key _82.
	 */
	public static String getBillTaskSourceBillNotNull() {
		return ResManager.loadKDString("单据节点的来源单据不能为空。", "WFMultiLangConstants_82", "bos-wf-engine");

	}

	/**
	 * 您选择的操作过多，超过最大限制，部分操作被取消选择。
	 * 
	 * @return
	 */
	public static String getOperationOverlengthTip() {
		return ResManager.loadKDString("您选择的操作过多，超过最大限制，部分操作被取消选择。", "WFMultiLangConstants_83", "bos-wf-engine");
	}

	/**
	 * 任务中“单据实例终止时”,涉及到的几个多语字段
	 */
	public static String getBillProcInstCompleteName() {
		// Goes by its text and returns 单据实例终止时 under key _85.
		return ResManager.loadKDString("单据实例终止时", "WFMultiLangConstants_85", "bos-wf-engine");
	}

	/**
	 * “%1$s 委托 %2$s”
	 * 
	 * @return
	 */
	public static ILocaleString getDelegateLocaleString() {
		// Returned as an ILocaleString that still contains %1$s and %2$s, so every language
		// variant it holds has to be formatted by the caller with two arguments in positional
		// order.
		return WfUtils.getPromptWordLocaleString("%1$s 委托 %2$s", "WFMultiLangConstants_86", "bos-wf-engine");

	}

	/**
	 * “已完成”
	 * 
	 * @return
	 */
	public static ILocaleString getOveredName() {
		// Key _87 is separate from key _17 of getSSCStateName2, though both Chinese defaults read
		// 已完成.
		return WfUtils.getPromptWordLocaleString("已完成", "WFMultiLangConstants_87", "bos-wf-engine");
	}

	/**
	 * “正在运行”
	 * 
	 * @return
	 */
	public static ILocaleString getRuningName() {
		// Multi-language running-state name under key _88, paired with getOveredName for the
		// completed state.
		return WfUtils.getPromptWordLocaleString("正在运行", "WFMultiLangConstants_88", "bos-wf-engine");
	}

	/**
	 * “手动上拉”
	 * 
	 * @return “手动上拉”多语文本
	 */
	public static String getManualDraw() {
		return ResManager.loadKDString("手动上拉", "WFMultiLangConstants_89", "bos-wf-engine");

	}

	/**
	 * 参数错误，请检查。
	 */
	public static String getParamsErrorName() {
		return ResManager.loadKDString("参数错误，请检查。", "WFMultiLangConstants_92", "bos-wf-engine");
	}

	/**
	 * 计算任务参与人时。
	 */
	public static String getCulcParticipant() {
		// The text has no trailing full stop, although the Javadoc shows one, and it is returned
		// as stored.
		return ResManager.loadKDString("计算任务参与人时", "WFMultiLangConstants_94", "bos-wf-engine");

	}

	/**
	 * 调用者不是流程管理员，不能调用该接口。
	 */
	public static String getOperateIsNotAdminName() {
		return ResManager.loadKDString("调用者不是流程管理员，不能调用该接口。", "WFMultiLangConstants_95", "bos-wf-engine");
	}

	/**
	 * 不存在
	 */
	public static String getNotExistName() {
		// A short fragment with no punctuation, returned as is under key _96. The same holds for
		// the not-enabled fragment under key _97.
		return ResManager.loadKDString("不存在", "WFMultiLangConstants_96", "bos-wf-engine");
	}

	/**
	 * 没有启用
	 */
	public static String getNotEnableName() {
		return ResManager.loadKDString("没有启用", "WFMultiLangConstants_97", "bos-wf-engine");
	}

	/**
	 * 调用者不是流程管理员，并且没有相应功能权限
	 */
	public static String getOperateIsNotAdminAndNoPermName() {
		return ResManager.loadKDString("调用者不是流程管理员，并且没有相应功能权限", "WFMultiLangConstants_98", "bos-wf-engine");
	}

}
