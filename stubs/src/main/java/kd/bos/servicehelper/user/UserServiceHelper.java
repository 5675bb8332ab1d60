/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Users as stored in the entity bos_user (enable, name, ...) and their jobs in bos_userposition
 * (user, dpt, position, ispartjob): the job that is no part-time job is the main one.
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
    public static List<Map<String, Object>> get(List<Long> userIds, String[] fields, String[] entryFields) {
        List<Map<String, Object>> result = new ArrayList<>();
        ORM orm = ORM.create();
        for (Long userId : userIds) {
            DynamicObject user = orm.queryOne(USER, fields == null ? "*" : String.join(",", fields),
                    new QFilter[] {new QFilter("id", "=", userId)});
            if (user == null) {
                continue;
            }
            Map<String, Object> info = toMap(user);
            List<Object> jobs = new ArrayList<>();
            for (DynamicObject job : orm.query(USER_POSITION, entryFields == null ? "*" : String.join(",", entryFields),
                    new QFilter[] {new QFilter("user", "=", userId)})) {
                jobs.add(toMap(job));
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
}
