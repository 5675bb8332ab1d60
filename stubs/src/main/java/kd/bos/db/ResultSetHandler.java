/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
