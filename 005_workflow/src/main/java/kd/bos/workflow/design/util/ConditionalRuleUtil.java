/*
 * Turns a conditional rule map into the text shown for that rule, reading its "showtext" value
 * through DesignerPluginUtil.getLocaleValue.
 */
package kd.bos.workflow.design.util;

import java.util.Map;

/**
 * 条件规则的公共方法
 */
public class ConditionalRuleUtil {

	private ConditionalRuleUtil() {
	}

	/** The rule's "showtext" in the current language; null for no rule. */
	public static String getShowText(Map<String, Object> conditionalRule) {
		if (conditionalRule == null || conditionalRule.isEmpty()) {
			return null;
		}
		return DesignerPluginUtil.getLocaleValue(conditionalRule.get("showtext"));
	}
}
