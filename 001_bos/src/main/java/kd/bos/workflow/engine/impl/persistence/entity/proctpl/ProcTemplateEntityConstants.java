/*
 * Holds the keys used to read and write template fields in the backing dynamic object. PARENTID
 * maps to the key "parent", and ENTITY_ID names a field read from the linked entity object rather
 * than from the template itself.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

public final class ProcTemplateEntityConstants {
    public static final String NAME = "name";

    public static final String NUMBER = "number";

    public static final String IDENTIFICATION = "identification";

    public static final String ENTITY = "entity";

    public static final String DESCRIPTION = "description";

    public static final String LEVEL = "level";

    public static final String PARENTID = "parent";

    public static final String RESOURCEID = "resourceid";

    public static final String CATEGORY = "category";

    public static final String ORG = "org";

    public static final String PUBLISH = "publish";

    public static final String CREATORID = "creatorid";

    public static final String MODIFIERID = "modifierid";

    public static final String ENTITY_ID = "dentityid";

    private ProcTemplateEntityConstants() {
    }
}
