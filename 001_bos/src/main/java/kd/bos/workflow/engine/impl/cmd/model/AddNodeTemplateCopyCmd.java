/*
 * Creates or updates a node template from a map of node data and stores only the properties that
 * differ from their editor defaults. execute reads the "basicInformation" sub-map. It inserts a
 * new entity when isNewAdd is true, or when no template has the given nodenumber. Otherwise it
 * updates the first matching template and records the modify time in the stencil config cache.
 * Both paths look up the app and cloud from the entity when bill info is kept, and both get their
 * properties from getProperties, which keeps the non-default values from "newestProperties" and
 * drops bill-related ones unless bill info is retained.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 复制方式添加节点模型
 */
public class AddNodeTemplateCopyCmd implements Command<Void> {
    private Log log = LogFactory.getLog(this.getClass());
    private Map<String, Object> nodeInformationMap;
    /**
     * Property names tied to a bill entity. getDifferenceDataMap leaves these out of the saved
     * properties when isRetainBillInfo is false. The match uses the bare property name, not the
     * group-qualified path.
     */
    final List<String> nodePropertiesBlackListForNoEntity = Arrays.asList(
        "entityNumber",
        "outMsg",
        "mobilePageAttrConfigModel",
        "entityName",
        "inMsg",
        "pageParameter",
        "operationWhenSubmit",
        "pageAttrConfigModel",
        "batchRejectCond",
        "batchApproveCond",
        "autoAuditCondition",
        "entityId",
        "pageAttrConfig",
        "mobilFormKey",
        "expireTime",
        "sensitiveFieldData",
        "radiogroup_participant",
        "extendBtnsWhenMatch",
        "personrangeformanual",
        "extendBtns",
        "skipCondition",
        "operationWhenSave",
        "formKey",
        "operationWhenReject",
        "fieldModified",
        "auditPoints",
        "displayInfo",
        "mobilePageAttrConfig",
        "participantBlackList",
        "skipNodeWithoutPart",
        "subject",
        "sensitiveField",
        "participant",
        "extItf",
        "serviceExecutor",
        "condition",
        "callProcessName",
        "callProcessId",
        "calledWay",
        "callProcessNumber",
        "addressKeyName"
    );

