/*
 * Maps a configuration page id to the converter that turns that page's stored property value into
 * display text. Only two page ids are known.
 */
package kd.bos.workflow.design.property.alias;

import kd.bos.designer.property.alias.IPropertyConverter;
import kd.bos.workflow.design.property.alias.converter.BillPageAttributeConfigConvertor;
import kd.bos.workflow.design.property.alias.converter.FormOperationConvertor;

/**
 * 属性别名转换器工厂：按配置页面标识给出把属性值转为显示文本的转换器
 */
public class AliasConverterFactory {

	private AliasConverterFactory() {
	}

	public static IPropertyConverter create(String formId) {
		// A switch on a null String throws NullPointerException before any case is tried.
		switch (formId) {
			case "wf_formoperation":
				return new FormOperationConvertor();
			case "wf_billpageattrcfg":
				return new BillPageAttributeConfigConvertor();
			default:
				// Any other id fails at once instead of returning null.
				throw new IllegalArgumentException("No alias converter for " + formId);
		}
	}
}
