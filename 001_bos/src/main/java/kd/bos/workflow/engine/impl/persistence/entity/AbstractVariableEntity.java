/*
 * Stores a variable's value in a row by writing a type tag and spreading the value over three
 * value columns, then rebuilds it by reading that tag back. setValue clears all three columns
 * before writing, so only the column for the current type holds data, and getValue reads just that
 * column. copyFrom moves the tag and the raw columns unchanged. getPersistentState joins the tag
 * and all three columns into one string.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A stored variable row (runtime or history): its name, owners and value. The value is kept by
 * type: text in textvalue, whole numbers and dates in longvalue, decimals in doublevalue, and any
 * other serializable value as Base64 of its serial form in textvalue.
 */
public abstract class AbstractVariableEntity extends AbstractEntity {
    private static final long serialVersionUID = 1L;

    /**
     * These are the tags written to typename; getValue accepts only these and throws on any other.
     */
    public static final String TYPE_NULL = "null";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_LONG = "long";
    public static final String TYPE_DOUBLE = "double";
    public static final String TYPE_BIGDECIMAL = "bigdecimal";
    public static final String TYPE_DATE = "date";
    public static final String TYPE_SERIALIZABLE = "serializable";

    public AbstractVariableEntity() {
    }

    public AbstractVariableEntity(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    public String getName() {
        return dynamicObject.getString("name");
    }

    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    /**
     * In this class, typename is written only by setValue and copyFrom.
     */
    public String getTypeName() {
        return dynamicObject.getString("typename");
    }

    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionid"));
    }

    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionid", executionId);
    }

    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processinstanceid"));
    }

    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processinstanceid", processInstanceId);
    }

    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskid"));
    }

    public void setTaskId(Long taskId) {
        dynamicObject.set("taskid", taskId);
    }

    public String getTextValue() {
        return dynamicObject.getString("textvalue");
    }

    public void setTextValue(String textValue) {
        dynamicObject.set("textvalue", textValue);
    }

    public Long getLongValue() {
        Object value = dynamicObject.get("longvalue");
        // Whatever numeric type the row hands back is turned into a Long here; null stays null.
        return value == null ? null : ((Number) value).longValue();
    }

    public void setLongValue(Long longValue) {
        dynamicObject.set("longvalue", longValue);
    }

    public Double getDoubleValue() {
        Object value = dynamicObject.get("doublevalue");
        return value == null ? null : ((Number) value).doubleValue();
    }

    public void setDoubleValue(Double doubleValue) {
        dynamicObject.set("doublevalue", doubleValue);
    }

    /**
     * The value rebuilt from the stored fields by its type; a row without a type reads its text.
     */
    public Object getValue() {
        String type = getTypeName();
        // A row with no type tag is read as text, the same as one tagged string.
        if (type == null || TYPE_STRING.equals(type)) {
            return getTextValue();
        }
        switch (type) {
            case TYPE_NULL:
                return null;
            case TYPE_BOOLEAN:
                return Boolean.valueOf(getTextValue());
            case TYPE_INTEGER:
                // Integer and Short both come back as Integer: a Short 7 is stored as longvalue 7
                // under integer and reads back as Integer 7.
                return getLongValue() == null ? null : Integer.valueOf(getLongValue().intValue());
            case TYPE_LONG:
                return getLongValue();
            case TYPE_DOUBLE:
                return getDoubleValue();
            case TYPE_BIGDECIMAL:
                return getTextValue() == null ? null : new BigDecimal(getTextValue());
            case TYPE_DATE:
                // Dates are epoch milliseconds in longvalue, so new Date(0) stores 0 and reads
                // back as the same instant.
                return getLongValue() == null ? null : new Date(getLongValue());
            case TYPE_SERIALIZABLE:
                return deserialize(getTextValue());
            default:
                throw new IllegalStateException("unknown variable type " + type + " of " + getName());
        }
    }

    public void setValue(Object value) {
        // All three columns are cleared first, so a value of a new type leaves nothing of the old
        // one behind.
        setTextValue(null);
        setLongValue(null);
        setDoubleValue(null);
        String type;
        if (value == null) {
            type = TYPE_NULL;
        } else if (value instanceof String) {
            type = TYPE_STRING;
            setTextValue((String) value);
        } else if (value instanceof Boolean) {
            type = TYPE_BOOLEAN;
            setTextValue(value.toString());
        } else if (value instanceof Integer || value instanceof Short) {
            type = TYPE_INTEGER;
            setLongValue(((Number) value).longValue());
        } else if (value instanceof Long) {
            type = TYPE_LONG;
            setLongValue((Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            // Float widens to double, so a Float 1.5f reads back as Double 1.5.
            type = TYPE_DOUBLE;
            setDoubleValue(((Number) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            type = TYPE_BIGDECIMAL;
            // toPlainString avoids exponent notation, so 12.50 is stored as the text 12.50 and
            // rebuilt with the same scale.
            setTextValue(((BigDecimal) value).toPlainString());
        } else if (value instanceof Date) {
            type = TYPE_DATE;
            setLongValue(((Date) value).getTime());
        } else if (value instanceof Serializable) {
            type = TYPE_SERIALIZABLE;
            setTextValue(serialize((Serializable) value));
        } else {
            // Any other value is rejected before typename is written, although the columns are
            // already cleared by then.
            throw new IllegalArgumentException("variable " + getName() + " cannot store a " + value.getClass().getName());
        }
        dynamicObject.set("typename", type);
    }

    private static String serialize(Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot store the variable value " + value, e);
        }
        // The Java serial form is Base64-encoded so it fits the text column; reading it back needs
        // the value's class on the classpath.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static Object deserialize(String text) {
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A stream that cannot be read, or that names an unknown class, becomes an
            // IllegalStateException.
            throw new IllegalStateException("cannot read a stored variable value", e);
        }
    }

    /**
     * Takes name, owners and value of another variable row.
     */
    protected void copyFrom(AbstractVariableEntity other) {
        setName(other.getName());
        setExecutionId(other.getExecutionId());
        setProcessInstanceId(other.getProcessInstanceId());
        setTaskId(other.getTaskId());
        // The tag and raw columns are copied as they stand rather than through setValue, so a
        // serialized value is copied exactly without being deserialized.
        dynamicObject.set("typename", other.getTypeName());
        setTextValue(other.getTextValue());
        setLongValue(other.getLongValue());
        setDoubleValue(other.getDoubleValue());
    }

    @Override
    public Object getPersistentState() {
        // Example: a long 42 gives long:null:42:null, so a change in the tag or in any column
        // changes this string.
        return getTypeName() + ":" + getTextValue() + ":" + getLongValue() + ":" + getDoubleValue();
    }
}