    public AddNodeTemplateCopyCmd(Map<String, Object> nodeInformationMap) {
        this.nodeInformationMap = nodeInformationMap;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (nodeInformationMap == null) {
            log.info("nodeInformationMap is null.There are big problems here!!!!");
            throw new KDBizException(ResManager.loadKDString("参数异常。", "AddNodeTemplateCopyCmd_1", "bos-wf-engine", new Object[0]));
        }
        // basicInformation must be a Map: a missing key or a value of any other type ends here
        // with a parameter error naming basicInformationObject.
        Object basicInformationObject = nodeInformationMap.get("basicInformation");
        if (!(basicInformationObject instanceof Map)){
            log.info("basicInformation is null.There are big problems here!!!!");
            throw new KDBizException(String.format(ResManager.loadKDString("参数%s异常。", "AddNodeTemplateCopyCmd_2", "bos-wf-engine", new Object[0]),"basicInformationObject"));
        }
        Map<String, Object> basicInformation = (Map<String, Object>) basicInformationObject;
        NodeTemplateEntityManager nodeTemplateEntityManager = commandContext.getNodeTemplateEntityManager();
        // isNewAdd chooses the path: true always inserts, and false updates by nodenumber when a
        // template is found and inserts otherwise.
        boolean isNewAdd = (boolean)basicInformation.get("isNewAdd");
        if (isNewAdd){
            log.info(String.format("isNewAdd value is %s",isNewAdd));
            NodeTemplateEntity nodeTemplate = getNodeTemplateEntity(basicInformation);
            nodeTemplateEntityManager.insert(nodeTemplate);
        }else{
            String number = (String)basicInformation.get("nodenumber");
            log.info(String.format("isNewAdd value is %s;number value is %s",isNewAdd,number));
            QFilter[] filters = {new QFilter("number", "=", number)};
            // If several templates share the number, only the first one returned is updated.
            List<NodeTemplateEntity> nodeTemplates = nodeTemplateEntityManager.findByQueryFilters(filters);
            if (nodeTemplates != null && !nodeTemplates.isEmpty()){
                NodeTemplateEntity nodeTemplate = nodeTemplates.get(0);
                //是否保留单据信息
                boolean isRetainBillInfo = (boolean)basicInformation.get("isRetainBillInfo");
                //获得标识数据中的实体标识信息
                String entityNumber = (String)nodeInformationMap.get("entityid");

                //如保留实体信息设置应用数据
                if (WfUtils.isNotEmpty(entityNumber) && isRetainBillInfo){
                    // When bill info is kept, the entity id is set, the app id is read from the
                    // entity's bizappid, and the cloud id is read from that app's bizcloud. If no
                    // entity row is found, the template keeps its previous app id.
                    nodeTemplate.setEntityId(entityNumber);
                    QFilter[] entityFilters = { new QFilter("number", "=", entityNumber) };
                    DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "bizappid", entityFilters);
                    String appId = "";
                    if (entity != null){
                        appId = entity.getString("bizappid");
                        nodeTemplate.setAppId(appId);
                    }
                    QFilter[] bizAppFilters = { new QFilter("id", "=", appId) };
                    DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud", bizAppFilters);
                    if (bizApp != null){
                        nodeTemplate.setCloudId(bizApp.getString("bizcloud"));
                    }
                }else{
                    //如不保留实体信息，清空实体信息
                    basicInformation.put("isRetainBillInfo",Boolean.FALSE);
                    nodeTemplate.setEntityId(null);
                }
                // getProperties reads isRetainBillInfo again from basicInformation, which the else
                // branch has forced to false. So with isRetainBillInfo true but an empty entityid,
                // properties such as formKey and entityNumber are still dropped. The result
                // replaces the stored properties as a whole and is not merged with them.
                nodeTemplate.setProperties(getProperties(basicInformation));
                // On update, basicInformation's creator becomes the modifier. The cast means it
                // must be a Long or absent.
                nodeTemplate.setModifierId((Long)basicInformation.get("creator"));
                Object nodename = basicInformation.get("nodename");
                // A locale map sets the name for every language in it, any other non-null value
                // becomes a plain name, and null leaves the old name unchanged.
                if (nodename instanceof Map){
                    nodeTemplate.setILocaleStringName(LocaleString.fromMap((Map)nodename));
                }else if (nodename != null){
                    nodeTemplate.setName(nodename.toString());
                }
                Object groupId = basicInformation.get("nodegroup");
                if (groupId != null){
                    nodeTemplate.setGroupId(groupId.toString());
                }

                // The same timestamp goes into the entity and, as epoch milliseconds, into the
                // stencil config cache under the template number, so the cached value matches the
                // stored modify time.
                Date modifyDate = WfUtils.now();
                // 修改时间
                nodeTemplate.setModifyTime(modifyDate);
                // 保存更新毫秒数
                WfCacheHelper.putStencilConfigTime(nodeTemplate.getNumber(), String.valueOf(modifyDate.getTime()));
                nodeTemplateEntityManager.update(nodeTemplate);
            }else{
                // An update was asked for but no template has this number, so the command inserts
                // a new one instead.
                log.info("number is  null");
                NodeTemplateEntity nodeTemplate = getNodeTemplateEntity(basicInformation);
                nodeTemplateEntityManager.insert(nodeTemplate);
            }
        }
        return null;
    }

    private NodeTemplateEntity getNodeTemplateEntity(Map<String, Object> basicInformation) {
        // Builds a new template. Stencil type, process type and entity id come from the top-level
        // map and the rest from basicInformation. The creator is also set as the modifier, both
        // timestamps are set to now, and status "C", enable "1", development type "D" and version
        // "Standard" are fixed.
        NodeTemplateEntity nodeTemplateEntity = new NodeTemplateEntityImpl();
        //basic information
        nodeTemplateEntity.setStencilType((String)nodeInformationMap.get("stenciltype"));
        // On insert, nodename must be a locale map, while the update path accepts a locale map or
        // falls back to its toString for other values.
        nodeTemplateEntity.setILocaleStringName(LocaleString.fromMap((Map)basicInformation.get("nodename")));
        nodeTemplateEntity.setNumber((String)basicInformation.get("nodenumber"));
        nodeTemplateEntity.setProcessType((String)nodeInformationMap.get("processType"));
        nodeTemplateEntity.setCreatorId((Long)basicInformation.get("creator"));
        nodeTemplateEntity.setCreateTime(new Date(System.currentTimeMillis()));
        nodeTemplateEntity.setModifierId((Long)basicInformation.get("creator"));
        nodeTemplateEntity.setModifyTime(new Date(System.currentTimeMillis()));
        nodeTemplateEntity.setGroupId((String)basicInformation.get("nodegroup"));
        nodeTemplateEntity.setStatus("C");
        nodeTemplateEntity.setEnable("1");
        nodeTemplateEntity.setDevelopmentType("D");
        nodeTemplateEntity.setExtend(false);
        nodeTemplateEntity.setInitialization(false);
        nodeTemplateEntity.setSystemNode(false);
        nodeTemplateEntity.setVersion("Standard");

        //是否保留单据信息
        boolean isRetainBillInfo = (boolean)basicInformation.get("isRetainBillInfo");
        //获得标识数据中的实体标识信息
        String entityNumber = (String)nodeInformationMap.get("entityid");
        //如保留实体信息设置应用数据
        if (WfUtils.isNotEmpty(entityNumber) && isRetainBillInfo){
            nodeTemplateEntity.setEntityId(entityNumber);
            QFilter[] entityFilters = { new QFilter("number", "=", entityNumber) };
            DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "bizappid", entityFilters);
            String appId = "";
            if (entity != null){
                appId = entity.getString("bizappid");
                nodeTemplateEntity.setAppId(appId);
            }
            QFilter[] bizAppFilters = { new QFilter("id", "=", appId) };
            DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud", bizAppFilters);
            if (bizApp != null){
                nodeTemplateEntity.setCloudId(bizApp.getString("bizcloud"));
            }
        }
        // Unlike on the update path, the flag in basicInformation is not rewritten here, so
        // getProperties sees the caller's isRetainBillInfo even when entityid is empty.
        String properties = getProperties(basicInformation);
        nodeTemplateEntity.setProperties(properties);
        return nodeTemplateEntity;
    }

    /**
     * Serializes the non-default values that getDifferenceDataMap collects into a JSON string,
     * filtering bill properties by the isRetainBillInfo flag in basicInformation.
     */
    private String getProperties(Map<String, Object> basicInformation) {
        //是否保留单据信息
        boolean isRetainBillInfo = (boolean)basicInformation.get("isRetainBillInfo");
        Map<String, Object> differenceDataMap = new HashMap<>();
        getDifferenceDataMap(differenceDataMap,isRetainBillInfo);
        return SerializationUtils.toJsonString(differenceDataMap);
    }

    /**
     * Reads the properties declared for this modelType and stencilType and takes each one's value
     * from newestProperties. Keys in newestProperties that are not declared there are ignored.
     */
    private void getDifferenceDataMap(Map<String, Object> differenceDataMap, boolean isRetainBillInfo) {
        Object newestPropertiesObject = nodeInformationMap.get("newestProperties");
        if (!(newestPropertiesObject instanceof Map)){
            this.log.info("newestPropertiesObject is null.There are big problems here!!!!");
            throw new KDBizException(String.format(ResManager.loadKDString("参数%s异常。", "AddNodeTemplateCopyCmd_2", "bos-wf-engine", new Object[0]),"newestPropertiesObject"));
        }
        Map<String, Object> newestProperties = (Map<String, Object>)newestPropertiesObject;
        String modelType = (String)nodeInformationMap.get("modelType");
        String stencilType = (String)nodeInformationMap.get("stenciltype");
        List<Property> nodeProperties = GraphCodecUtils.getNodeProperties(modelType, stencilType);
        for (Property property:nodeProperties){
            String propertyName = property.getPropertyName();
            String group = property.getGroupId();
            String fullPathPropertyName = propertyName;
            // A property outside the "base" group is read by its group-qualified path, so property
            // "x" in group "g" is read at "g.x", while base and ungrouped properties are read by
            // their bare name.
            if (WfUtils.isNotEmpty(group) && !"base".equals(group)){
                fullPathPropertyName = String.format("%s.%s",group,propertyName);
            }
            Object newValue = BpmnModelUtil.getProperty(newestProperties,fullPathPropertyName);
            // Absent values are skipped, so such a property is left out of the saved JSON rather
            // than stored as null.
            if (newValue == null){
                continue;
            }
            //判断是否需要保留单据信息
            if (nodePropertiesBlackListForNoEntity.contains(propertyName) && !isRetainBillInfo){
                continue;
            }

            Map<String, Object> config = property.getEditor();
            // A value is kept only when it differs from the editor's "default". With no editor
            // config the default is null, so every non-null value is kept. The comparison uses
            // equals, so "1" and 1 count as different.
            Object defaultValue = config!=null ? config.get("default"):null;
            if (!newValue.equals(defaultValue)){
                // Any non-empty group, "base" included, nests the value under the group key. For
                // example, a base property "name" is saved as {"base":{"name":...}}.
                if (WfUtils.isNotEmpty(group)){
                    Object groupVlueObject = differenceDataMap.get(group);
                    if (groupVlueObject == null){
                        Map<String,Object> groupVlue = new HashMap<>();
                        groupVlue.put(propertyName,newValue);
                        differenceDataMap.put(group,groupVlue);
                    }else{
                        Map<String,Object> groupVlue = (Map<String,Object>)differenceDataMap.get(group);
                        groupVlue.put(propertyName,newValue);
                        differenceDataMap.put(group,groupVlue);
                    }
                }else{
                    // For ungrouped decisionOptions given as a JSON array, each option whose
                    // auditType is "reject" has its rejectOptions removed before the array is
                    // saved.
                    if ("decisionOptions".equals(propertyName) && (newValue instanceof JSONArray)){
                        JSONArray jsonArray = (JSONArray) newValue;
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject value = (JSONObject) jsonArray.get(i);
                            String auditType = value.getString("auditType");
                            if ("reject".equals(auditType)){
                                value.remove("rejectOptions");
                            }
                        }
                    }
                    differenceDataMap.put(propertyName,newValue);
                }
            }
        }
        log.info(String.format("differenceDataMap is %s",differenceDataMap));
    }
}
