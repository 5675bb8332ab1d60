/*
 * Creates a change log entity from the manager, fills it from the constructor arguments and
 * inserts it in one step; nothing is read back and the command returns null.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntity;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntityManager;

/**
 * Writes one change log of base data; the title is cut to 230 and the shown detail to 1000
 * characters, the full detail is kept.
 */
public class InsertBaseChangeLogsCmd implements Command<Void> {

    private Long baseFormId;
    private String type;
    private String op;
    private ILocaleString title;
    private ILocaleString detail;
    private String modifier;

    public InsertBaseChangeLogsCmd(Long baseFormId, String type, String op, ILocaleString title, ILocaleString detail, String modifier) {
        this.baseFormId = baseFormId;
        this.type = type;
        this.op = op;
        this.title = title;
        this.detail = detail;
        this.modifier = modifier;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        BaseChangeLogsEntityManager manager = commandContext.getBaseChangeLogsEntityManager();
        BaseChangeLogsEntity log = manager.create();
        log.setBaseFormId(baseFormId);
        log.setType(type);
        log.setOp(op);
        // Cut to 230 characters by WfUtils.subILocaleString.
        log.setTitle(WfUtils.subILocaleString(title, 230));
        // The full detail is kept alongside the shortened copy set next, so the shown text is
        // bounded while nothing of the detail is lost.
        log.setDetail(detail);
        log.setShowDetail(WfUtils.subILocaleString(detail, 1000));
        log.setModifier(modifier);
        manager.insert(log);
        return null;
    }
}
