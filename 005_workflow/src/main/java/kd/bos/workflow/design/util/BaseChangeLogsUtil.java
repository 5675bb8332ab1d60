/*
 * Records change-log entries for workflow base data (process administrators, workflow roles,
 * organisation categories, common approval comments, mobile bill summary settings and key
 * auditors) through the workflow management service, and opens a filtered list of those entries.
 * List operations take one path: putBaseArrayCache stores the selected records' id, name and
 * number in the page cache under "arr", and addChangeLog later writes one delete, disable or
 * enable entry per cached record. Form saves take another: putBaseModelCache stores a grid
 * snapshot under "entry", then addBaseLog compares a fresh snapshot against it with a builder
 * chosen by type, logs an insert or modify, and keeps the fresh snapshot as the next baseline. All
 * log text is built as multilingual strings, with plain text appended to every supported language.
 */
package kd.bos.workflow.design.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Holds only static helpers and no instance state; every value that has to survive between calls
 * lives in the form's page cache.
 */
public class BaseChangeLogsUtil {

    /**
     * Values of the type argument; each one selects the wording and detail builder, and the same
     * string is stored as the log type that queryLog filters on.
     */
    private static final String ADMIN = "admin";
    private static final String ROLE = "role";
    private static final String ORGTYPE = "orgtype";
    private static final String COMMENT = "comment";
    private static final String SUMMARY = "summary";
    private static final String KEYAUDITOR = "keyauditor";
    /**
     * Public op codes; addBaseLog records INSERT or MODIFY, while addChangeLog writes its own op
     * strings delete, disable or enable.
     */
    public static final String TASKRULE ="taskrule";
    public static final String DELETE ="delete";
    public static final String INSERT ="insert";
    public static final String MODIFY ="modify";
    /**
     * JSON key for the code shown beside a name; for administrator records it holds the user id,
     * because those records have no number of their own.
     */
    private static final String NUMBER="number";//私有
    /**
     * Renders a record as first(second), e.g. name Finance and number R01 give Finance(R01).
     */
    private static final String FORMATSTRING ="%s(%s)";
    /**
     * Page-cache key for the grid snapshot that the detail builders compare against and that
     * addBaseLog replaces after each save.
     */
    private static final String ENTRY ="entry";
    /**
     * Field keys read from the callback's entry objects when old and new rows are compared.
     */
    private static final String ALTERNATEUSER ="alternateuser";
    private static final String STATE ="state";
    private static final String FIELDKEY ="fieldkey";
    private static final String FIELDNAME ="fieldname";
    private static final String FIELDPERCENT ="fieldpercent";
    private static final String FONTCOLOR ="fontcolor";
    private static final String FONTSIZE ="fontsize";
    private static final String USERPOSITION ="userposition";
    /**
     * 行移动标志
     */
    public static final String MOVE_FLAG = "moveFlag";
    /**
     * Keys for up to four role-dimension values per role entry; written values are cast to
     * ILocaleString, and each label comes from the role's dimension definition at the same
     * position.
     */
    private static final String DIMENSION1 = "dimension1";
    private static final String DIMENSION2 = "dimension2";
    private static final String DIMENSION3 = "dimension3";
    private static final String DIMENSION4 = "dimension4";


    /**
     * 添加操作记录
     *
     * @param baseFormId 单据id
     * @param type       类型
     * @param op 操作
     * @param title      标题
     * @param detail     详情
     * @param modifier   操作人
     */
    public static void addLog(Long baseFormId, String type, String op, ILocaleString title, ILocaleString detail, String modifier) {
        // Looks up the workflow service on every call and passes all arguments straight to the
        // management service for insertion; nothing is checked or changed here.
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        ManagementService managementService = wfService.getManagementService();
        managementService.insertBaseChangeLogsEntity(baseFormId, type, op, title, detail, modifier);
    }


    /**
     * 查询操作记录
     *
     * @param view 页面view
     * @param type 类型
     */
    public static void queryLog(IFormView view, String type) {
        // The cast requires a list view; a plain form view throws ClassCastException here.
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        // A set, so a primary key selected twice is collected once.
        Set<Object> idSet = new HashSet<>();
        for (ListSelectedRow row : rows) {
            idSet.add(row.getPrimaryKeyValue());
        }
        ListFilterParameter filterParameter = new ListFilterParameter();
        QFilter qType = new QFilter("type", "=", type);
        QFilter qBase = new QFilter("baseformid", "in", idSet);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qType);
        // With no rows selected the baseformid filter is left out, so the list shows every entry
        // of this type rather than none.
        if (!idSet.isEmpty()) {
            qFilters.add(qBase);
        }
        filterParameter.setQFilters(qFilters);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setListFilterParameter(filterParameter);
        // Opens the change-log list form in a new main tab with the collected filters applied.
        parameter.setBillFormId("wf_basechangelogs");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     *
     * @param view   页面view
     * @param entity 实体
     */
    public static void putBaseArrayCache(IFormView view,String entity){
        //取得页面选中行
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();

        // Must run before addChangeLog on the same page, while the selected records can still be
        // loaded, since addChangeLog reads only this cached copy and never queries the records
        // again.
        Set<Object> idSet = new HashSet<>();
        //取得所有选中行的主键
        for (ListSelectedRow row : rows) {
            idSet.add(row.getPrimaryKeyValue());
        }

        //构造查询条件
        QFilter qFilter = new QFilter("id", "in", idSet);

        JSONArray baseArray = new JSONArray();
        //加载选中的基础资料数据
        if("wf_administrator".equals(entity)){
            DynamicObject[] entityObjects = BusinessDataServiceHelper.load(entity, "id,userid.name,userid.id", new QFilter[]{qFilter});
            for (DynamicObject object : entityObjects) {
                JSONObject obj = new JSONObject();
                obj.put("id", object.getLong("id"));
                obj.put("name", object.getString("userid.name"));
                obj.put(NUMBER, object.getString("userid.id"));
                baseArray.add(obj);
            }
        }else{
            DynamicObject[] entityObjects = BusinessDataServiceHelper.load(entity, "id,number,name", new QFilter[]{qFilter});
            for (DynamicObject object : entityObjects) {
                JSONObject obj = new JSONObject();
                obj.put("id", object.getLong("id"));
                obj.put("name", object.getString("name"));
                obj.put(NUMBER, object.getString("number"));
                baseArray.add(obj);
            }
        }
        // Overwrites any earlier snapshot under arr, so only the most recent selection is logged.
        IPageCache pageCache = view.getService(IPageCache.class);
        pageCache.put("arr", baseArray.toJSONString());

    }


