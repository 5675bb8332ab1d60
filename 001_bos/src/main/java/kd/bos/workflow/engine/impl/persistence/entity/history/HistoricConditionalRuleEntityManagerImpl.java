/*
 * Keeps the version history of conditional rule models in wf_hiconditionalrulemodel, where each
 * row holds one version of a rule with its valid and invalid times. Callers close a version by
 * stamping its invalid time. They can also list every version of a rule, latest validity first, or
 * delete all versions of a rule at once.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 历史条件规则模型实体管理器实现类
 *
 */
public class HistoricConditionalRuleEntityManagerImpl extends AbstractEntityManager<HistoricConditionalRuleEntity>
        implements HistoricConditionalRuleEntityManager {

    public HistoricConditionalRuleEntityManagerImpl(ProcessEngineConfigurationImpl configuration) {
        super(configuration);
    }

    @Override
    public String getEntityName() {

        return "wf_hiconditionalrulemodel";
    }

    @Override
    public String getSelectFields() {

        return "id,procdefid,conditionalruleid,showtext,description,validtime,invalidtime,expression,plugin,"
                + "version,modifierid,modifydate,createdate";
    }

    @Override
    public void setInvalidTime(Long condRuleId, String version, Date invalidTime) {
        // Rule id and version together pick out one row; findOneByCondition returns that entity,
        // which then gets the new invalid time and is written back with update.
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("conditionalruleid", "=", condRuleId);
        filters[1] = new QFilter("version", "=", version);
        HistoricConditionalRuleEntityImpl hisCondRule =
                (HistoricConditionalRuleEntityImpl)findOneByCondition(filters, this.getSelectFields(), null);
        hisCondRule.setInvalidTime(invalidTime);
        update(hisCondRule);
    }

    @Override
    public List<HistoricConditionalRuleEntity> getHistoricCondRulesByCondRuleId(Long condRuleId) {
        // Returns all versions of the rule sorted by validtime descending, so a version that
        // became valid later comes before an earlier one.
        EntityQueryBuilder<HistoricConditionalRuleEntity> queryBuilder = createQueryBuilder()
                .addFilter("conditionalruleid", condRuleId)
                .orderBy(String.format("%s %s", "validtime", "desc"));
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public void deleteHistoricCondRulesByCondRuleId(Long condRuleId) {
        // 删除这些历史条件规则
        logger.info("begin delete historic conditionalrule by id: " + condRuleId);
        // The filter has no version term, so every version of the rule is removed in one call.
        deleteByFilters(new QFilter[] { new QFilter("conditionalruleid", "=", condRuleId) });
    }

    @Override
    public Class<? extends HistoricConditionalRuleEntity> getManagedEntityClass() {

        return HistoricConditionalRuleEntityImpl.class;
    }
}
