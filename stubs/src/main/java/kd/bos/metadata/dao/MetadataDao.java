/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Designed metadata, read from the entity types of the data stand-in: an entity's id is its number,
 * its design has a field per property and an entry per row collection, and its form shows them. A
 * form design saved by number is kept as a row of bos_formmeta and found by that number.
 */
public class MetadataDao {
    private static final String FORMMETA = "bos_formmeta";

    private MetadataDao() {
    }

    private static boolean exists(String number) {
        return number != null && !number.isEmpty() && !ORM.columns(ORM.tableOf(number)).isEmpty();
    }

    /** Whether a form design of this number is kept (a row of bos_formmeta). */
    private static boolean designed(String number) {
        return number != null && ORM.create().exists(FORMMETA, new QFilter[] {new QFilter("number", "=", number)});
    }

    /** Saves a form design: kept as the bos_formmeta row of its number, a design saved again replaces it. */
    public static void save(AbstractMetadata metadata) {
        DynamicObject[] stored = ORM.create().load(FORMMETA, new QFilter[] {new QFilter("number", "=", metadata.getKey())}, null, 1);
        DynamicObject design = stored.length > 0 ? stored[0] : ORM.create().newDynamicObject(FORMMETA);
        design.set("number", metadata.getKey());
        design.set("name", metadata.getName());
        ORM.create().save(new DynamicObject[] {design});
    }

    /**
     * The category is ignored here, so an existing number comes back as its own id for Entity and
     * Form alike, where the platform looks up the id of the design of the kind asked for.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        return exists(number) ? number : null;
    }

    public static String getNumberById(String id) {
        return exists(id) ? id : null;
    }

    public static String getEntityNumberById(String id) {
        return getNumberById(id);
    }

    /** The app a form belongs to: its entity's app. */
    public static String getAppIdByFormId(String formId) {
        return exists(formId) ? EntityMetadataCache.getDataEntityType(formId).getAppId() : null;
    }

    /** Whether a design of this number is already there: an entity's or a saved form design. */
    public static boolean checkNumber(String number) {
        return exists(number) || designed(number);
    }

    /**
     * Rebuilds the runtime metadata of a design. The stand-in builds runtime metadata from the
     * design on every read and keeps none, so this only tells whether a design of that id is there.
     */
    public static boolean rebuildRuntimeMetaById(String id) {
        return exists(id) || designed(id);
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (!exists(id)) {
            return null;
        }
        EntityMetadata entity = readEntity(id);
        if (category == MetaCategory.Entity) {
            return entity;
        }
        FormMetadata form = new FormMetadata();
        form.setId(id);
        form.setKey(id);
        form.setName(entity.getName());
        form.setEntityId(id);
        BillFormAp root = new BillFormAp();
        root.setId(id);
        root.setKey(id);
        addAps(entity.getRootEntity(), root);
        form.setRootAp(root);
        return form;
    }

    private static void addAps(Entity<?> entity, ContainerAp<?> container) {
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof EntryEntity) {
                EntryAp entryAp = new EntryAp();
                entryAp.setId(item.getId());
                entryAp.setKey(item.getKey());
                entryAp.setName(item.getName());
                addAps((EntryEntity) item, entryAp);
                container.getItems().add(entryAp);
            } else if (item instanceof Field) {
                FieldAp fieldAp = container instanceof EntryAp ? new EntryFieldAp() : new FieldAp();
                fieldAp.setId(item.getId());
                fieldAp.setKey(item.getKey());
                fieldAp.setName(item.getName());
                fieldAp.setField((Field<?>) item);
                container.getItems().add(fieldAp);
            }
        }
    }

    private static EntityMetadata readEntity(String number) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        EntityMetadata meta = new EntityMetadata();
        meta.setId(number);
        meta.setKey(number);
        meta.setName(type.getDisplayName() == null ? new LocaleString(number) : type.getDisplayName());
        BillEntity root = meta.getRootEntity();
        root.setId(number);
        root.setKey(number);
        root.setName(meta.getName());
        addItems(type, root);
        for (Map<String, Object> operate : EntityMetadataCache.getDataEntityOperates(number)) {
            Operation operation = new Operation();
            operation.setKey((String) operate.get("key"));
            operation.setOperationType((String) operate.get("type"));
            operation.setName(LocaleString.fromMap((Map<String, ?>) operate.get("name")));
            root.getOperations().add(operation);
        }
        return meta;
    }

    private static void addItems(DynamicObjectType type, Entity<?> entity) {
        for (IDataEntityProperty property : type.getProperties()) {
            EntityItem<?> item;
            if (property instanceof DynamicCollectionProperty) {
                item = new EntryEntity();
            } else if (property instanceof LongProp) {
                item = new IntegerField();
            } else if (property instanceof DecimalProp) {
                item = new DecimalField();
            } else if (property instanceof DateTimeProp) {
                item = new DateTimeField();
            } else if (property instanceof MuliLangTextProp) {
                item = new MuliLangTextField();
            } else {
                item = new TextField();
            }
            item.setId(property.getName());
            item.setKey(property.getName());
            item.setName(property.getDisplayName() == null ? new LocaleString(property.getName()) : property.getDisplayName());
            item.setParentId(entity.getId());
            entity.getItems().add(item);
            if (item instanceof EntryEntity) {
                addItems(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), (EntryEntity) item);
            }
        }
    }
}
