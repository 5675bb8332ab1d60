/*
 * Splits the comma separated table list and keeps only the names that match the workflow language
 * table pattern. For each one it derives the main table by dropping the trailing _l and runs one
 * orphan-row delete on the workflow route. Every skipped or cleaned table is logged.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.regex.Pattern;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Deletes the rows of workflow multi-language tables (t_wf_xxx_l, comma separated) whose main
 * row (t_wf_xxx, same fid) is gone. Other table names are skipped.
 */
public class CleanMultiLangDirtyDataCmd implements Command<Void> {

    private static final Log logger = LogFactory.getLog(CleanMultiLangDirtyDataCmd.class);
    /**
     * Only names made of t_wf_, letters, digits and underscores and ending in _l pass, in any
     * case; since a name is pasted into the SQL text, anything that does not match is never sent.
     */
    private static final Pattern MULTILANG_TABLE = Pattern.compile("t_wf_[a-z0-9_]+_l", Pattern.CASE_INSENSITIVE);

    private final String tables;

    public CleanMultiLangDirtyDataCmd(String tables) {
        this.tables = tables;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Empty or null input does nothing.
        if (WfUtils.isEmpty(tables)) {
            return null;
        }
        for (String table : tables.split(",")) {
            // Spaces around each name are trimmed, so "t_wf_abc_l, t_wf_def_l" gives both tables.
            String langTable = table.trim();
            if (!MULTILANG_TABLE.matcher(langTable).matches()) {
                logger.info(String.format("skip table [%s]: not a workflow multi-language table", langTable));
                continue;
            }
            // Dropping the last two characters turns t_wf_abc_l into t_wf_abc.
            String mainTable = langTable.substring(0, langTable.length() - 2);
            // A language row is deleted when no row of the main table has its fid.
            String sql = "delete from " + langTable + " where not exists (select 1 from " + mainTable + " m where m.fid = "
                    + langTable + ".fid)";
            DB.execute(DBRoute.workflow, sql);
            logger.info(String.format("cleaned multi-language table [%s]", langTable));
        }
        return null;
    }
}
