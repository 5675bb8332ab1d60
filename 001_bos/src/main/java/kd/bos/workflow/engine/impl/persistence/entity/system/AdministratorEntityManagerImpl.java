/*
 * Finds the administrators of a process definition's organisation. It reads the definition's
 * orgunitid, loads every administrator with its org rows, and keeps an administrator once any row
 * matches. A row matches when its org is the definition's org, or when the row includes
 * suborganisations and the definition's org lies under it. It returns an empty set when the
 * definition or its org is missing.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Reads the workflow administrators: an administrator's org rows name the organisations it
 * administers, with their subordinates when the row says so.
 */
public class AdministratorEntityManagerImpl extends AbstractEntityManager<AdministratorEntity> implements AdministratorEntityManager {

    /**
     * Passed as the org view to getAllSubordinateOrgs.
     */
    private static final String ORG_VIEW = "01";

    public AdministratorEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends AdministratorEntity> getManagedEntityClass() {
        return AdministratorEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // userid plus the orgid and includesuborg columns of the orgentry rows.
        return "id,userid,orgentry.orgid,orgentry.includesuborg";
    }

    @Override
    public Set<Long> findAdminsByProcessDefinitionId(Long processDefinitionId) {
        // A linked set keeps the order in which administrators are found and holds each user id
        // once.
        Set<Long> userIds = new LinkedHashSet<>();
        DynamicObject procDef = QueryServiceHelper.queryOne("wf_processdefinition", "orgunitid",
            new QFilter[]{new QFilter("id", "=", processDefinitionId)});
        // toId accepts either a reference object or a plain number, so a missing or non-numeric
        // org gives null and an empty result.
        Long orgId = procDef == null ? null : toId(procDef.get("orgunitid"));
        if (orgId == null) {
            return userIds;
        }
        // Loads all administrators with no filter; the org check is done in memory below.
        DynamicObject[] admins = BusinessDataServiceHelper.load(getEntityName(), getSelectFields(), new QFilter[0]);
        for (DynamicObject admin : admins) {
            for (DynamicObject row : admin.getDynamicObjectCollection("orgentry")) {
                Long adminOrgId = toId(row.get("orgid"));
                if (adminOrgId == null) {
                    continue;
                }
                // The direct comparison comes first, so the subordinate lookup runs only for rows
                // that do not match directly and include suborganisations.
                boolean matches = orgId.equals(adminOrgId);
                if (!matches && row.getBoolean("includesuborg")) {
                    // Runs one subordinate lookup per such row, for that row's org alone.
                    List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(ORG_VIEW, Collections.singletonList(adminOrgId), true);
                    matches = subOrgs.contains(orgId);
                }
                if (matches) {
                    Long userId = toId(admin.get("userid"));
                    if (userId != null) {
                        userIds.add(userId);
                    }
                    // One matching row is enough for this administrator, so the remaining rows are
                    // skipped.
                    break;
                }
            }
        }
        return userIds;
    }

    /**
     * A reference object gives its primary key and a Number gives its long value; anything else
     * gives null. For example, Integer 7 becomes 7L, while the string "7" becomes null.
     */
    private static Long toId(Object ref) {
        Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        return id instanceof Number ? ((Number) id).longValue() : null;
    }
}
