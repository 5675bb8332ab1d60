/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Users as stored in the entity bos_user (enable, name, ...) and their jobs in bos_userposition
 * (user, dpt, position, ispartjob, isincharge): the job that is no part-time job is the main one,
 * the users in charge of a department are its managers.
 */
public class UserServiceHelper {
    private static final String USER = "bos_user";
    private static final String USER_POSITION = "bos_userposition";

    private UserServiceHelper() {
    }

    public static boolean isUserEnable(long userId) {
        return ORM.create().exists(USER, new QFilter[] {new QFilter("id", "=", userId), new QFilter("enable", "=", "1")});
    }

    public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long userId : userIds) {
            result.put(userId, isUserEnable(userId));
        }
        return result;
    }

    public static Map<String, Object> getUserInfoByID(long userId) {
        List<Map<String, Object>> users = get(List.of(userId), null, null);
        return users.isEmpty() ? new HashMap<>() : users.get(0);
    }

    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        return get(userIds, null, null);
    }

    /**
     * The users' fields (all for null) and, under "entryentity", their jobs with the given entry
     * fields (all for null).
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> get(List<Long> userIds, String[] fields, String[] entryFields) {
        List<Map<String, Object>> result = new ArrayList<>();
        ORM orm = ORM.create();
        for (Long userId : userIds) {
            // loaded whole, as the platform reads a user: a multi-language field (name) comes with its texts by language
            DynamicObject[] users = orm.load(USER, new QFilter[] {new QFilter("id", "=", userId)}, null, 1);
            if (users.length == 0) {
                continue;
            }
            Map<String, Object> info = toMap(users[0]);
            if (fields != null) {
                info.keySet().retainAll(Arrays.asList(fields));
            }
            // the jobs as getPosition gives them: the department as the organisation, the position as a multi-language text
            List<Object> jobs = (List<Object>) getPosition(List.of(userId)).get(0).get("entryentity");
            if (entryFields != null) {
                for (Object job : jobs) {
                    ((Map<String, Object>) job).keySet().retainAll(Arrays.asList(entryFields));
                }
            }
            info.put("entryentity", jobs);
            result.add(info);
        }
        return result;
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        obj.getDataEntityType().getProperties().forEach(p -> map.put(p.getName(), obj.get(p.getName())));
        return map;
    }

    /** The users' jobs: per user "id" and "entryentity" rows with "dpt" (the organisation) and "position". */
    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        ORM orm = ORM.create();
        for (Long userId : userIds) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject job : orm.load(USER_POSITION, new QFilter[] {new QFilter("user", "=", userId)}, null, -1)) {
                Map<String, Object> row = toMap(job);
                long dptId = job.getLong("dpt");
                DynamicObject[] orgs = orm.load("bos_org", new QFilter[] {new QFilter("id", "=", dptId)}, null, 1);
                DynamicObject dpt = orgs.length == 0 ? null : orgs[0];
                if (dpt == null && dptId != 0L) {
                    dpt = orm.newDynamicObject("bos_org");
                    dpt.set("id", dptId);
                }
                row.put("dpt", dpt);
                Object position = job.get("position");
                row.put("position", position == null || position instanceof ILocaleString ? position : new LocaleString(position.toString()));
                rows.add(row);
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", userId);
            info.put("entryentity", rows);
            result.add(info);
        }
        return result;
    }

    /** The users who are in charge (isincharge) of the organisation. */
    public static List<Long> getManagersOfOrg(long orgId) {
        List<Long> managers = new ArrayList<>();
        for (DynamicObject job : ORM.create().query(USER_POSITION, "user",
                new QFilter[] {new QFilter("dpt", "=", orgId), new QFilter("isincharge", "=", Boolean.TRUE)})) {
            managers.add(job.getLong("user"));
        }
        return managers;
    }

    /** The superiors of a user: the managers of the department of the user's main job. */
    public static List<Long> getUsersBySuperior(long userId) {
        List<Long> superiors = getManagersOfOrg(getUserMainOrgId(userId));
        superiors.remove(Long.valueOf(userId));
        return superiors;
    }

    /** The avatar of each user that has one. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean thumbnail) {
        Map<Long, String> result = new HashMap<>();
        for (DynamicObject user : ORM.create().query(USER, "id,avatar", new QFilter[] {new QFilter("id", "in", userIds)})) {
            if (user.getString("avatar") != null) {
                result.put(user.getLong("id"), user.getString("avatar"));
            }
        }
        return result;
    }

    private static DynamicObject mainJob(long userId, String field) {
        DynamicObjectCollection jobs = ORM.create().query(USER_POSITION, field,
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("ispartjob", "=", Boolean.FALSE)}, null, 1);
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    /** The department of the user's main job, 0 if the user has none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject job = mainJob(userId, "dpt");
        return job == null ? 0L : job.getLong("dpt");
    }

    /** The position of the user's main job, or null. */
    public static String getUserMainJob(long userId) {
        DynamicObject job = mainJob(userId, "position");
        return job == null ? null : job.getString("position");
    }

    /**
     * The users the query finds, relative to its organisation (or, for 0, the department of the
     * user's main job) and user; the query's break users are left out. A manager query with
     * querySuperior goes up the organisation tree until it finds one.
     */
    public static List<Long> getPerson(PersonQueryParam param) {
        if (param.getQueryType() == null) {
            param.setErrorMsg("no query type");
            return new ArrayList<>();
        }
        long userId = param.getUserId();
        long orgId = param.getOrgId() != 0L ? param.getOrgId() : getUserMainOrgId(userId);
        if (orgId == 0L) {
            param.setErrorMsg("no organisation for user " + userId);
            return new ArrayList<>();
        }
        Set<Long> result = new LinkedHashSet<>();
        switch (param.getQueryType()) {
            case MANAGER_OF_ORG:
                result.addAll(managersUp(orgId, 0L, param.isQuerySuperior()));
                break;
            case MANAGER_OF_SUPERIOR:
                result.addAll(managersUp(orgId, userId, true));
                break;
            case MANAGER_OF_INDIRECT_SUPERIOR:
                for (Long superior : managersUp(orgId, userId, true)) {
                    result.addAll(managersUp(getUserMainOrgId(superior), superior, true));
                }
                break;
            case ALL_OF_ORG:
                result.addAll(usersOf(List.of(orgId)));
                break;
            case ALL_OF_ORG_INCLUDE_SUB:
                result.addAll(usersOf(OrgUnitServiceHelper.getAllSubordinateOrgs(null, List.of(orgId), true)));
                break;
            case ALL_OF_SUBORDINATE:
                result.addAll(usersOf(managedOrgs(userId)));
                break;
            case ALL_OF_INDIRECT_SUBORDINATE:
                result.addAll(usersOf(OrgUnitServiceHelper.getAllSubordinateOrgs(null, managedOrgs(userId), false)));
                break;
            case ALL_OF_EQUATIVE:
                result.addAll(usersOf(List.of(orgId)));
                result.removeAll(getManagersOfOrg(orgId));
                break;
            default:
                break;
        }
        if (param.getQueryType() != PersonQueryType.ALL_OF_ORG && param.getQueryType() != PersonQueryType.ALL_OF_ORG_INCLUDE_SUB) {
            result.remove(userId);
        }
        result.removeAll(param.getBreakUserIds());
        return new ArrayList<>(result);
    }

    /** Adds the users of the query to userIds; returns the query's error message (null if none). */
    public static String getPerson(long orgId, long userId, PersonQueryType queryType, List<Long> userIds) {
        PersonQueryParam param = new PersonQueryParam();
        param.setOrgId(orgId);
        param.setUserId(userId);
        param.setQueryType(queryType);
        for (Long id : getPerson(param)) {
            if (!userIds.contains(id)) {
                userIds.add(id);
            }
        }
        return param.getErrorMsg();
    }

    /** The managers of the organisation other than the user; with goUp, of the nearest superior that has some. */
    private static List<Long> managersUp(long orgId, long userId, boolean goUp) {
        List<Long> managers = getManagersOfOrg(orgId);
        managers.remove(Long.valueOf(userId));
        if (managers.isEmpty() && goUp) {
            for (Long superior : OrgUnitServiceHelper.getAllSuperiorOrgs(null, orgId)) {
                managers = getManagersOfOrg(superior);
                managers.remove(Long.valueOf(userId));
                if (!managers.isEmpty()) {
                    break;
                }
            }
        }
        return managers;
    }

    private static List<Long> usersOf(List<Long> orgIds) {
        List<Long> users = new ArrayList<>();
        if (!orgIds.isEmpty()) {
            for (DynamicObject job : ORM.create().query(USER_POSITION, "user", new QFilter[] {new QFilter("dpt", "in", orgIds)})) {
                users.add(job.getLong("user"));
            }
        }
        return users;
    }

    private static List<Long> managedOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject job : ORM.create().query(USER_POSITION, "dpt",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("isincharge", "=", Boolean.TRUE)})) {
            orgs.add(job.getLong("dpt"));
        }
        return orgs;
    }
}
