/*
 * Answers administrator questions from platform admin status and wf_administrator records. A
 * user's organisations are loaded once, widened with subordinates from org view "01" where a row
 * asks for it, and stored in the shared "workflow" cache. They are stored either as a comma-joined
 * id string or as "-" for a non-administrator, and each read parses the string again. The
 * permission checks, the list filter and the button control all read this entry. Nothing in this
 * class refreshes it except removeWfAdminCache.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Workflow administrators (wf_administrator): a user with a record there administers the workflow
 * data of the organisations of its org rows (with their subordinates when asked) and hears of the
 * processes of the apps of its app rows. Platform administrators are workflow managers and are
 * never limited. All of it applies only while the "check by admin" setting is on.
 */
public class WfAdminUtil {

    private static final String ADMINISTRATOR = "wf_administrator";
    private static final String CACHE_REGION = "workflow";
    /**
     * The key is this prefix plus the user id, e.g. "wf_admin_orgs_42".
     */
    private static final String CACHE_PREFIX = "wf_admin_orgs_";
    /** Cached for a user who is no workflow administrator. */
    private static final String NOT_ADMIN = "-";
    private static final String ORG_VIEW = "01";

    /** The org field of the lists the monitors and centres filter. */
    private static final Map<String, String> ORG_FIELDS = new HashMap<>();

    static {
        ORG_FIELDS.put("wf_processdefinition", "orgunitid");
        ORG_FIELDS.put("wf_model", "orgunitid");
        ORG_FIELDS.put("wf_role", "orgunit");
        ORG_FIELDS.put("wf_execution", "mainorgid");
        ORG_FIELDS.put("wf_historicalprocesses", "mainorgid");
        ORG_FIELDS.put("wf_taskmonitoring", "processinstanceid.mainorgid");
        ORG_FIELDS.put("wf_deadletterjob", "processinstanceid.mainorgid");
    }

    private WfAdminUtil() {
    }

    public static boolean isWfManager(long userId) {
        return PermissionServiceHelper.isAdminUser(userId);
    }

    public static boolean isWfAdmin(long userId) {
        // A user whose record has no org rows still counts as an administrator, because
        // getAdminOrgIds then returns an empty set, not null.
        return isWfManager(userId) || getAdminOrgIds(userId) != null;
    }

    /**
     * Whether the user's workflow buttons are shut: the admin check is on and the user is no
     * workflow administrator.
     */
    public static boolean controlBtnByAdmin(long userId) {
        return WfConfigurationUtil.checkByAdmin() && !isWfAdmin(userId);
    }

    /**
     * Whether the lists must show the current user only the data of its organisations.
     */
    public static boolean needFilterData() {
        // Only platform admins are exempt here. A workflow administrator with org rows is still
        // filtered to those orgs, whereas controlBtnByAdmin also exempts such a user.
        return WfConfigurationUtil.checkByAdmin() && !isWfManager(RequestContext.get().getCurrUserId());
    }

    /**
     * Whether the user may act on data of the organisation.
     */
    public static boolean canDoOperation(long userId, Long orgId) {
        // With the check off, or for a platform admin, everything is allowed. Otherwise a null org
        // or a non-administrator is refused.
        if (!WfConfigurationUtil.checkByAdmin() || isWfManager(userId)) {
            return true;
        }
        Set<Long> orgIds = getAdminOrgIds(userId);
        return orgIds != null && orgId != null && orgIds.contains(orgId);
    }

    /**
     * Limits the list to the organisations the current user administers (none for a user who
     * administers none), where the lists must be limited at all (needFilterData).
     */
    public static void addWfOrgFilter(SetFilterEvent e, String entityNumber) {
        if (!needFilterData()) {
            return;
        }
        Set<Long> orgIds = getAdminOrgIds(RequestContext.get().getCurrUserId());
        // A user with no organisations gets the single id -1, so the "in" condition is never
        // empty. The list then shows only rows whose org field holds that id.
        List<Long> ids = orgIds == null || orgIds.isEmpty() ? Arrays.asList(-1L) : new ArrayList<>(orgIds);
        String orgField = ORG_FIELDS.getOrDefault(entityNumber, "mainorgid");
        e.getQFilters().add(new QFilter(orgField, "in", ids));
    }

    public static void removeWfAdminCache(String userId) {
        // The next lookup for this user misses the cache and reloads from wf_administrator. The
        // string id builds the same key as the long id used elsewhere.
        getCache().remove(CACHE_PREFIX + userId);
    }

