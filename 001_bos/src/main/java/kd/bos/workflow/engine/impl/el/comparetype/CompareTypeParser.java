/*
 * An empty class declaring no fields and no methods.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

public class CompareTypeParser {
}
