/*
 * Maps each task-center picture to its path among the static resources, read through getValue.
 * Paths are fixed per constant and never change at run time.
 */
package kd.bos.workflow.taskcenter.plugin.util;

/**
 * Pictures the task-center pages show: the value is the picture's path among the host's static
 * resources (no context path in front).
 */
public enum PictureResourceEnum {

	/**
	 * The only PC picture; every other constant points into the mobile workflow folder.
	 */
	NOBODY("/images/pc/emotion/default_person_82_82.png"),
	DISCUSS_YZJ_YDSP("/images/mobile/workflow/discuss_ydsp.png"),
	MOBILE_BILL_NOTEXIST("/images/mobile/workflow/bill_notexist.png"),
	MOBILE_DISCUSS("/images/mobile/workflow/discuss.png"),
	MOBILE_DISCUSS_BAR("/images/mobile/workflow/discuss_bar.png"),
	MOBILE_TRANSFER("/images/mobile/workflow/transfer.png"),
	MOBILE_CO_ORGANIZE("/images/mobile/workflow/co_organize.png"),
	MOBILE_GENERAL_FUNCTION("/images/mobile/workflow/general_function.png"),
	MOBILE_APPROVAL_AGREE("/images/mobile/workflow/approval_agree.png"),
	MOBILE_APPROVAL_AGREE_NOT("/images/mobile/workflow/approval_agree_not.png"),
	MOBILE_APPROVAL_MORE("/images/mobile/workflow/approval_more.png"),
	MOBILE_APPROVAL_WITHDRAW("/images/mobile/workflow/approval_withdraw.png"),
	MOBILE_APPROVAL_REMIND("/images/mobile/workflow/approval_remind.png"),
	/**
	 * The one status picture with an English suffix; the other status pictures come in _cn, _tw
	 * and _us variants.
	 */
	MOBILE_APPROVAL_UNAUDITED_EN("/images/mobile/workflow/approval_unaudited_en.png"),
	/**
	 * The cn and tw sets each have pending, pendingon, not-pass and complete pictures; the us set
	 * below has no pendingon picture.
	 */
	MOBILE_APPROVAL_PENDING_CN("/images/mobile/workflow/approval_pending_cn.png"),
	MOBILE_APPROVAL_PENDINGON_CN("/images/mobile/workflow/approval_pendingon_cn.png"),
	MOBILE_APPROVAL_NOT_PASS_CN("/images/mobile/workflow/approval_not_pass_cn.png"),
	MOBILE_APPROVAL_COMPLETE_CN("/images/mobile/workflow/approval_complete_cn.png"),
	MOBILE_APPROVAL_PENDING_TW("/images/mobile/workflow/approval_pending_tw.png"),
	MOBILE_APPROVAL_PENDINGON_TW("/images/mobile/workflow/approval_pendingon_tw.png"),
	MOBILE_APPROVAL_NOT_PASS_TW("/images/mobile/workflow/approval_not_pass_tw.png"),
	MOBILE_APPROVAL_COMPLETE_TW("/images/mobile/workflow/approval_complete_tw.png"),
	MOBILE_APPROVAL_PENDING_US("/images/mobile/workflow/approval_pending_us.png"),
	MOBILE_APPROVAL_NOT_PASS_US("/images/mobile/workflow/approval_not_pass_us.png"),
	MOBILE_APPROVAL_COMPLETE_US("/images/mobile/workflow/approval_complete_us.png");

	/**
	 * Set once by the constructor and final, so the path of a constant cannot be changed.
	 */
	private final String value;

	PictureResourceEnum(String value) {
		this.value = value;
	}

	/**
	 * Returns the path exactly as declared, starting with a slash.
	 */
	public String getValue() {
		return value;
	}
}
