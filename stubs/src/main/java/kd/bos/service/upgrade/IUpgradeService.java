/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.service.upgrade;

import java.util.Map;

/**
 * A data upgrade step the host runs around the SQL files of a version: before and after they
 * execute. The returned map reports the result ("success", "log", "el").
 */
public interface IUpgradeService {
    Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName);

    Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName);
}
