/*
 * Gathers the steps of importing and exporting process models and schemes. On import, a type check
 * stops a number clash before anything is written. Categories, roles, key auditors, audit comments
 * and bill summaries are then written through insertCommonBaseData or their own routine, each
 * looking up existing rows by number or id before saving. insertOrUpdateResRelation links the new
 * model and resource to the imported ones. On export, the load methods scan the model's data text
 * for quoted names, resolve them to records and append them to a caller-owned list, so several
 * calls can share one target.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityImpl;

/**
 * Checks and data handling of process import and export.
 */
public class ImportExportProcessUtil {

    private ImportExportProcessUtil() {
    }

    /**
     * Stops an import whose process has the number of an existing process of another type
     * (among the process definitions for a scheme import, among the models for a model import).
     */
    public static void checkProcessTypeConsistent(String number, String type, boolean isScheme) {
        String entity = isScheme ? "wf_processdefinition" : "wf_model";
        // Only rows with the same key and a different type match, so re-importing a process of the
        // same type passes.
        QFilter[] filters = new QFilter[]{new QFilter("key", "=", number), new QFilter("type", "!=", type)};
        if (QueryServiceHelper.exists(entity, filters)) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                "A process numbered %s of another process type already exists, it cannot be imported.",
                "ImportExportProcessUtil_0", "bos-wf-engine", new Object[0]), number));
        }
    }

    private static final String NUMBER = "number";

    private static final Pattern QUOTED = Pattern.compile("\"([^\"\\\\]*)\"");

    /**
     * Imports the categories of a model (its own first, then its parent): a category whose number
     * already exists is kept, any other is inserted under the parent found or inserted before it.
     * Gives the model's own category, or null when the file has none.
     */
    public static ProcessCategoryEntity insertProcessCategoryIfNeed(CommandContext commandContext, List<DynamicObject> categories) {
        if (categories == null || categories.isEmpty()) {
            return null;
        }
        DynamicObject current = null;
        // The list runs from the model's own category up through its ancestors, so walking it
        // backwards handles the topmost first, and each inserted category can point at the one
        // handled before it. For example, [own, parent, root] with only root stored inserts parent
        // under root, then own under parent, and returns own.
        for (int i = categories.size() - 1; i >= 0; i--) {
            DynamicObject category = categories.get(i);
            DynamicObject existing = BusinessDataServiceHelper.loadSingle(EntityNumberConstant.PROCESSCATEGORY, "id,number,name,parentid,isleaf",
                    new QFilter[]{new QFilter(NUMBER, "=", category.getString(NUMBER))});
            if (existing == null) {
                if (current != null) {
                    // Only new categories get a parent; an existing one keeps its stored parent
                    // even if the file says otherwise.
                    category.set("parentid", current.getPkValue());
                }
                SaveServiceHelper.save(new DynamicObject[]{category});
                existing = category;
            }
            // After the loop, current is the entry at index zero, either loaded or just saved.
            current = existing;
        }
        return new ProcessCategoryEntityImpl(current);
    }

    /** Imports the roles a model names; roles whose number exists are kept as they are. */
    public static void insertRoles(CommandContext commandContext, List<DynamicObject> roles) {
        // Roles are checked by number and never overwritten.
        insertCommonBaseData(roles, EntityNumberConstant.ROLE, true, true, false, "entryentity");
    }

    /** Imports the key auditors a model names; those whose number exists are kept as they are. */
    public static void insertKeyAuditors(CommandContext commandContext, List<DynamicObject> keyAuditors) {
        insertCommonBaseData(keyAuditors, "wf_keyauditor", true, true, false, "entryentity");
    }

    /** Imports the mobile bill summaries; an existing one of the same number is replaced only when asked. */
    public static void insertMobileBillSummaryCfg(Boolean isCover, List<DynamicObject> summaries) {
        // A null isCover counts as false, so existing summaries are then kept.
        insertCommonBaseData(summaries, EntityNumberConstant.MBILLSUMMARY_CFG, true, false, Boolean.TRUE.equals(isCover), null);
    }

    /** Imports the common audit comments a model names, the same way as other base data. */
    public static void insertCommonAuditComment(List<DynamicObject> comments, String entityNumber, boolean checkNumber,
            boolean hasEntry, boolean isCover, String entryName) {
        insertCommonBaseData(comments, entityNumber, checkNumber, hasEntry, isCover, entryName);
    }

    /**
     * Imports records of base data. With checkNumber a record whose number exists already is
     * skipped, or written over the existing one (taking its id) with isCover; entry rows
     * (hasEntry, entryName) go with their record.
     */
    public static void insertCommonBaseData(List<DynamicObject> datas, String entityNumber, boolean checkNumber,
            boolean hasEntry, boolean isCover, String entryName) {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        List<DynamicObject> inserts = new ArrayList<>();
        for (DynamicObject data : datas) {
            // Without checkNumber the number lookup is skipped, and only the id check below
            // decides.
            DynamicObject existing = checkNumber ? QueryServiceHelper.queryOne(entityNumber, "id",
                    new QFilter[]{new QFilter(NUMBER, "=", data.getString(NUMBER))}) : null;
            // A record whose id is already stored is treated as existing even when its number is
            // new or unchecked.
            if (existing == null && QueryServiceHelper.exists(entityNumber, data.getPkValue())) {
                existing = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[]{new QFilter("id", "=", data.getPkValue())});
            }
            if (existing == null) {
                inserts.add(data);
            } else if (isCover) {
                data.set("id", existing.get("id"));
                SaveServiceHelper.update(data);
            }
        }
        // New records are saved in one batch at the end; the lookups see only stored rows, so two
        // list entries sharing a new number are both queued.
        if (!inserts.isEmpty()) {
            SaveServiceHelper.save(inserts);
        }
    }

    /**
     * Records which imported resource and model a new model and resource come from, so the
     * multi-language words of the old resource can be found again. An overwrite updates the
     * relation row of the new resource when there is one.
     */
    public static void insertOrUpdateResRelation(DynamicObject model, Long originalResourceId, ModelEntity newModel,
            Long newProcdefId, Long newResourceId, boolean isCover) {
        String procNumber = newModel.getKey();
        DynamicObject relation = null;
        // Only an overwrite looks for an earlier relation, keyed by process number and new
        // resource id; otherwise a new row is always created.
        if (isCover) {
            relation = BusinessDataServiceHelper.loadSingle(EntityNumberConstant.RESOURCERELATION,
                    "id,procnumber,newresourceid", new QFilter[]{new QFilter("procnumber", "=", procNumber),
                        new QFilter("newresourceid", "=", newResourceId)});
        }
        boolean isNew = relation == null;
        if (isNew) {
            relation = BusinessDataServiceHelper.newDynamicObject(EntityNumberConstant.RESOURCERELATION);
        }
        // All fields are set on both paths, so an update rewrites the whole relation.
        relation.set("procnumber", procNumber);
        relation.set("originalresourceid", originalResourceId);
        relation.set("originalmodelid", model.getLong("id"));
        relation.set("originalversion", model.getString("version"));
        relation.set("newresourceid", newResourceId);
        relation.set("newmodelid", newModel.getId());
        relation.set("newprocdefid", newProcdefId);
        relation.set("newversion", newModel.getVersion());
        if (isNew) {
            SaveServiceHelper.save(new DynamicObject[]{relation});
        } else {
            SaveServiceHelper.update(relation);
        }
    }

    /**
     * Adds to target the records of an entity that the model data names: by number (byNumber),
     * else by id; with a prefix only names starting with it count, the prefix taken off.
     */
    public static void loadBaseDataForModel(String entityNumber, String data, boolean byNumber, String prefix, List<DynamicObject> target) {
        Set<String> names = namesInData(data, prefix);
        if (names.isEmpty()) {
            return;
        }
        if (byNumber) {
            // The names are matched as numbers in a single in-query.
            addLoaded(entityNumber, new QFilter(NUMBER, "in", names), target);
        } else {
            Set<Long> ids = new HashSet<>();
            for (String name : names) {
                // By id, only all-digit names are used and the rest are ignored; a digit string
                // too long for a long makes Long.valueOf throw.
                if (name.matches("\\d+")) {
                    ids.add(Long.valueOf(name));
                }
            }
            if (!ids.isEmpty()) {
                addLoaded(entityNumber, new QFilter("id", "in", ids), target);
            }
        }
    }

    /** Adds to target the mobile form or bill summary configurations the model data names by number. */
    public static void loadMobileBillSummaryForModel(String entityNumber, String data, List<DynamicObject> target) {
        loadBaseDataForModel(entityNumber, data, true, null, target);
    }

    /** Adds to target the common audit comments the model data names by number; gives their ids. */
    public static Set<Long> loadCommonAuditCommentForModel(String entityNumber, String data, List<DynamicObject> target) {
        // The size before loading marks where the new records start, since addLoaded only appends;
        // records already in target are not counted.
        int from = target.size();
        loadBaseDataForModel(entityNumber, data, true, null, target);
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject comment : target.subList(from, target.size())) {
            ids.add(comment.getLong("id"));
        }
        return ids;
    }

    /** Adds to target the groups of the given common audit comments. */
    public static void loadAuditCommentGroupForSchemeOrModel(String entityNumber, Set<Long> auditCommentIds, List<DynamicObject> target) {
        if (auditCommentIds == null || auditCommentIds.isEmpty()) {
            return;
        }
        Set<Long> groupIds = new HashSet<>();
        for (DynamicObject comment : QueryServiceHelper.query(EntityNumberConstant.COMMONAUDITCOMMENTTREE, "id,group",
                new QFilter[]{new QFilter("id", "in", auditCommentIds)})) {
            // Comments without a group are skipped, and the set merges comments that share a group
            // so each group is loaded once.
            Long groupId = comment.getLong("group");
            if (WfUtils.isNotEmpty(groupId)) {
                groupIds.add(groupId);
            }
        }
        if (!groupIds.isEmpty()) {
            addLoaded(entityNumber, new QFilter("id", "in", groupIds), target);
        }
    }

    private static Set<String> namesInData(String data, String prefix) {
        if (WfUtils.isEmpty(data)) {
            return Collections.emptySet();
        }
        Set<String> names = new LinkedHashSet<>();
        // The pattern takes every double-quoted run without quotes or backslashes, keys as well as
        // values. For example, {"r":"ROLE_A1"} with prefix ROLE_ yields A1; without a prefix it
        // yields r and ROLE_A1.
        Matcher m = QUOTED.matcher(data);
        while (m.find()) {
            String name = m.group(1);
            if (prefix == null) {
                names.add(name);
            } else if (name.startsWith(prefix) && name.length() > prefix.length()) {
                names.add(name.substring(prefix.length()));
            }
        }
        return names;
    }

    private static void addLoaded(String entityNumber, QFilter filter, List<DynamicObject> target) {
        // The keys are found first; full records are then loaded with the entity's type, taken
        // from a new empty object of that entity.
        Object[] pks = QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter[]{filter}, null, -1).toArray();
        if (pks.length > 0) {
            Collections.addAll(target, BusinessDataServiceHelper.load(pks, BusinessDataServiceHelper.newDynamicObject(entityNumber).getDynamicObjectType()));
        }
    }
}
