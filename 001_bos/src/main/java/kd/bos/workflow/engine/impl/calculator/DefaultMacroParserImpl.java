/*
 * Holds the macro string that a subclass's parseMacro resolves, and turns that result into display
 * names.
 */
package kd.bos.workflow.engine.impl.calculator;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/** Base of the macro parsers: keeps the macro it resolves. */
public abstract class DefaultMacroParserImpl implements MacroParser {

    protected String macro;

    public DefaultMacroParserImpl(String macro) {
        this.macro = macro;
    }

    /** The macro's value as text, unless the parser knows the handlers' names itself. */
    @Override
    public ILocaleString getAssigneeNames(ExecutionEntity execution) {
        // Results that are not localized go through String.valueOf, so a Long 42 becomes the text
        // "42". A null result yields a LocaleString holding null.
        Object value = parseMacro(execution);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value == null ? null : String.valueOf(value));
    }
}
