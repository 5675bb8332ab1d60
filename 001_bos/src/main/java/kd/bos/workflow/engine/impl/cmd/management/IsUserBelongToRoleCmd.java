/*
 * Loads every workflow role with the number and scans their entries for the user. Each entry's
 * user is read either from the linked user object's primary key or from the user_id field. The
 * first match returns true; anything else gives false.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;

/**
 * Whether the user stands in an entry of the workflow role with the given number.
 */
public class IsUserBelongToRoleCmd implements Command<Boolean> {

    private final Long userId;
    private final String roleNumber;

    public IsUserBelongToRoleCmd(Long userId, String roleNumber) {
        this.userId = userId;
        this.roleNumber = roleNumber;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        // An empty user id or role number returns false without a query.
        if (WfUtils.isEmpty(userId) || WfUtils.isEmpty(roleNumber)) {
            return Boolean.FALSE;
        }
        List<RoleEntity> roles = commandContext.getRoleEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("number", "=", roleNumber) });
        // Several roles may share the number, and all of them are scanned.
        for (RoleEntity role : roles) {
            DynamicObjectCollection entries = role.getRoleEntry();
            // A role with no entry collection counts as having no members.
            if (entries == null) {
                continue;
            }
            for (DynamicObject entry : entries) {
                // Long.equals compares values, and a null entry user never matches.
                if (userId.equals(entryUserId(entry))) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    private static Long entryUserId(DynamicObject entry) {
        Object user = entry.get("user");
        // When the user is loaded as an object, its primary key is parsed from its string form, so
        // a key 1001 of any number type matches 1001L.
        if (user instanceof DynamicObject) {
            Object pk = ((DynamicObject) user).getPkValue();
            return pk == null ? null : Long.valueOf(pk.toString());
        }
        // Otherwise the stored user_id field is read directly.
        return entry.getLong("user_id");
    }
}
