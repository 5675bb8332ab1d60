/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.algo;

/** The fields of a data set's rows, in order, found by name without regard to case. */
public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            return getFieldIndex(name.substring(dot + 1));
        }
        throw new IllegalArgumentException("Field not found: " + name);
    }
}