    /**
     * 添加操作日志（删除、禁用、启用）
     * @param source 操作
     * @param type         类型
     */
    public static void addChangeLog(IFormView view, Object source, String type) {

        // Reads the snapshot stored by putBaseArrayCache; the arr entry has to be present for the
        // loops below.
        IPageCache pageCache = view.getService(IPageCache.class);
        String arr = pageCache.get("arr");
        JSONArray baseArray = JSONArray.parseArray(arr);

        // If source is neither Delete nor StatusConvert, title stays empty and op stays an empty
        // string, yet entries are still written.
        ILocaleString title = new LocaleString();
        String op = "";
        if (source instanceof Delete) {
            title = WfUtils.getPromptWordLocaleString("删除","BaseChangeLogsUtil_1","bos-wf-formplugin");
            op = "delete";
        } else if (source instanceof StatusConvert) {
            // Any StatusConvert type other than disable is logged as enable.
            if ("disable".equals(((StatusConvert) source).getType())) {
                title = WfUtils.getPromptWordLocaleString("禁用","BaseChangeLogsUtil_2","bos-wf-formplugin");
                op = "disable";
            } else {
                title = WfUtils.getPromptWordLocaleString("启用","BaseChangeLogsUtil_3","bos-wf-formplugin");
                op = "enable";
            }
        }
        // Appends the object-kind prefix to the operation word, e.g. 删除 plus 流程管理员：; an
        // unrecognised type keeps just the operation word.
        switch (type) {
            case ADMIN:
                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("流程管理员：","BaseChangeLogsUtil_4","bos-wf-formplugin"));
                break;
            case ROLE:
                title = mulitLangAppend(title,WfUtils.getPromptWordLocaleString("工作流角色：","BaseChangeLogsUtil_5","bos-wf-formplugin"));
                break;
            case ORGTYPE:
                title = mulitLangAppend(title,WfUtils.getPromptWordLocaleString("组织分类：","BaseChangeLogsUtil_6","bos-wf-formplugin"));
                break;
            case COMMENT:
                title = mulitLangAppend(title,WfUtils.getPromptWordLocaleString("常用审批意见：","BaseChangeLogsUtil_7","bos-wf-formplugin"));
                break;
            case SUMMARY:
                title = mulitLangAppend(title,WfUtils.getPromptWordLocaleString("移动单据摘要配置信息：","BaseChangeLogsUtil_8","bos-wf-formplugin"));
                break;
			case KEYAUDITOR:
                title = mulitLangAppend(title,WfUtils.getPromptWordLocaleString("关键审批人：","BaseChangeLogsUtil_59","bos-wf-formplugin"));
                break;
            default:
                break;
        }

