/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.sqlscript;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Exports table rows as data to load elsewhere. */
public class PreInsDataScriptBuilder {
    /**
     * The rows of the table that the condition selects, with the given fields (comma-separated),
     * under "xml": one XML document per row (a row element with a field element per column).
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String tableName, String fields, String condition,
            String orderBy, String groupBy) {
        String sql = "SELECT " + fields + " FROM " + tableName + (condition == null || condition.isEmpty() ? "" : " WHERE " + condition)
                + (groupBy == null || groupBy.isEmpty() ? "" : " GROUP BY " + groupBy)
                + (orderBy == null || orderBy.isEmpty() ? "" : " ORDER BY " + orderBy);
        HashMap<String, Object> documents = new HashMap<>();
        try (DataSet ds = DB.queryDataSet(getClass().getName(), route, sql)) {
            String[] columns = ds.getRowMeta().getFieldNames();
            int index = 0;
            for (Row row : ds) {
                Document doc = DocumentHelper.createDocument();
                Element rowElement = doc.addElement("row").addAttribute("table", tableName);
                for (int i = 0; i < columns.length; i++) {
                    Object value = row.get(i);
                    rowElement.addElement("field").addAttribute("name", columns[i]).setText(value == null ? "" : value.toString());
                }
                StringWriter out = new StringWriter();
                XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
                writer.write(doc);
                writer.close();
                documents.put(tableName + "_" + index++, out);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("xml", documents);
        return result;
    }
}
