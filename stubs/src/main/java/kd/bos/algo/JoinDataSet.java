/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.algo;

/** A join of two data sets being set up: on(...), select(...), then finish(). */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final StringBuilder on = new StringBuilder();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.append(on.length() == 0 ? "" : " AND ").append("l.\"").append(leftField.toUpperCase())
                .append("\" = r.\"").append(rightField.toUpperCase()).append('"');
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        StringBuilder list = new StringBuilder();
        appendFields(list, "l", leftFields == null ? left.getRowMeta().getFieldNames() : leftFields);
        appendFields(list, "r", rightFields == null ? right.getRowMeta().getFieldNames() : rightFields);
        return DataSet.sql("SELECT " + list + " FROM t1 l " + type.name() + " JOIN t2 r ON " + on, left, right);
    }

    private static void appendFields(StringBuilder list, String alias, String[] fields) {
        for (String field : fields) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            String name = (parts.length > 1 ? parts[1] : parts[0]).trim().toLowerCase();
            list.append(list.length() == 0 ? "" : ", ").append(alias).append(".\"").append(parts[0].trim().toUpperCase())
                    .append("\" AS \"").append(name).append('"');
        }
    }
}