        // Approval comments are labelled by number and id; every other kind by name and number,
        // e.g. Finance(R01).
        if(COMMENT.equals(type)){
            for (int i = 0; i < baseArray.size(); i++) {
                JSONObject object = baseArray.getJSONObject(i);
                // A fresh string is built for each record, so the shared title does not accumulate
                // earlier records' suffixes as it would if mulitLangAppendString mutated it in
                // place.
                ILocaleString s = newMulitLangAndAppendString(title, String.format(FORMATSTRING, object.getString(NUMBER), object.getString("id")));

                // Each record gets its own entry keyed by its id, with an empty detail and the
                // current user as modifier.
                addLog(object.getLong("id"), type, op, s, new LocaleString(), RequestContext.get().getUserId());
            }
        }else {
            for (int i = 0; i < baseArray.size(); i++) {
                JSONObject object = baseArray.getJSONObject(i);
                ILocaleString s = newMulitLangAndAppendString(title, String.format(FORMATSTRING, object.getString("name"), object.getString(NUMBER)));

                addLog(object.getLong("id"), type, op, s, new LocaleString(), RequestContext.get().getUserId());
            }
        }



    }


    /**
     * Requires the form to have been opened with a BaseShowParameter; a null pk id is what marks a
     * new record in addBaseLog.
     */
    private static Object getPKID(IFormView view) {
        BaseShowParameter baseShowParameter = (BaseShowParameter) view.getFormShowParameter();
        return baseShowParameter.getPkId();
    }

    /**
     * 添加操作日志（新增、修改）
     *
     * @param view
     * @param type
     * @param entity
     * @param baseFormId
     * @param callback
     */
    public static void addBaseLog(IFormView view, String type, String entity, String baseFormId, IBaseChangeLogCallBack callback) {
        //获取表格当前数据
        JSONArray arr = callback.getModelArray();

        // The snapshot above is taken before the pk id check, so it reflects the grid at save time
        // whether the record is new or existing.
        Object id = getPKID(view);
        // This single test decides both the title word (新增 or 修改) and the op code recorded at the
        // end.
        Boolean isAddNew = WfUtils.isNullObject(id);

        ILocaleString detail = new LocaleString();
        ILocaleString title = new LocaleString();

        if (isAddNew) {
            title = WfUtils.getPromptWordLocaleString("新增","BaseChangeLogsUtil_9","bos-wf-formplugin");
        } else {
            title = WfUtils.getPromptWordLocaleString("修改","BaseChangeLogsUtil_10","bos-wf-formplugin");
        }
        // Each case fills detail from its own builder and appends the kind prefix plus an
        // identifying pair to the title; an unrecognised type logs only the bare operation word
        // with empty detail.
        switch (type) {
            case ADMIN:
                //获取所有流程管理员的旧数据
                //获取本次流程管理员的数据
                detail = setAdminDetail(view, arr);
                // userid must hold a DynamicObject; the title shows that user's name and id, e.g.
                // Finance(1001).
                Object user = view.getModel().getValue("userid");
                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("流程管理员：","BaseChangeLogsUtil_4","bos-wf-formplugin"));
                title = mulitLangAppendString(title, String.format(FORMATSTRING, ((DynamicObject) user).getString("name"), ((DynamicObject) user).getString("id")));
                break;
            case ROLE:
                // setRoleDetail also reads the ENTRY snapshot, so putBaseModelCache or an earlier
                // save must have stored one.
                detail = setRoleDetail(view, arr);

                title = mulitLangAppend(title,WfUtils.getPromptWordLocaleString("工作流角色：","BaseChangeLogsUtil_5","bos-wf-formplugin"));
                title = mulitLangAppendString(title, String.format(FORMATSTRING, view.getModel().getValue("name"), view.getModel().getValue(NUMBER)));
                break;
            case ORGTYPE:
                detail = setOrgDetail(view, arr);
                title = mulitLangAppend(title,WfUtils.getPromptWordLocaleString("组织分类：","BaseChangeLogsUtil_6","bos-wf-formplugin"));
                title = mulitLangAppendString(title, String.format(FORMATSTRING, view.getModel().getValue("name"), view.getModel().getValue(NUMBER)));
                break;
            case COMMENT:
                // The group field is read without a null check, so it must be set before a comment
                // is saved.
                DynamicObject groupDynamicObject = (DynamicObject) view.getModel().getValue("group");
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("审批意见：","BaseChangeLogsUtil_11","bos-wf-formplugin"));
                // Two trailing spaces separate each labelled value from the next label in the
                // detail text.
                detail = mulitLangAppendString(detail, view.getModel().getValue("name") + "  ");

                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("决策项：","BaseChangeLogsUtil_38","bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, view.getModel().getValue("decisiontype") + "  ");

                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("分组编码：","BaseChangeLogsUtil_39","bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, groupDynamicObject.getString("number"));

                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("常用审批意见：","BaseChangeLogsUtil_7","bos-wf-formplugin"));
                // Unlike the other kinds, the title pairs the comment's number with baseFormId
                // rather than name and number.
                title = mulitLangAppendString(title, String.format(FORMATSTRING, view.getModel().getValue(NUMBER), baseFormId));
                break;
            case SUMMARY:
                detail = setSummaryDetail(view, arr);
                title = mulitLangAppend(title,WfUtils.getPromptWordLocaleString("移动单据摘要配置信息：","BaseChangeLogsUtil_8","bos-wf-formplugin"));
                title = mulitLangAppendString(title, String.format(FORMATSTRING, view.getModel().getValue("name"), view.getModel().getValue(NUMBER)));
                break;
            case KEYAUDITOR:
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("关键审批人：","BaseChangeLogsUtil_59","bos-wf-formplugin"));
                // Lists each key auditor's localized name from the fbasedataid base data of the
                // multi-select entries, then appends the owning organisation's name; orgunit must
                // be set.
                DynamicObjectCollection keyAuditors = (DynamicObjectCollection) view.getModel().getValue("keyauditor");
                for (DynamicObject keyAuditor : keyAuditors) {
                    detail = mulitLangAppendString(detail,keyAuditor.getDynamicObject("fbasedataid").getLocaleString("name") + "  ");
                }
                DynamicObject org = (DynamicObject) view.getModel().getValue("orgunit");
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("；所属组织：","BaseChangeLogsUtil_60","bos-wf-formplugin"));
                detail = mulitLangAppend(detail,org.getLocaleString("name"));

                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("关键审批人：","BaseChangeLogsUtil_59","bos-wf-formplugin"));
                title = mulitLangAppendString(title, String.format(FORMATSTRING, view.getModel().getValue("name"), view.getModel().getValue(NUMBER)));
                break;
            default:
                break;
        }
        // baseFormId must parse as a long; Long.valueOf throws NumberFormatException otherwise,
        // after the detail has been built but before anything is written.
        if (isAddNew) {
            addLog(Long.valueOf(baseFormId), type, INSERT, title, detail, RequestContext.get().getUserId());
        } else {
            addLog(Long.valueOf(baseFormId), type, MODIFY, title, detail, RequestContext.get().getUserId());
        }


        // The new snapshot becomes the baseline for the next save on this page, so a second save
        // compares against the first rather than the original load; an empty grid leaves the old
        // baseline in place.
        if (!arr.isEmpty())
            view.getService(IPageCache.class).put(ENTRY, arr.toJSONString());
    }

    /**
     * 缓存旧数据
     *
     * @param view
     * @param type
     * @param callback
     */
    public static void putBaseModelCache(IFormView view, String type, IBaseChangeLogCallBack callback) {
        //获取表格当前数据
        JSONArray arr = callback.getModelArray();
        // Call when the form loads and before any addBaseLog, so the admin, role, orgtype and
        // summary builders find an ENTRY baseline to compare against.
        view.getService(IPageCache.class).put(ENTRY, arr.toJSONString());
    }

    /**
     * 用于区分用户相同的记录
     *
     * @param item
     * @return
     */
    private static String getUniqueKey(JSONObject item) {
        // Role entries are keyed as user_id, e.g. user u01 and id 5 give u01_5, so one user on two
        // rows yields two distinct keys; a missing field is printed as null.
        return String.format("%s_%s", item.getString("user"), item.getString("id"));
    }


    /**
     * 工作流角色操作日志
     *
     * @param view
     * @param newArr
     * @return
     */
    private static ILocaleString setRoleDetail(IFormView view, JSONArray newArr) {

        // Old rows come from the ENTRY snapshot and new rows from the callback; both are indexed
        // by the user_id key so rows can be matched across the two snapshots.
        String entry = view.getService(IPageCache.class).get(ENTRY);
        JSONArray arr = JSONArray.parseArray(entry);
        Set<String> oldSet = new HashSet<>(arr.size());
        Set<String> newSet = new HashSet<>(newArr.size());
        Map<String, JSONObject> oldMap = new HashMap<>(arr.size());
        Map<String, JSONObject> newMap = new HashMap<>(newArr.size());

        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            String key = getUniqueKey(obj);

            oldSet.add(key);
            oldMap.put(key, obj);
        }

        for (int i = 0; i < newArr.size(); i++) {
            JSONObject obj = newArr.getJSONObject(i);
            String key = getUniqueKey(obj);

            newSet.add(key);
            newMap.put(key, obj);
        }

        //减去之后的set为需要删除的元素
        Set<String> delSet = new HashSet<>();
        // delSet is old minus new (rows removed), addSet is new minus old (rows added), and
        // changeSet holds keys present in both, which are then compared field by field.
        delSet.addAll(oldSet);
        delSet.removeAll(newSet);



        Set<String> addSet = new HashSet<>();
        addSet.addAll(newSet);
        addSet.removeAll(oldSet);

        Set<String> changeSet = new HashSet<>();
        changeSet.addAll(oldSet);
        changeSet.retainAll(newSet);

        ILocaleString detail = new LocaleString();

        // The dimension definition counts as changed when one appears where none was cached, or
        // when a cached value differs from the current one, which includes clearing it.
        String oldDimension =view.getService(IPageCache.class).get("roledimension");
        String newDimension = (String) view.getModel().getValue("roledimension");
        if((WfUtils.isEmpty(oldDimension) && WfUtils.isNotEmpty(newDimension))
                || (WfUtils.isNotEmpty(oldDimension) && !oldDimension.equals(newDimension))){
            detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("多维度信息修改为：","BaseChangeLogsUtil_49","bos-wf-formplugin"));
            detail = mulitLangAppendString(detail, newDimension);
            detail = mulitLangAppendString(detail, "; ");
        }

        // Shared rows are reported as user、 followed by each changed part, with each row closed by
        // a semicolon.
        if (!changeSet.isEmpty()) {

            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("修改分录：","BaseChangeLogsUtil_13","bos-wf-formplugin"));
            // flag records whether any shared row changed in any tracked field; loopFlag, reset
            // for each key, shows whether this row's user prefix is already written, so later
            // parts start with 、 instead of repeating it.
            Boolean flag = Boolean.FALSE;
            for (String o : changeSet) {
                Boolean loopFlag = Boolean.FALSE;
                JSONObject oldOrg = oldMap.get(o);
                JSONObject newOrg = newMap.get(o);
                // Because && binds tighter than ||, the dimension test stands alone; within
                // changeSet both rows always exist, so the null checks hold.
                if (oldOrg != null && newOrg != null && ((WfUtils.isEmpty(oldOrg.getString("org")) && WfUtils.isNotEmpty(newOrg.getString("org")))
                        || (WfUtils.isNotEmpty(oldOrg.getString("org")) && !StringUtils.equals(oldOrg.getString("org"), newOrg.getString("org")))
                        || !StringUtils.equals(oldOrg.getString("type"), newOrg.getString("type"))
                        || !StringUtils.equals(oldOrg.getString(ALTERNATEUSER), newOrg.getString(ALTERNATEUSER))
                        || (WfUtils.isEmpty(oldOrg.getString(USERPOSITION)) && WfUtils.isNotEmpty(newOrg.getString(USERPOSITION)))
                        || (WfUtils.isNotEmpty(oldOrg.getString(USERPOSITION)) && !StringUtils.equals(oldOrg.getString(USERPOSITION), newOrg.getString(USERPOSITION))))

                        ||isDimenSionChange(oldOrg,newOrg)) {
                    flag = Boolean.TRUE;
                }
                // Organisation change counts when an organisation appears or a set one differs;
                // e.g. row u01_5 moving to another organisation writes u01、 审批组织 followed by the
                // new name.
                if(oldOrg != null && newOrg != null && ((WfUtils.isEmpty(oldOrg.getString("org")) && WfUtils.isNotEmpty(newOrg.getString("org"))) || (WfUtils.isNotEmpty(oldOrg.getString("org")) && !StringUtils.equals(oldOrg.getString("org"), newOrg.getString("org"))))){
                    loopFlag =Boolean.TRUE;
                    detail = mulitLangAppendString(detail,removeIndex(o) +"、");
                    detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" 审批组织 ","BaseChangeLogsUtil_45","bos-wf-formplugin"));
                    detail = mulitLangAppendString(detail,newOrg.getString("org"));
                }

                // Dimension changes are reported only while the role currently has dimension
                // definitions; rdList supplies the label for dimension n from its n-th definition.
                if(WfUtils.isNotEmpty(newDimension)){
                    List<RoleDimension> rdList=SerializationUtils.fromJsonStringToList(newDimension, RoleDimension.class);
                    if (rdList!=null){
                        int size = rdList.size();
                        // Each dimension block labels itself with the entity display name of the
                        // matching definition, falling back to the numbered prompt when fewer
                        // definitions exist or no entity type is found; the new value must be an
                        // ILocaleString.
                        if(isValueChange(oldOrg,newOrg,DIMENSION1)){
                            if(loopFlag){
                                detail = mulitLangAppendString(detail,"、");
                            }else{
                                loopFlag =Boolean.TRUE;
                                detail = mulitLangAppendString(detail,removeIndex(o) +"、");
                            }
                            detail = mulitLangAppendString(detail," ");
                            ILocaleString dimension1 = WfUtils.getPromptWordLocaleString("维度1","BaseChangeLogsUtil_50","bos-wf-formplugin");
                            if(size >= 1){
                                String entityNumber = rdList.get(0).getEntityNumber();
                                DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
                                if(dynObject != null){
                                    dimension1 = dynObject.getDataEntityType().getDisplayName();
                                }

                            }
                            detail = mulitLangAppend(detail,dimension1);
                            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("修改为","BaseChangeLogsUtil_58","bos-wf-formplugin"));
                            detail = mulitLangAppend(detail, (ILocaleString) newOrg.get(DIMENSION1));
                        }
                        if(isValueChange(oldOrg,newOrg,DIMENSION2)){
                            if(loopFlag){
                                detail = mulitLangAppendString(detail,"、");
                            }else{
                                loopFlag =Boolean.TRUE;
                                detail = mulitLangAppendString(detail,removeIndex(o) +"、");
                            }
                            detail = mulitLangAppendString(detail," ");

                            ILocaleString dimension2 = WfUtils.getPromptWordLocaleString("维度2","BaseChangeLogsUtil_51","bos-wf-formplugin");
                            if(size >= 2){

                                String entityNumber = rdList.get(1).getEntityNumber();
                                DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
                                if(dynObject != null){
                                    dimension2 = dynObject.getDataEntityType().getDisplayName();
                                }
                            }
                            detail = mulitLangAppend(detail,dimension2);
                            detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("修改为","BaseChangeLogsUtil_58","bos-wf-formplugin"));
                            detail = mulitLangAppend(detail, (ILocaleString) newOrg.get(DIMENSION2));

                        }
                        if(isValueChange(oldOrg,newOrg,DIMENSION3)){
                            if(loopFlag){
                                detail = mulitLangAppendString(detail,"、");
                            }else{
                                loopFlag =Boolean.TRUE;
                                detail = mulitLangAppendString(detail,removeIndex(o) +"、");
                            }
                            detail = mulitLangAppendString(detail," ");

                            ILocaleString dimension3 = WfUtils.getPromptWordLocaleString("维度3","BaseChangeLogsUtil_52","bos-wf-formplugin");
                            if(size >= 3){

                                String entityNumber = rdList.get(2).getEntityNumber();
                                DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
                                if(dynObject != null){
                                    dimension3 = dynObject.getDataEntityType().getDisplayName();
                                }
                            }
                            detail = mulitLangAppend(detail,dimension3);
                            detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("修改为","BaseChangeLogsUtil_58","bos-wf-formplugin"));
                            detail = mulitLangAppend(detail, (ILocaleString) newOrg.get(DIMENSION3));

                        }

                        if(isValueChange(oldOrg,newOrg,DIMENSION4)){
                            if(loopFlag){
                                detail = mulitLangAppendString(detail,"、");
                            }else{
                                loopFlag =Boolean.TRUE;
                                detail = mulitLangAppendString(detail,removeIndex(o) +"、");
                            }
                            detail = mulitLangAppendString(detail," ");
                            ILocaleString dimension4 = WfUtils.getPromptWordLocaleString("维度4","BaseChangeLogsUtil_53","bos-wf-formplugin");
                            if(size >= 4){
                                String entityNumber = rdList.get(3).getEntityNumber();
                                DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
                                if(dynObject != null){
                                    dimension4 = dynObject.getDataEntityType().getDisplayName();
                                }
                            }
                            detail = mulitLangAppend(detail,dimension4);
                            detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("修改为","BaseChangeLogsUtil_58","bos-wf-formplugin"));
                            detail = mulitLangAppend(detail, (ILocaleString) newOrg.get(DIMENSION4));
                        }


                }

                }
                // Fallback-handler change, when the type or the alternate user differs: the
                // superior type prints the direct-superior wording and any other type prints the
                // alternate user.
                if(oldOrg != null && newOrg != null && (!StringUtils.equals(oldOrg.getString("type"), newOrg.getString("type"))
                        || !StringUtils.equals(oldOrg.getString(ALTERNATEUSER), newOrg.getString(ALTERNATEUSER)))){
                    if(loopFlag){
                        detail = mulitLangAppendString(detail,"、");
                    }else{
                        loopFlag =Boolean.TRUE;
                        detail = mulitLangAppendString(detail,removeIndex(o) +"、");
                    }
                    detail = mulitLangAppendString(detail," ");
                    detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("人员缺失时由 ","BaseChangeLogsUtil_20","bos-wf-formplugin"));
                    // When only the alternate user changed, that user is printed whatever the type
                    // is.
                    if (!StringUtils.equals(oldOrg.getString("type"), newOrg.getString("type"))) {
                        if("superior".equals(newOrg.getString("type"))){
                            detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("直接上级","BaseChangeLogsUtil_16","bos-wf-formplugin"));
                        }else{
                            detail = mulitLangAppendString(detail, newOrg.getString(ALTERNATEUSER));
                        }
                    } else {
                        detail = mulitLangAppendString(detail, newOrg.getString(ALTERNATEUSER));
                    }
                        detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" 处理","BaseChangeLogsUtil_17","bos-wf-formplugin"));
                }
                // A position change is appended as its own phrase, e.g. u01 的职位修改为 Manager, and
                // sets loopFlag so the row still gets its closing semicolon.
                if (oldOrg != null && newOrg != null && ((WfUtils.isEmpty(oldOrg.getString(USERPOSITION)) && WfUtils.isNotEmpty(newOrg.getString(USERPOSITION)))
                        || (WfUtils.isNotEmpty(oldOrg.getString(USERPOSITION)) && !StringUtils.equals(oldOrg.getString(USERPOSITION), newOrg.getString(USERPOSITION))))) {
                    loopFlag =Boolean.TRUE;

                    ILocaleString postionDetail=new LocaleString("");
                    postionDetail = mulitLangAppendString(postionDetail,removeIndex(o));
                    postionDetail = mulitLangAppend(postionDetail,WfUtils.getPromptWordLocaleString(" 的职位修改为 ","BaseChangeLogsUtil_46","bos-wf-formplugin"));
                    postionDetail = mulitLangAppendString(postionDetail,newOrg.getString(USERPOSITION));
                    detail = mulitLangAppend(detail,postionDetail);

                }
                // Closes each row that produced text with "; ".
                if (loopFlag ) {
                    detail = mulitLangAppendString(detail, "; ");
                }
            }
            // If no shared row changed, everything appended so far, including the header and any
            // dimension note, is replaced by an empty string.
            if (!flag) {
                detail = new LocaleString();
            }
        }
        // Each added row lists the user, then the organisation and dimension values when present,
        // the fallback handler, and the position or the not-set wording.
        if(!addSet.isEmpty()){
            detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("增加分录：","BaseChangeLogsUtil_19","bos-wf-formplugin"));
            for (String o : addSet) {
                detail = mulitLangAppendString(detail,removeIndex(o) +"、");
                JSONObject obj = newMap.get(o);
                if(WfUtils.isNotEmpty(obj.getString("org"))){
                    detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" 审批组织 ","BaseChangeLogsUtil_45","bos-wf-formplugin"));
                    detail = mulitLangAppendString(detail,obj.getString("org")+"、");
                }
                if(WfUtils.isNotEmptyString(obj.get(DIMENSION1))){
                    detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("维度1为","BaseChangeLogsUtil_54","bos-wf-formplugin"));
                    detail = mulitLangAppend(detail, (ILocaleString) obj.get(DIMENSION1));
                    detail = mulitLangAppendString(detail,"、");
                }
                if(WfUtils.isNotEmptyString(obj.get(DIMENSION2))){
                    detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("维度2为","BaseChangeLogsUtil_55","bos-wf-formplugin"));
                    detail = mulitLangAppend(detail, (ILocaleString) obj.get(DIMENSION2));
                    detail = mulitLangAppendString(detail,"、");
                }
                if(WfUtils.isNotEmptyString(obj.get(DIMENSION3))){
                    detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("维度3为","BaseChangeLogsUtil_56","bos-wf-formplugin"));
                    detail = mulitLangAppend(detail, (ILocaleString) obj.get(DIMENSION3));
                    detail = mulitLangAppendString(detail,"、");
                }
                if(WfUtils.isNotEmptyString(obj.get(DIMENSION4))){
                    detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("维度4为","BaseChangeLogsUtil_57","bos-wf-formplugin"));
                    detail = mulitLangAppend(detail, (ILocaleString) obj.get(DIMENSION4));
                    detail = mulitLangAppendString(detail,"、");
                }
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("人员缺失时由 ","BaseChangeLogsUtil_20","bos-wf-formplugin"));
                if("superior".equals(obj.getString("type"))){
                    detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("直接上级","BaseChangeLogsUtil_16","bos-wf-formplugin"));
                }else{
                    detail = mulitLangAppendString(detail, obj.getString(ALTERNATEUSER));
                }
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" 处理、 ","BaseChangeLogsUtil_17","bos-wf-formplugin"));
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("该角色下职位 ","BaseChangeLogsUtil_46","bos-wf-formplugin"));
                String userPostionStr = obj.getString(USERPOSITION);
                // An empty position prints the not-set prompt; otherwise the raw position text is
                // used with a trailing semicolon.
                ILocaleString userPostion = WfUtils.isEmpty(userPostionStr)?WfUtils.getPromptWordLocaleString("未设置；","BaseChangeLogsUtil_47","bos-wf-formplugin"):new LocaleString(userPostionStr+";");
                detail = mulitLangAppend(detail,userPostion);
            }
        }
        // Removed rows show only the user part of each key.
        if(!delSet.isEmpty()){
            detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("删除分录：","BaseChangeLogsUtil_21","bos-wf-formplugin"));
            for (String o : delSet) {
                detail = mulitLangAppendString(detail, removeIndex(o)+ ";");
            }
        }
        // A row reorder is noted last, after all content changes.
        detail = addLogByMove(view, detail);
        return detail;
    }

    /**
     * True if any of the four dimension values changed, using the rules of isValueChange.
     */
    private static boolean isDimenSionChange(JSONObject oldOrg,JSONObject newOrg){
        return isValueChange(oldOrg,newOrg,DIMENSION1)||isValueChange(oldOrg,newOrg,DIMENSION2)||isValueChange(oldOrg,newOrg,DIMENSION3)||isValueChange(oldOrg,newOrg,DIMENSION4);
    }
    private static boolean isValueChange(JSONObject oldOrg,JSONObject newOrg,String value){

        // Exactly one row missing counts as a change; both missing, or no field name given, counts
        // as none.
        if ((oldOrg==null && newOrg!=null) || (oldOrg!=null && newOrg==null)){
            return Boolean.TRUE;
        }
        if(newOrg==null || value==null){
            return Boolean.FALSE;
        }else{
            // Otherwise a change is a value appearing where none was, or a set old value not equal
            // to the new one: old empty and new X gives true, old X and new empty gives true, both
            // empty gives false.
            return (WfUtils.isEmptyString(oldOrg.get(value)) && WfUtils.isNotEmptyString(newOrg.get(value)))
                    || (WfUtils.isNotEmptyString(oldOrg.get(value)) && !oldOrg.get(value).equals(newOrg.get(value)));
        }
    }

    private static ILocaleString addLogByMove(IFormView view, ILocaleString detail) {
        // The flag is stored elsewhere as the string true; removing it here means a reorder is
        // reported once, by the next log only.
        String moveFlag = view.getPageCache().get(MOVE_FLAG);
        if ("true".equals(moveFlag)) {
            detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("行顺序调整；","BaseChangeLogsUtil_48","bos-wf-formplugin"));
            view.getPageCache().remove(MOVE_FLAG);
        }
        return detail;
    }

    /**
     * 移除index
     *
     * @param user
     * @return
     */
    private static String removeIndex(String user) {
        // Keeps the text before the first underscore, e.g. u01_5 becomes u01; null or empty input
        // is returned unchanged.
        if (WfUtils.isNotEmpty(user)) {
            user = user.split("_")[0];
        }
        return user;
    }

    /**
     * 添加index
     *
     * @param user
     * @param index
     * @return
     */
    private static String addIndex(String user, int index) {
        // Builds the user_index shape that removeIndex strips back to the user.
        return user + "_" + index;
    }


    /**
     * 流程管理员操作日志
     *
     * @param view
     * @param newArr
     * @return
     */
    private static ILocaleString setAdminDetail(IFormView view, JSONArray newArr) {
        // Compares the ENTRY snapshot twice, first organisation rows keyed by org with state as
        // the switch, then application rows keyed by appnames with receivemsg, and joins both
        // texts in that order.
        String entry = view.getService(IPageCache.class).get(ENTRY);
        JSONArray arr = JSONArray.parseArray(entry);
        ILocaleString detail = new LocaleString();
        detail = mulitLangAppend(detail,buildAdminEntryLog(arr, newArr, "org", STATE,ResManager.loadKDString("组织","BaseChangeLogsUtil_49","bos-wf-formplugin")));
        detail = mulitLangAppend(detail,buildAdminEntryLog(arr, newArr,"appnames", "receivemsg",ResManager.loadKDString("应用","BaseChangeLogsUtil_50","bos-wf-formplugin")));
        return detail;
    }


    /**
     * 组织分类操作日志
     *
     * @param view
     * @param newArr
     * @return
     */
    private static ILocaleString setOrgDetail(IFormView view, JSONArray newArr) {
        // Rows are keyed by id; if two rows share an id, the later one replaces the earlier in the
        // map.
        String entry = view.getService(IPageCache.class).get(ENTRY);
        JSONArray arr = JSONArray.parseArray(entry);
        Set<String> oldSet = new HashSet<>(arr.size());
        Set<String> newSet = new HashSet<>(newArr.size());
        Map<String, JSONObject> oldMap = new HashMap<>(arr.size());
        Map<String, JSONObject> newMap = new HashMap<>(newArr.size());

        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            oldSet.add(obj.getString("id"));
            oldMap.put(obj.getString("id"), obj);
        }

        for (int i = 0; i < newArr.size(); i++) {
            JSONObject obj = newArr.getJSONObject(i);
            newSet.add(obj.getString("id"));
            newMap.put(obj.getString("id"), obj);
        }

        //减去之后的set为需要删除的元素
        Set<String> delSet = new HashSet<>();
        delSet.addAll(oldSet);
        delSet.removeAll(newSet);



        Set<String> addSet = new HashSet<>();
        addSet.addAll(newSet);
        addSet.removeAll(oldSet);

        Set<String> changeSet = new HashSet<>();
        changeSet.addAll(oldSet);
        changeSet.retainAll(newSet);

        ILocaleString detail=new LocaleString("");

        if (!changeSet.isEmpty()) {

            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("修改组织：","BaseChangeLogsUtil_22","bos-wf-formplugin"));
            boolean flag = false;
            for (String o : changeSet) {
                JSONObject oldOrg = oldMap.get(o);
                JSONObject newOrg = newMap.get(o);
                // Since ! binds before ==, this is true exactly when the state flags differ, e.g.
                // old false and new true; a missing state reads as false.
                if(!oldOrg.getBooleanValue("state") == newOrg.getBooleanValue("state")){
                    flag=true;

                    // The org value may arrive as an ILocaleString or as its JSON form;
                    // getILocaleString accepts both.
                    ILocaleString org = getILocaleString(newOrg.get("org"));
                    detail = mulitLangAppend(detail,org);
                    if(newOrg.getBooleanValue("state")){
                        detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("、包含下级; ","BaseChangeLogsUtil_23","bos-wf-formplugin"));
                    }else{
                        detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("、不包含下级; ","BaseChangeLogsUtil_24","bos-wf-formplugin"));
                    }
                }

            }
            // When no state flipped, the 修改组织 header written above is discarded too.
            if(!flag){
                detail=new LocaleString("");
            }
        }
        if(!addSet.isEmpty()){
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("增加组织：","BaseChangeLogsUtil_25","bos-wf-formplugin"));
            for (String o : addSet) {
                JSONObject obj = newMap.get(o);
                ILocaleString org = getILocaleString(obj.get("org"));
                detail = mulitLangAppend(detail,org);
                detail = mulitLangAppendString(detail, "、");
                if(obj.getBooleanValue("state")){
                    detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("包含下级;","BaseChangeLogsUtil_37","bos-wf-formplugin"));
                }else{
                    detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("不包含下级;","BaseChangeLogsUtil_27","bos-wf-formplugin"));
                }
            }
        }
        // Deleted organisations are described from the old snapshot, since they are absent from
        // the new one.
        if(!delSet.isEmpty()){
            detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("删除组织：","BaseChangeLogsUtil_28","bos-wf-formplugin"));
            for (String o : delSet) {
                JSONObject obj = oldMap.get(o);
                ILocaleString org = getILocaleString(obj.get("org"));
                detail = mulitLangAppend(detail,org);
                detail = mulitLangAppendString(detail, "、");
            }
        }
        return detail;
    }


    /**
     * 移动单据摘要操作日志
     *
     * @param view
     * @param newArr
     * @return
     */
    private static ILocaleString setSummaryDetail(IFormView view, JSONArray newArr) {

        // Rows are keyed by fieldkey, so each summary field appears at most once per snapshot.
        String entry = view.getService(IPageCache.class).get(ENTRY);
        JSONArray arr = JSONArray.parseArray(entry);
        Set<String> oldSet = new HashSet<>(arr.size());
        Set<String> newSet = new HashSet<>(newArr.size());
        Map<String, JSONObject> oldMap = new HashMap<>(arr.size());
        Map<String, JSONObject> newMap = new HashMap<>(newArr.size());

        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            oldSet.add(obj.getString(FIELDKEY));
            oldMap.put(obj.getString(FIELDKEY), obj);
        }

        for (int i = 0; i < newArr.size(); i++) {
            JSONObject obj = newArr.getJSONObject(i);
            newSet.add(obj.getString(FIELDKEY));
            newMap.put(obj.getString(FIELDKEY), obj);
        }

        //减去之后的set为需要删除的元素
        Set<String> delSet = new HashSet<>();
        delSet.addAll(oldSet);
        delSet.removeAll(newSet);



        Set<String> addSet = new HashSet<>();
        addSet.addAll(newSet);
        addSet.removeAll(oldSet);

        Set<String> changeSet = new HashSet<>();
        changeSet.addAll(oldSet);
        changeSet.retainAll(newSet);

        ILocaleString detail = new LocaleString();

        if (!changeSet.isEmpty()) {

            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("修改字段：","BaseChangeLogsUtil_29","bos-wf-formplugin"));
            boolean flag = false;
            for (String f : changeSet) {
                JSONObject oldOrg = oldMap.get(f);
                JSONObject newOrg = newMap.get(f);
                // A row counts as unchanged only if name, percent, font colour and font size all
                // match as strings; otherwise all four current values are written, e.g. 字段 amount
                // 配置 字段名称( Amount )、字段占比( 30 )、字体颜色( red )、字体大小( 14px );
                if(oldOrg.getString(FIELDNAME).equals(newOrg.getString(FIELDNAME))
                        && oldOrg.getString(FIELDPERCENT).equals(newOrg.getString(FIELDPERCENT))
                        && oldOrg.getString(FONTCOLOR).equals(newOrg.getString(FONTCOLOR))
                        && oldOrg.getString(FONTSIZE).equals(newOrg.getString(FONTSIZE))){
                    continue;
                }
                flag=true;
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("字段 ","BaseChangeLogsUtil_30","bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, newOrg.getString(FIELDKEY));
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" 配置  字段名称( ","BaseChangeLogsUtil_31","bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, newOrg.getString(FIELDNAME));
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" )、字段占比( ","BaseChangeLogsUtil_32","bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, newOrg.getString(FIELDPERCENT));
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" )、字体颜色( ","BaseChangeLogsUtil_33","bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, newOrg.getString(FONTCOLOR));
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" )、字体大小( ","BaseChangeLogsUtil_34","bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, newOrg.getString(FONTSIZE));
                detail = mulitLangAppendString(detail, "px );");
            }
            // No changed field means the 修改字段 header is dropped as well.
            if(!flag){
                detail = new LocaleString();
            }

        }
        if(!addSet.isEmpty()){
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("增加字段：","BaseChangeLogsUtil_35","bos-wf-formplugin"));
            for (String f : addSet) {
                JSONObject obj = newMap.get(f);
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("字段 ","BaseChangeLogsUtil_30","bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, f);
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" 配置  字段名称( ","BaseChangeLogsUtil_31","bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, obj.getString(FIELDNAME));
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" )、字段占比( ","BaseChangeLogsUtil_32","bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, obj.getString(FIELDPERCENT));
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" )、字体颜色( ","BaseChangeLogsUtil_33","bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, obj.getString(FONTCOLOR));
                detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" )、字体大小( ","BaseChangeLogsUtil_34","bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, obj.getString(FONTSIZE));
                detail = mulitLangAppendString(detail, "px );");
            }
        }
        // Deleted fields show only their key, each followed by a semicolon.
        if(!delSet.isEmpty()){
            detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString("删除字段：","BaseChangeLogsUtil_36","bos-wf-formplugin"));
            for (String o : delSet) {
                detail = mulitLangAppendString(detail, o+ ";");
            }

        }
        return detail;
    }


    /**
     * 给多语言字符串拼接普通字符串
     *
     * @param lString
     * @param string
     * @return
     */
    public static ILocaleString mulitLangAppendString(ILocaleString lString, String string) {
        // Appends to each supported language item of lString in place and returns that same
        // object; a missing item starts from empty, e.g. 修改 plus (R01) gives 修改(R01). Languages
        // outside the supported list keep their text unchanged.
        for (Lang lang : WfUtils.getSupportLangs()) {
            String l = lang.toString();
            String itemStr = WfUtils.isEmpty(lString.getItem(l)) ? "" : lString.getItem(l);
            lString.setItem(l, itemStr + string);
        }
        return lString;
    }

    public static ILocaleString newMulitLangAndAppendString(ILocaleString lString, String string) {
        // Does the same append into a new LocaleString and leaves lString untouched; only
        // supported languages are copied into the result.
        ILocaleString ret=new LocaleString();
        for (Lang lang : WfUtils.getSupportLangs()) {
            String l = lang.toString();
            String itemStr = WfUtils.isEmpty(lString.getItem(l)) ? "" : lString.getItem(l);
            ret.setItem(l, itemStr + string);
        }
        return ret;
    }
