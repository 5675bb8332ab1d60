/*
 * Supplies a list of process definition info with two fixed columns, code and name, and a custom
 * data provider that reads rows and counts through the workflow repository service. The provider
 * turns the list's QFilters into a SQL fragment with "?" placeholders plus a parameter list. It
 * does this by mapping the form field keys entitynumber and entityname to the columns A.FNUMBER
 * and B.FNAME. getData and getRealCount each rebuild that fragment independently and pass it to
 * the repository's data and count queries. Filters on fields outside the map are dropped, and an
 * empty result yields an empty filter string with no parameters.
 */
package kd.bos.workflow.management.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

@Deprecated
public class WorkflowProcessDefinitionInfoPlugin extends AbstractListPlugin {
    private static final String WF_PROCESSDEFINITIONINFO = "wf_processdefinitioninfo";
    private static final String LIKE = " like ";
    private static final String AND = " AND ";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Each pair is a localized caption and the field key that is used both as the list field
        // and as the key into the SQL column map.
        String[][] arrays = new String[][]
                {
                        {ResManager.loadKDString("编码", "WorkflowProcessDefinitionInfoPlugin_1", "bos-wf-formplugin", new Object[0]), "entitynumber"}
                        , {ResManager.loadKDString("名称", "WorkflowProcessDefinitionInfoPlugin_2", "bos-wf-formplugin", new Object[0]), "entityname"}
                };
        List<IListColumn> listColumns = args.getListColumns();
        // The default columns are discarded, so the list shows only these two columns.
        listColumns.clear();

