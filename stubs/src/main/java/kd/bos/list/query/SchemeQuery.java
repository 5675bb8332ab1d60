/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.filter.FilterScheme;

/** The filter schemes users saved, by form and user. */
public class SchemeQuery {
    private static final Map<String, List<FilterScheme>> SCHEMES = new ConcurrentHashMap<>();

    /** The user saves a scheme for a form. */
    public static void save(String formId, String userId, FilterScheme scheme) {
        SCHEMES.computeIfAbsent(formId + "/" + userId, k -> new ArrayList<>()).add(scheme);
    }

    /** The schemes the user saved for the form, in the order saved. */
    public List<FilterScheme> getScheme(String formId, String userId) {
        return new ArrayList<>(SCHEMES.getOrDefault(formId + "/" + userId, new ArrayList<>()));
    }
}