/**
     * 给多语言拼接多语言
     *
     * @param lString1
     * @param lString2
     * @return
     */
    public static ILocaleString mulitLangAppend(ILocaleString lString1, ILocaleString lString2) {
        // Joins the two strings language by language through WfMultiLangUtils, with an empty
        // separator.
        return WfMultiLangUtils.jointILocaleString(lString1,lString2,"");
    }

    /**
     * Returns an ILocaleString unchanged, or copies a JSONObject's entries key by key with each
     * value turned into a string; anything else, null included, yields an empty LocaleString.
     */
    private static ILocaleString getILocaleString(Object object) {
        ILocaleString org = new LocaleString("");
        if (object instanceof ILocaleString) {
            return (ILocaleString) object;
        } else if (object instanceof JSONObject) {
            JSONObject json = (JSONObject) object;
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                org.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return org;
    }
    /**
     * 构建流程管理员分录日志明细
     * @param arr 旧分录数组
     * @param newArr 新分录数组
     * @param key 组织/应用key
     * @param onOff 启用标识，状态或开关字段
     * @param label 日志按照label区分，如：组织，应用
     * @return
     */
    private static ILocaleString buildAdminEntryLog(JSONArray arr, JSONArray newArr, String key, String onOff, String label){
        // Rows lacking the key field are left out of the sets; label is formatted into each
        // header, e.g. 组织 gives 修改组织：.
        Set<String> oldSet = new HashSet<>(arr.size());
        Set<String> newSet = new HashSet<>(newArr.size());
        Map<String, JSONObject> oldMap = new HashMap<>(arr.size());
        Map<String, JSONObject> newMap = new HashMap<>(newArr.size());

        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            if(null != obj && null != obj.getString(key)){
                oldSet.add(obj.getString(key));
                oldMap.put(obj.getString(key), obj);
            }
            //同时以开关字段的值为键登记该分录
            if(null != obj && null != obj.getString(onOff)){
                oldMap.put(obj.getString(onOff), obj);
            }
        }

        for (int i = 0; i < newArr.size(); i++) {
            JSONObject obj = newArr.getJSONObject(i);
            if(null != obj && null != obj.getString(key)){
                newSet.add(obj.getString(key));
                newMap.put(obj.getString(key), obj);
            }
            if(null != obj && null != obj.getString(onOff)){
                newMap.put(obj.getString(onOff), obj);
            }

        }

        //减去之后的set为需要删除的元素
        Set<String> delSet = new HashSet<>();
        delSet.addAll(oldSet);
        delSet.removeAll(newSet);

        Set<String> addSet = new HashSet<>();
        addSet.addAll(newSet);
        addSet.removeAll(oldSet);

        Set<String> changeSet = new HashSet<>();
        changeSet.addAll(oldSet);
        changeSet.retainAll(newSet);

        ILocaleString detail = new LocaleString();
        // The on and off phrases are resolved once, in the current language only, and then
        // appended as plain text to every language.
        String on = ResManager.loadKDString("接收异常消息", "BaseChangeLogsUtil_51", "bos-wf-formplugin", new Object[0]);
        String off = ResManager.loadKDString("不接收异常消息", "BaseChangeLogsUtil_52", "bos-wf-formplugin", new Object[0]);

        if (!changeSet.isEmpty()) {

            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(String.format("修改%s：",label),"BaseChangeLogsUtil_22","bos-wf-formplugin"));
            boolean flag = false;
            for (String s : changeSet) {
                JSONObject oldOrg = oldMap.get(s);
                JSONObject newOrg = newMap.get(s);
                // A change is a flip of the switch field, with a missing switch read as false;
                // e.g. receivemsg turning from false to true writes the key value, ，, the on
                // phrase and ；.
                if(!oldOrg.getBooleanValue(onOff) == newOrg.getBooleanValue(onOff)){
                    flag=true;
                    String desc = newOrg.getBooleanValue(onOff)?on:off;
                    // The key value must be a String, because it is cast before being joined into
                    // the text.
                    detail = mulitLangAppendString(detail,(String) newOrg.get(key)+ "，"+desc+"；");
                }
            }
            // When no switch flipped, the header written above is discarded as well.
            if(!flag){
                detail=new LocaleString();
            }
        }
        if(!addSet.isEmpty()){
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(String.format("增加%s：",label),"BaseChangeLogsUtil_25","bos-wf-formplugin"));
            for (String o : addSet) {
                JSONObject obj = newMap.get(o);
                Object org = obj.get(key);
                String desc = obj.getBooleanValue(onOff)?on:off;
                detail = mulitLangAppendString(detail, (String) org + "，"+desc+"；");
            }
        }
        if(!delSet.isEmpty()){
            detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(String.format("删除%s：",label),"BaseChangeLogsUtil_28","bos-wf-formplugin"));
            for (String o : delSet) {
                // Deleted rows are read from the old map, since the new snapshot no longer holds
                // them.
                JSONObject obj = oldMap.get(o);
                Object org = obj.get(key);
                detail = mulitLangAppendString(detail, (String) org + "；");
            }
        }
        return detail;
    }
}