        for (String[] arr : arrays) {
            IListColumn listColumn = this.createListColumn(arr);
            listColumns.add(listColumn);
        }
    }

    private ListColumn createListColumn(String[] arr) {
        ListColumn listColumn = new ListColumn();
        listColumn.setCaption(new LocaleString(arr[0]));
        listColumn.setClassName("className");
        listColumn.setEntityName("wf_processdefinitioninfo");
        listColumn.setFieldName(arr[1]);
        // Column keys become "keyentitynumber" and "keyentityname"; both columns share sequence 2
        // and each takes half the width.
        listColumn.setKey("key" + arr[1]);
        listColumn.setListFieldKey(arr[1]);
        listColumn.setSeq(2);
        listColumn.setWidth(new LocaleString("50%"));
        return listColumn;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // When the workflow service check fails, the method returns before calling super, so the
        // custom provider is not installed.
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
            return;
        }

        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new WorkflowProcessDefinitionInfoPlugin.ProcessDefinitionInfoListDataProviderImpl());
    }

    private static class ProcessDefinitionInfoListDataProviderImpl extends ListDataProvider {
        /**
         * Filled by each getData call with the total count and the fetched page; it stays null
         * until the first page is loaded.
         */
        private QueryResult queryResult = null;

        public QueryResult getQueryResult() {
            return this.queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The filter map holds at most one entry, with the SQL fragment as key and its ordered
            // parameters as value; an empty map means no restriction.
            Map<String, List<Object>> filterSqlAndParams = this.buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = (Map.Entry) filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }

            this.queryResult = new QueryResult();
            // The total is a separate count query run with the same rebuilt filter, not the size
            // of the returned page.
            this.queryResult.setDataCount(this.getRealCount());
            RepositoryService service = this.getRepositoryService();
            DynamicObjectCollection collection = service.getProcessDefinitionInfoData(start, limit, filterSql, params);
            this.queryResult.setCollection(collection);
            return collection;
        }

        @Override
        public int getRealCount() {
            Map<String, List<Object>> filterSqlAndParams = this.buildFilter(this.getQFilters());
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (!filterSqlAndParams.isEmpty()) {
                Map.Entry<String, List<Object>> entry = (Map.Entry) filterSqlAndParams.entrySet().iterator().next();
                filterSql = entry.getKey();
                params = entry.getValue();
            }

            RepositoryService service = this.getRepositoryService();
            // The count comes back as a long and is narrowed to int for the list.
            return (int) service.getProcessDefinitionInfoCount(filterSql, params);
        }

        private RepositoryService getRepositoryService() {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            return wfService.getRepositoryService();
        }

        private Map<String, List<Object>> buildFilter(List<QFilter> filters) {
            // Only these two form fields can produce SQL conditions; any filter on another
            // property is skipped by getFilterSql.
            Map<String, String> formFieldMapSQLFiled = new HashMap<>();
            formFieldMapSQLFiled.put("entitynumber", "A.FNUMBER");
            formFieldMapSQLFiled.put("entityname", "B.FNAME");
            return this.getFilterSql(filters, formFieldMapSQLFiled);
        }

        /**
         * Builds one SQL fragment in which each condition starts with " AND ", with parameters in
         * placeholder order. Null filters are skipped. An empty-value filter is first rewritten as
         * an is-null-or-blank filter on the same property.
         */
        protected Map<String, List<Object>> getFilterSql(List<QFilter> filters, Map<String, String> formFieldMapSQLFiled) {
            List<Object> params = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            StringBuilder tmp = null;

            for (QFilter f : filters) {
                if (f == null) {
                    continue;
                }

                if (f.getValue() instanceof QEmptyValue) {
                    String properties = f.getProperty();
                    QFilter EmptyFilter = (new QFilter(properties, "is null", null)).or(properties, "=", "").or(properties, "=", " ");
                    f = EmptyFilter;
                }

                // For a value like "entitynumber,entityname#abc", the first field adds " AND ((
                // A.FNUMBER like ? ) OR " and the second, seeing the trailing "OR ", adds "(
                // B.FNAME like ? ) OR ". The last "OR " is then cut and ")" closed, giving " AND
                // (( A.FNUMBER like ? ) OR ( B.FNAME like ? ) )" with "%abc%" added once per
                // mapped field. A value without "#" adds nothing.
                if (f.getCP().equals("ftlike") && WfUtils.isNotEmptyString(f.getValue())) {
                    // 模糊查询值格式为 字段1,字段2#关键字
                    String value = f.getValue().toString();
                    if (value.contains("#")) {
                        String like = value.split("#")[1];
                        String fields = value.split("#")[0];
                        if (fields.contains(",")) {
                            String[] fieldArr = fields.split(",");
                            tmp = new StringBuilder();

                            for (int i = 0; i < fieldArr.length; ++i) {
                                String field = formFieldMapSQLFiled.get(fieldArr[i]);
                                if (WfUtils.isNotEmpty(field) && WfUtils.isNotEmpty(like)) {
                                    if (tmp.length() > 0 && tmp.toString().endsWith("OR ")) {
                                        tmp.append("( ").append(field).append(' ').append(" like ").append(" ? ").append(") OR ");
                                        params.add("%" + like + "%");
                                    } else {
                                        tmp.append(" AND ").append("(( ").append(field).append(" like ").append(" ? ").append(" ) OR ");
                                        params.add("%" + like + "%");
                                    }
                                }
                            }

                            // If no listed field mapped to a column, tmp stays empty and no
                            // condition is added for this filter.
                            if (tmp.length() > 0 && tmp.toString().endsWith("OR ")) {
                                sb.append(tmp.substring(0, tmp.length() - 3)).append(")");
                                continue;
                            }
                            sb.append("");
                            continue;
                        }
                        // A single field with no comma adds one plain like condition, and only
                        // when that field is mapped.
                        if (WfUtils.isNotEmpty(formFieldMapSQLFiled.get(fields))) {
                            sb.append(" AND ").append(formFieldMapSQLFiled.get(fields)).append(" like ").append(" ? ");
                            params.add("%" + like + "%");
                        }
                    }
                    continue;
                }

                // Other filters reuse the filter's own text with the property name replaced by its
                // SQL column; replaceAll treats the property name as a regular expression.
                if (f.toString() != null && f.getProperty() != null && formFieldMapSQLFiled.get(f.getProperty()) != null) {
                    String sqlFiter = f.toString().replaceAll(String.valueOf(f.getProperty()), formFieldMapSQLFiled.get(f.getProperty()));
                    if (!f.getCP().equals("IN") && !f.getCP().equals("Not IN")) {
                        if (!f.getCP().contains("is null") && !f.getCP().contains("is not null")) {
                            // Quotes are removed and the literal value is swapped for a
                            // placeholder, so for a filter entitynumber = 'X1' the fragment
                            // becomes "A.FNUMBER = ?" with X1 as its parameter.
                            sqlFiter = sqlFiter.replaceAll("'", "");
                            sqlFiter = sqlFiter.replaceAll(String.valueOf((Object) f.getValue()), " ? ");
                            params.add(f.getValue());
                        } else {
                            // Null checks carry no value, so no parameter is added and the
                            // filter's value is cleared.
                            f.__setValue(null);
                        }
                    } else {
                        sqlFiter = sqlFiter.replaceAll("'", "");
                        // For IN and Not IN, each list element replaces its first textual
                        // occurrence one at a time, and all elements are appended as parameters in
                        // list order.
                        List<Object> values = (List) f.getValue();
                        for (Object o : values) {
                            sqlFiter = sqlFiter.replaceFirst(String.valueOf(o), "　?　");
                        }

                        params.addAll(values);
                    }

                    sb.append(" AND ").append(sqlFiter).append(' ');
                }
            }

            // Only a non-empty fragment is returned, as a single-entry map; callers read just its
            // first entry.
            if (WfUtils.isNotEmpty(sb.toString())) {
                Map<String, List<Object>> result = new HashMap<>(1);
                result.put(sb.toString(), params);
                return result;
            }

            return Collections.emptyMap();
        }
    }
}
