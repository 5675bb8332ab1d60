/*
 * Validates a caller-supplied NodeTemplate and inserts it as a new node template record. The
 * constructor gathers the built-in and extended stencil type names so that execute can reject
 * numbers that clash with them. execute checks the required fields, that the app exists, the
 * number's format, that the stencil type names a stored template and that the number is unused.
 * Only after all checks pass does it build the entity with getNodeTemplateEntity and insert it
 * through the context's NodeTemplateEntityManager.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;

/**
 * Adding node model command class.
 */
public class AddNodeTemplateCmd implements Command<Void>, Serializable {

    private transient Log log = LogFactory.getLog(this.getClass());
    private static final long serialVersionUID = 6335050373399594576L;

    private NodeTemplate template;

    /**
     * Reserved codes that a new template number may not use, filled once per command in the
     * constructor.
     */
    private Set<String> types = new HashSet<>();

    public AddNodeTemplateCmd(NodeTemplate template) {
        this.template = template;
        types.addAll(ModelConfigUtil.getBuiltInStencilTypes());
        types.addAll(ModelConfigUtil.getAllExtendedStencilTypes());
    }

    @SuppressWarnings({"null", "deprecation"})
    @Override
    public Void execute(CommandContext commandContext) {
        if (template == null) {
            throw new KDBizException(ResManager.loadKDString("参数不能为空。", "AddNodeTemplateCmd_2", "bos-wf-engine", new Object[0]));
        } else {
            // One message template serves the four required-field checks, which run in this order,
            // so the first empty one among stencilType, name, number and appId is reported.
            String tipTpl = ResManager.loadKDString("参数属性 %s 不能为空。", "AddNodeTemplateCmd_1", "bos-wf-engine", new Object[0]);
            if (WfUtils.isEmpty(template.getStencilType())) {
                throw new KDBizException(String.format(tipTpl, "stencilType"));
            }
            if (WfUtils.isEmpty((template.getName()))) {
                throw new KDBizException(String.format(tipTpl, "name"));
            }
            if (WfUtils.isEmpty((template.getNumber()))) {
                throw new KDBizException(String.format(tipTpl, "number"));
            }
            if (WfUtils.isEmpty((template.getAppId()))) {
                throw new KDBizException(String.format(tipTpl, "appId"));
            }

            // Logging comes after the required-field checks but before the app lookup, so a
            // request that a later check rejects still shows up in the log.
            logInfo();
            if (!QueryServiceHelper.exists("bos_devportal_bizapp", template.getAppId()))
            {
                throw new KDBizException(ResManager.loadKDString("应用不存在，请检查参数appId。", "AddNodeTemplateCmd_3", "bos-wf-engine", new Object[0]));
            }
            // The number must start with a letter and be at least two characters long, because the
            // + needs one more character after the first: "A" and "1ab" fail, while "Ab_1" passes.
            if (!template.getNumber().matches("^[A-Za-z][A-Za-z0-9_]+$"))
                throw new KDBizException(ResManager.loadKDString("节点模板编码不能为空，只能包含字母、数字、下划线且必须以字母开头。", "AddNodeTemplateCmd_4", "bos-wf-engine", new Object[0]));
            if (types.contains(template.getNumber()))
                throw new KDBizException(ResManager.loadKDString("节点模板编码不能与系统内置编码相同。", "AddNodeTemplateCmd_5", "bos-wf-engine", new Object[0]));

            NodeTemplateEntityManager templateManager = commandContext.getNodeTemplateEntityManager();

            // 检查存在性
            QFilter qFilter0 = new QFilter("number", "=", template.getStencilType());
            // stencilType is looked up as a template number, so it has to name a template that is
            // already stored or the insert is refused.
            boolean pExists = templateManager.exist(new QFilter[] {qFilter0});
            if (pExists == false)
                throw new KDBizException(ResManager.loadKDString("参数stencilType的值不存在。", "AddNodeTemplateCmd_7", "bos-wf-engine", new Object[0]));

            QFilter qFilter = new QFilter("number", "=", template.getNumber());
            // Template numbers stay unique on this path: an existing record with the same number
            // stops the insert.
            boolean exists = templateManager.exist(new QFilter[] {qFilter});
            if (exists == true)
                throw new KDBizException(ResManager.loadKDString("节点模板编码已存在。", "AddNodeTemplateCmd_6", "bos-wf-engine", new Object[0]));

            templateManager.insert(getNodeTemplateEntity());

        }
        return null;
    }

    private void logInfo() {
        String info = "addNodeTemplate: stencilType: %s, name: %s, number: %s, properties: %s, bizIdentification: %s, appId: %s,"
            + " cloudId: %s, processType: %s, version: %s, status: %s, enable: %s";
        log.info(String.format(info, template.getStencilType(), template.getName(), template.getNumber(), template.getProperties(),
            template.getBizIdentification(), template.getAppId(), template.getCloudId(), template.getProcessType(), template.getVersion(),
            template.getStatus(), template.getEnable()));
    }

    /**
     * Copies the required fields and properties as given. It takes cloudId from the cached app
     * info when that exists and only logs when it does not. Status and enable default to "C" and
     * "1" when empty, and the record is marked non-extended, non-initialized, non-system, with
     * development type "D".
     */
    private NodeTemplateEntity getNodeTemplateEntity() {
        NodeTemplateEntity entity = new NodeTemplateEntityImpl();
        // 必须项
        entity.setStencilType(template.getStencilType());
        entity.setName(template.getName());
        entity.setNumber(template.getNumber());
        entity.setAppId(template.getAppId());

        entity.setProperties(template.getProperties());
        entity.setBizIdentification(template.getBizIdentification());

        AppInfo appInfo = AppMetadataCache.getAppInfo(template.getAppId());
        if (appInfo == null) {
            log.info(String.format("AppInfo is null. AppId: %s", template.getAppId()));
        } else {
            entity.setCloudId(appInfo.getCloudId());
        }

        // 选填项
        if (WfUtils.isNotEmpty(template.getProcessType()))
            entity.setProcessType(template.getProcessType());

        // Any processType or version copied here is overwritten by the assignments further down,
        // so the stored process type is always AuditFlow and the version is always "Premium".
        if (WfUtils.isNotEmpty(template.getVersion()))
            entity.setVersion(template.getVersion());

        if (WfUtils.isNotEmpty(template.getStatus()))
            entity.setStatus(template.getStatus());
        else
            entity.setStatus("C");
        if (WfUtils.isNotEmpty(template.getEnable()))
            entity.setEnable(template.getEnable());
        else
            entity.setEnable("1");

        // 默认项
        entity.setProcessType(ModelType.AuditFlow.toString());
        entity.setVersion("Premium");

        entity.setGroupId(template.getGroupId());
        entity.setEntityId(template.getEntityId());
        entity.setDevelopmentType("D");
        entity.setExtend(false);
        entity.setInitialization(false);
        entity.setSystemNode(false);


        return entity;
    }

}
