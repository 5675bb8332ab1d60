/*
 * Exports one node template, found by its number, together with its template group as a deploy
 * file. execute rejects an empty number and then fills a NodeTemplateModel from two single-row
 * queries, one for the template and one for the group it references.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.NodeTemplateModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class ExportNodeTemplateCmd implements Serializable, Command<DeployFile> {

    private static final long serialVersionUID = 3818433633911856771L;

    protected static Log logger = LogFactory.getLog(GetDeployModelFileCmd.class);
    private String selectNodeTemplateNumber;
    /**
     * Appended to the template number to name the exported file.
     */
    private static final String FILE_SUFFIX = ".nodeTemplate";

    public ExportNodeTemplateCmd(String selectNodeTemplateNumber) {
        this.selectNodeTemplateNumber = selectNodeTemplateNumber;
    }

    @Override
    public DeployFile execute(CommandContext commandContext) {
        // An empty number is rejected with a localized message before any query runs.
        if (WfUtils.isEmpty(selectNodeTemplateNumber))
            throw new WFIllegalArgumentException(ResManager.loadKDString("节点模板的number为空", "ExportNodeTemplateCmd_1", "bos-wf-engine", new Object[0]));


        return getExportNodeTemplateModel(selectNodeTemplateNumber);
    }

    /**
     * 导出选择的节点模版
     */
    private DeployFile getExportNodeTemplateModel(String selectNodeTemplateNumber) {
        //==导出模型数据
        NodeTemplateModel exportNodeTemplate = new NodeTemplateModel();

        //节点模板
        QFilter[] filters = {new QFilter("number","=",selectNodeTemplateNumber)};
        // groupid has to be in this field list, because the group lookup below reads it from the
        // loaded template.
        String selectField = "id,number,name,stenciltype,groupid,appid,entityid,isinitialization,isextend,issystemnode,creator,developmenttypeenable,status,masterid,properties,bizidentification,cloudid,processtype,version";
        DynamicObject nodeTemplate = BusinessDataServiceHelper.loadSingle("wf_nodetemplate",selectField,filters);
        exportNodeTemplate.getTemplates().add(nodeTemplate);

        //节点模板分组
        if(nodeTemplate != null){
            String groupSelectField = "id,number,name,parent,modifier,createtime,modifytime,tatus,enable,isinitialization,masterid";
            // The group is looked up by the id taken from the template's groupid reference.
            DynamicObject groupDynamicObject = nodeTemplate.getDynamicObject("groupid");
            QFilter[] groupFilters = {new QFilter("id","=",groupDynamicObject.getLong("id"))};
            DynamicObject group = BusinessDataServiceHelper.loadSingle("wf_nodetemplategroup",groupSelectField,groupFilters);
            exportNodeTemplate.getTemplateGroups().add(group);
        }else{
            // When no template matched, an empty object stands in so that the file name can still
            // be built.
            nodeTemplate = new DynamicObject();
        }
        // For example, template number "NT001" gives the file name "NT001.nodeTemplate".
        return exportNodeTemplate.toDeployFile(nodeTemplate.getString("number") + FILE_SUFFIX);
    }

}
