/*
 * Turns a stored form-operation value into display text. A list becomes the names of its entries
 * joined by commas, and a single value becomes one name.
 */
package kd.bos.workflow.design.property.alias.converter;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.designer.property.alias.AbstractPropertyConverter;

/**
 * 单据操作转换器：操作（{"number","name"}或其列表，或操作编码）转为逗号分隔的操作名称
 */
public class FormOperationConvertor extends AbstractPropertyConverter {

	@Override
	public Object convert(Object value) {
		if (value instanceof List) {
			// For example, [{"number":"submit","name":"Submit"}, {"number":"audit"}] gives
			// "Submit,audit"; an empty list gives "".
			StringJoiner names = new StringJoiner(",");
			for (Object item : (List<?>) value) {
				names.add(getName(item));
			}
			return names.toString();
		}
		return getName(value);
	}

	/** An operation's name; one given only by its number shows the number. */
	private static String getName(Object operation) {
		if (operation instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) operation;
			Object name = map.get("name");
			// The name is preferred over the number. A map with neither gives the text "null"
			// through String.valueOf.
			return String.valueOf(name != null ? name : map.get("number"));
		}
		// A null entry shows as an empty string; any other non-map value shows its toString, such
		// as a bare operation number.
		return operation == null ? "" : operation.toString();
	}
}