    /**
     * The workflow administrators who want messages of the app the process definition's bill
     * belongs to.
     */
    public static List<Long> getUserIdsFromAppEntry(Long processDefinitionId) {
        List<Long> userIds = new ArrayList<>();
        // Only the definition's bill is read. The list comes back empty when the definition is
        // missing, has no bill, or its metadata has no app.
        DynamicObject procDef = QueryServiceHelper.queryOne("wf_processdefinition", "entrabill",
            new QFilter[]{new QFilter("id", "=", processDefinitionId)});
        if (procDef == null || WfUtils.isEmpty(procDef.getString("entrabill"))) {
            return userIds;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(procDef.getString("entrabill"));
        String appId = entityType == null ? null : entityType.getAppId();
        if (WfUtils.isEmpty(appId)) {
            return userIds;
        }
        // Loads every administrator record with no filter and tests each app row in memory.
        DynamicObject[] admins = BusinessDataServiceHelper.load(ADMINISTRATOR,
            "userid,appentry.appids,appentry.receivemsg", new QFilter[0]);
        for (DynamicObject admin : admins) {
            DynamicObjectCollection apps = admin.getDynamicObjectCollection("appentry");
            for (DynamicObject app : apps) {
                String appIds = app.getString("appids");
                // appids is split on commas and matched exactly, so "12,34" matches app "34" but
                // not app "3".
                if (app.getBoolean("receivemsg") && appIds != null
                    && Arrays.asList(appIds.split(",")).contains(appId)) {
                    userIds.add(getUserId(admin));
                    // Stops at the first matching row, so one record adds its user once. A user
                    // with two matching records would be added twice.
                    break;
                }
            }
        }
        return userIds;
    }

    /**
     * The organisations the user administers, or null when the user is no workflow administrator.
     */
    private static Set<Long> getAdminOrgIds(long userId) {
        String cacheKey = CACHE_PREFIX + userId;
        String cached = getCache().get(cacheKey);
        // On a miss the loaded value is stored, including "-", so later calls for a
        // non-administrator skip the query too.
        if (cached == null) {
            cached = loadAdminOrgIds(userId);
            getCache().put(cacheKey, cached);
        }
        if (NOT_ADMIN.equals(cached)) {
            return null;
        }
        Set<Long> orgIds = new LinkedHashSet<>();
        // The empty check covers "", which is cached for an administrator with no org rows and
        // splits into one empty token.
        for (String id : cached.split(",")) {
            if (!id.isEmpty()) {
                orgIds.add(Long.valueOf(id));
            }
        }
        return orgIds;
    }

    private static String loadAdminOrgIds(long userId) {
        DynamicObject[] admins = BusinessDataServiceHelper.load(ADMINISTRATOR,
            "userid,orgentry.orgid,orgentry.includesuborg", new QFilter[]{new QFilter("userid", "=", userId)});
        // No record at all marks a non-administrator, which is cached as "-".
        if (admins == null || admins.length == 0) {
            return NOT_ADMIN;
        }
        Set<Long> orgIds = new LinkedHashSet<>();
        List<Long> withSubs = new ArrayList<>();
        for (DynamicObject admin : admins) {
            for (DynamicObject row : admin.getDynamicObjectCollection("orgentry")) {
                Object org = row.get("orgid");
                Long orgId = toId(org);
                if (orgId == null) {
                    continue;
                }
                orgIds.add(orgId);
                // Flagged orgs are expanded in one call after the loop. The LinkedHashSet drops
                // orgs listed twice or already among the subordinates.
                if (row.getBoolean("includesuborg")) {
                    withSubs.add(orgId);
                }
            }
        }
        if (!withSubs.isEmpty()) {
            orgIds.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(ORG_VIEW, withSubs, true));
        }
        // Joined as "10,20," with a trailing comma, which Java's split drops when the value is
        // read back.
        StringBuilder sb = new StringBuilder();
        for (Long orgId : orgIds) {
            sb.append(orgId).append(',');
        }
        return sb.toString();
    }

    private static Long getUserId(DynamicObject admin) {
        return toId(admin.get("userid"));
    }

    /** The id of a reference, held as the referenced row or as its id. */
    private static Long toId(Object ref) {
        // The reference may be the loaded row or the raw id. A Number is used directly, and null
        // or blank gives null. Any other text is parsed, so non-numeric text throws
        // NumberFormatException.
        Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id == null || String.valueOf(id).isEmpty() ? null : Long.valueOf(String.valueOf(id));
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION, new DistributeCacheHAPolicy());
    }
}
