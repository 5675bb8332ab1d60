/*
 * Lists the business types whose staged rows can be gathered and handed to a plugin.
 */
package kd.bos.workflow.engine.impl.concurrent;

public enum ConcurrentBizType {

	/**
	 * 转储消息数量汇总信息
	 */
	MESSAGEQUANTITYSUMMARY("messageQuantitySummary");
	
	/**
	 * This string is stored in the staging row's type column and is also used as the plugin map
	 * key and in the lock and sign keys.
	 */
	private String type;
	ConcurrentBizType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return this.type;
	}
}
