/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.filter;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;

/** Filters of saved filter schemes. */
public class FilterServiceHelper {
    private FilterServiceHelper() {
    }

    /** The scheme's condition on the entity, and the extra filters (rows on unknown fields are skipped). */
    public static QFilter getQFilterByFilterScheme(FilterScheme scheme, String entityNumber, QFilter[] extraFilters) {
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), scheme.getFilterCondition());
        builder.buildFilter(true);
        QFilter result = builder.getQFilter();
        if (extraFilters != null) {
            for (QFilter f : extraFilters) {
                result = result == null ? f : result.and(f);
            }
        }
        return result;
    }
}
