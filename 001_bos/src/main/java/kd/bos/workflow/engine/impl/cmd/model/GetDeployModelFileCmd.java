/*
 * Exports a workflow model and the data it depends on as a DeployFile named after the model key.
 * getDeployModel fills a DeployModel in a fixed order: the model row, its category and parent
 * category, the graph resource, the bill subject, and then base data found in the graph content,
 * so step three's resource data feeds step five. It then fires AfterExportModelEvent with the
 * process number. It also registers a close listener, so the lifecycle export listeners run only
 * when the command context closes, and their errors are logged instead of thrown.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * <p>
 * 导出部署流程模型文件
 **/
public class GetDeployModelFileCmd implements Serializable, Command<DeployFile> {

    private static final long serialVersionUID = 3818433633911856771L;

    protected static Log logger = LogFactory.getLog(GetDeployModelFileCmd.class);
    /**
     * A primitive long, so it is never null; WfUtils.isEmpty decides which values execute rejects.
     */
    private long modelId;
    private static final String FILE_SUFFIX = ".process";

    public GetDeployModelFileCmd(long modelId) {
        this.modelId = modelId;
    }

    @Override
    public DeployFile execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(modelId))
            throw new WFIllegalArgumentException(ResManager.loadKDString("流程模型modelId为空", "GetDeployModelFileCmd_1", "bos-wf-engine", new Object[0]));

        return getDeployModel(modelId, commandContext);
    }

    private DeployFile getDeployModel(Long id, CommandContext commandContext) {

        //==导出模型数据
        DeployModel deploy = new DeployModel();
        //1、基础模型信息
        DynamicObject model = loadModel(id, deploy);

        //2、流程分类
        loadCategory(deploy, model);

        //3、流程资源
        Long bpmnxmlid = model.getLong("bpmnxmlid");
        // An empty string comes back when the resource is missing, so the base data step then
        // scans empty text.
        String data = loadResource(deploy, bpmnxmlid);

        //4、流程相关单据主题信息
        loadBillSubject(deploy, model);

        //5、datas
        loadBaseDatasForModel(deploy, data);

        // The key serves as the event's process number and as the base of the file name.
        String key = model.getString("key");

        Map<String, Object> params = new HashMap<>(1);
        params.put("processNumber", key);
        // Runs inside this command context before the file is built, so the event handlers see the
        // export as it runs.
        new EventTriggerCmd("AfterExportModelEvent", SerializationUtils.toJsonString(params)).execute(commandContext);


        // Deferred until the context closes; the listener keeps a reference to the loaded model
        // row.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener") {
            @Override
            public void closed(CommandContext commandContext) {
                try {
                    NodeLifecycleUtil.executeLifecycleExportListener(model);
                } catch (Exception e) {
                    // Errors are swallowed after logging, so a failing lifecycle listener does not
                    // affect an export already returned.
                    log.error(WfUtils.getExceptionStacktrace(e));
                }

            }
        });

        // For example, key "proc01" gives the file name "proc01.process".
        return deploy.toDeployFile(key + FILE_SUFFIX);
    }

    /**
     * 加载【流程模型】基础信息
     */
    private DynamicObject loadModel(Long id, DeployModel deploy) {
        DynamicObject[] models = BusinessDataReader.load(new Long[]{id}, EntityMetadataCache.getDataEntityType("wf_model"), Boolean.TRUE);
        // A model that cannot be read stops the export, and the exception message includes the
        // requested id.
        if (models == null || models.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("读取流程模型信息异常。 ModelId: %s", "GetDeployModelFileCmd_2", "bos-wf-engine", new Object[0]), id));
        }
        DynamicObject model = models[0];
        deploy.getModels().add(model);

        return model;
    }

    /**
     * 加载【流程分类】信息
     */
    private void loadCategory(DeployModel deploy, DynamicObject model) {
        // Stays 0 when the model has no category, and that 0 is then used as the lookup id below.
        Long categoryid = 0L;
        DynamicObject category = (DynamicObject) model.get("categoryid");
        if (category != null) {
            categoryid = category.getLong("id");
        }

        Long parentCategoryid = 0L;
        DynamicObject[] categories = BusinessDataReader.load(new Long[]{categoryid}, EntityMetadataCache.getDataEntityType("wf_processcagetory"), Boolean.FALSE);
        // Exactly one row is required; any other result is only logged and the export goes on
        // without a category.
        if (categories != null && categories.length == 1) {
            deploy.getCategories().add(categories[0]);
            // Only a leaf category pulls in its parent; for a non-leaf category the parent id
            // stays 0.
            if (categories[0].getBoolean("isleaf")) {
                parentCategoryid = categories[0].getLong("parentid");
            }
        } else {
            logger.error("读取流程子类别信息异常");
        }

        // The parent is loaded only when the leaf supplied a non-empty parent id.
        if (WfUtils.isNotEmpty(parentCategoryid)) {
            categories = BusinessDataReader.load(new Long[]{parentCategoryid}, EntityMetadataCache.getDataEntityType("wf_processcagetory"), Boolean.FALSE);
            if (categories != null && categories.length == 1) {
                deploy.getCategories().add(categories[0]);
            } else {
                logger.error("读取流程父类别信息异常");
            }
        }
    }

    /**
     * 加载【流程资源】信息
     */
    private String loadResource(DeployModel deploy, Long bpmnxmlid) {
        // The default empty string is returned when the id is empty or no resource row is found.
        String data = "";
        if (WfUtils.isNotEmpty(bpmnxmlid)) {
            DynamicObject resource = BusinessDataReader.loadSingle(bpmnxmlid, EntityMetadataCache.getDataEntityType("wf_resource"), Boolean.FALSE);
            if (resource != null) {
                data = resource.getString("data");
                deploy.getResources().add(resource);
            } else {
                logger.error("读取流程资源信息异常");
            }
        } else {
            logger.error("流程资源信息为空或缺少");
        }
        return data;
    }

    /**
     * 加载【流程相关单据主题】信息
     */
    private void loadBillSubject(DeployModel deploy, DynamicObject model) {

        // The bill subject is matched by the model's entrabill value against entityNumber; it is
        // optional and added only if found.
        DynamicObject billSubject = BusinessDataServiceHelper.loadSingle("wf_billsubjectmodel", "id,billId,billName,billSubject,entityNumber,formKey,formKeyName,businessFieldMappingInfo", new QFilter[]{new QFilter("entityNumber", "=", model.getString("entrabill"))});

        if (billSubject != null) {
            deploy.getBillSubject().add(billSubject);
        }
    }

    /**
     * 加载【Datas】相关
     */
    private void loadBaseDatasForModel(DeployModel deploy, String data) {

        // Roles, org types and key auditors are gathered by scanning the graph data text.
        ImportExportProcessUtil.loadBaseDataForModel("wf_role", data, true, null, deploy.getRoles());

        ImportExportProcessUtil.loadBaseDataForModel("wf_orgtype", data, true, null, deploy.getOrgType());

        ImportExportProcessUtil.loadBaseDataForModel("wf_keyauditor", data, true, null, deploy.getKeyAuditor());

        ImportExportProcessUtil.loadMobileBillSummaryForModel("bos_mobileformconfig", data, deploy.getMobileFormConfig());

        ImportExportProcessUtil.loadMobileBillSummaryForModel("wf_mbillsummary_cfg", data,
                deploy.getMobileBillSummaryCfg());

        // 加载审批意见和审批意见类别的基础数据
        Set<Long> auditCommentIds = ImportExportProcessUtil.loadCommonAuditCommentForModel("wf_commonauditcommenttree", data, deploy.getCommonAuditComment());
        // Uses the audit comment ids returned by the previous call, so the groups must be loaded
        // after the comments.
        ImportExportProcessUtil.loadAuditCommentGroupForSchemeOrModel("wf_auditcommentgroup", auditCommentIds, deploy.getAuditCommentGroup());

        ImportExportProcessUtil.loadBaseDataForModel("wf_expressionext", data, false, "mc_", deploy.getExpressionExtension());

    }

}
