/*
 * Holds the field keys that the category entity reads and writes in its backing dynamic object;
 * the class cannot be instantiated.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

public final class ProcTemplateCategoryEntityConstants {
    public static final String NAME = "name";

    public static final String NUMBER = "number";

    public static final String PARENT = "parent";

    public static final String CREATORID = "creatorid";

    public static final String MODIFIERID = "modifierid";

    private ProcTemplateCategoryEntityConstants() {
    }
}
