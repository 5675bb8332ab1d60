package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

   /**
    * Builds the list of possible next nodes and their handlers for one audit action and returns a
    * map holding "dataItems" (one map per node) and "isShowHref". Several page cache keys are
    * written as a side effect, most of them in one batch at the end, so callers can rebuild the
    * same view from the cache without calling the task service again.
    */
   protected Map<String, Object> getNextUserTaskNode(String auditType, String auditNumber, AuditTask elements, String businesskey, Long taskid, TaskInfo taskInfo) {
            // 批量设置缓存的参数
            Map<String,String> cacheMap = new HashMap<>();
            Map<String,Object> mapParam = new HashMap<>();
            boolean isYunzhijiaTask = false;// 是否是云之家节点：投票节点
            // 是否选择下一节点处理人
            boolean isOpenAfterParticipant = false;
            // 指定节点参与规则
            String personScene = "";
            String presonWay = "";
            if (null != elements) {
                AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
                if (null != allowNextPersonSettingModel) {
                    isOpenAfterParticipant = allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
                    if (isOpenAfterParticipant) {
                        AllowNextPersonSetting allownextpersonsetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
                        presonWay = allownextpersonsetting.getAllowNextPersonWayAssign();
                        personScene = allownextpersonsetting.getAllowNextPersonScene();
                        // These three settings go straight into the page cache, not into cacheMap,
                        // so they are stored even when no next node is found.
                        getPageCache().put("allowNextPersonWayAssign", presonWay);
                        getPageCache().put("allowNextPersonScene", personScene);
                        getPageCache().put("sceneNextNodeAssignValue", allownextpersonsetting.getSceneNextNodeAssignValue());
                    }
                }

            }
            Boolean isEndEvent = Boolean.FALSE;
            List<Map<String, Object>> dataItems = new ArrayList<>();
            String nextNodeValue=null;
            String nextNodeText=null;
            String nextNodeType= null;
            String nextDealPersonValue=null;
            String nextDealPersonText=null;
            StringBuilder nextDealPersonValueSb= null;
            StringBuilder nextDealPersonValueMsg= null;
            StringBuilder nextDealPersonTextMsg= null;
            String avatar = null;
            Map<String,Object> nextUserTaskNode=null;
            List currentNodeForNextDealPersonItems = null;
            List isChangePersonByNodeList = new ArrayList<>();
            // The key list is loaded from the cache and then appended to, so it grows across calls
            // and can hold the same key more than once.
            if (null == getPageCache().get("currentNodeForNextDealPersonItems")) {
                currentNodeForNextDealPersonItems = new ArrayList<>();
            } else {
                currentNodeForNextDealPersonItems = (List) SerializationUtils.fromJsonString(getPageCache().get("currentNodeForNextDealPersonItems"), List.class);
            }
            mapParam = new HashMap<>();
            mapParam.put("auditType", auditType);
            mapParam.put("auditNumber", auditNumber);
            mapParam.put("isPreAssign",true);
            logger.info("ApprovalPluginNew getNextUserTaskNode businesskey:"+businesskey+"；taskid:"+taskid+"；mapParam:"+mapParam);
            TaskService taskService = super.getTaskService();
            List<Map<String,Object>> nextUserTaskNodeList= new ArrayList<>();
            // The set drops entries whose maps are equal to one already added, so its size counts
            // distinct entries only.
            Set<Map<String,Object>> nextUserTaskNodeFilter= new HashSet<>();
            try {
                if(taskInfo!=null) {
                    nextUserTaskNodeList = taskService.getNextUserTaskNode(elements, taskInfo, mapParam);
                }
                else {
                    nextUserTaskNodeList = taskService.getNextUserTaskNode(elements, businesskey, taskid, mapParam);
                }
                if(nextUserTaskNodeList!=null&&nextUserTaskNodeList.size()>0) {
                    for(Map<String,Object> nextUserTask : nextUserTaskNodeList) {
                        nextUserTaskNodeFilter.add(nextUserTask);
                    }
                }
            }
            catch(Exception e) {
                logger.info("ApprovalPluginNew getNextUserTaskNode Exception:"+e.getMessage());
                // Only the process-design error is shown to the user. Any other failure is just
                // logged, and if it is thrown before the assignment the list stays empty, which
                // falls through to the branch that turns participant choice off.
                if(e instanceof KDException && WFErrorCode.getNextNodeErrorProcessDesigenEr().equals(((KDException)e).getErrorCode())) {
                    getView().showErrorNotification(((KDException)e).getMessage());
                }
            }
            logger.info("ApprovalPluginNew getNextUserTaskNode nextUserTaskNodeFilter:"+nextUserTaskNodeFilter);
            logger.info("ApprovalPluginNew getNextUserTaskNode nextUserTaskNodeList:"+nextUserTaskNodeList);
            boolean matchNextParticipantWay=false;
            boolean editParticipant = false;
            if (null != nextUserTaskNodeList && !nextUserTaskNodeList.isEmpty()) {
                // The service puts a "notFindNode" marker in the first entry when no next node can
                // be resolved. Participant choice is then turned off and no data items are built.
                if (nextUserTaskNodeList.get(0).get("type") != null && "notFindNode".equals(nextUserTaskNodeList.get(0).get("type"))) {
                    isOpenAfterParticipant = false;
                } else {

                    // A reject still lists the next nodes but never offers a choice of the next
                    // handler.
                    if ("reject".equals(auditType)) {
                        isOpenAfterParticipant = false;
                    }
                    // 存储节点参与者信息
                    List<Map<String, Object>> nextNodeParticipantInfo = new ArrayList<>(nextUserTaskNodeFilter.size());
                    FlowNode node = null;
                    for(int i=0;i<nextUserTaskNodeFilter.size();i++) {
                        Map<String,Object> nextNodeInfo = new LinkedHashMap<>();
                        nextNodeValue=null;
                        nextNodeText=null;
                        nextNodeType= null;
                        nextDealPersonValue=null;
                        nextDealPersonText=null;
                        avatar = null;
                        // These per-node values are reset on every pass. isEndEvent,
                        // isOpenAfterParticipant, editParticipant and matchNextParticipantWay are
                        // not reset, so a value set by one node carries over to the nodes after
                        // it.
                        isYunzhijiaTask = false;// 是否是云之家节点：投票节点
                        nextDealPersonValueSb = new StringBuilder();
                        nextDealPersonValueMsg= new StringBuilder();
                        nextDealPersonTextMsg= new StringBuilder();
                        nextUserTaskNode = nextUserTaskNodeList.get(i);
                        Object nextNode = nextUserTaskNode.get("nextNode");
                        Boolean isSinglePersonAssign = Boolean.FALSE;
                        Boolean isEmptyparticipant = Boolean.FALSE;
                        if(null != nextNode){
                            if (UserTask.class.isAssignableFrom(nextNode.getClass())) {
                                UserTask userTask = (UserTask) nextNode;
                                nextNodeValue=(userTask.getId());
                                nextNodeText=(userTask.getName());
                                nextNodeType = userTask.getType();
                            }
                            // Once true this stays true for later nodes, unless an end event later
                            // overwrites it.
                            if (WfUtils.isAuditTypeNode(nextNodeType) || "assign".equals(personScene)) {
                                editParticipant = true;
                            }
                            if (AuditTask.class.isAssignableFrom(nextNode.getClass()) && isOpenAfterParticipant) {
                                AuditTask auditTask = (AuditTask) nextNode;
                                ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
                                if(participantStrategy != null){
                                    isSinglePersonAssign = participantStrategy.isSingleParticipant();
                                    isEmptyparticipant = participantStrategy.isEmptyParticipant();
                                }
                            }
                            if(YunzhijiaTask.class.isAssignableFrom(nextNode.getClass())){
                                YunzhijiaTask yunzhijiaTask = (YunzhijiaTask)nextNode;
                                if("voteOnProportion".equals(yunzhijiaTask.getBusinessModel())){
                                    isYunzhijiaTask = true;
                                }
                                ParticipantStrategy participantStrategy = yunzhijiaTask.getParticipantStrategy();
                                if(participantStrategy != null && isOpenAfterParticipant){
                                    isEmptyparticipant = participantStrategy.isEmptyParticipant();
                                }
                            }
                            // A call activity turns off participant choice and marks isEndEvent
                            // for this node and every node after it in the loop.
                            if (CallActivity.class.isAssignableFrom(nextNode.getClass())) {
                                CallActivity callActivity = (CallActivity) nextNode;
                                nextNodeValue  = callActivity.getId();
                                nextNodeText = callActivity.getName();
                                nextNodeType = callActivity.getType();
                                isOpenAfterParticipant = false;
                                isEndEvent = Boolean.TRUE;
                            }
                            if (EndEvent.class.isAssignableFrom(nextNode.getClass())) {
                                EndEvent e = (EndEvent) nextNode;
                                nextNodeValue = ( e.getId());
                                nextNodeText =  (e.getName());
                                nextNodeType =  (e.getType());
                                isEndEvent = Boolean.TRUE;
                                // For an end event, editing is allowed only when the current node
                                // is set to "assign" with a non-empty assign value. Because this
                                // is a plain assignment, the last end event in the list decides
                                // the flag.
                                AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();

                                if(allowNextPersonSettingModel!=null
                                        && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()
                                        && allowNextPersonSettingModel.getAllowNextPersonSetting()!=null
                                        && "assign".equals(allowNextPersonSettingModel.getAllowNextPersonSetting().getAllowNextPersonScene())
                                        && WfUtils.isNotEmpty(allowNextPersonSettingModel.getAllowNextPersonSetting().getSceneNextNodeAssignValue()))
                                {
                                    editParticipant = true;
                                } else {
                                    editParticipant = false;
                                }
                            } else if (AutoTask.class.isAssignableFrom(nextNode.getClass()) || NotifyTask.class.isAssignableFrom(nextNode.getClass())) {
                                // 处理自动任务和通知任务
                                nextNodeText = ((FlowNode) nextNode).getName();
                                nextNodeType = ((FlowNode) nextNode).getType();
                                nextNodeValue = ((FlowNode) nextNode).getId();

                            }
                            // Every next node is treated as a FlowNode from here on.
                            node = (FlowNode) nextNode;
                            // For a join that waits until all branches arrive, the text and type
                            // come from the join node itself, while the id set above is kept.
                            if (node.getJoin() != null && node.getJoin() && "enterwhenallarrive".equals(node.getInSet())) {
                                nextNodeText = node.getName();
                                nextNodeType = node.getType();
                            }
                        } else {
                            // nextNode 不存在
                            nextNodeText = (String) nextUserTaskNode.get("reason");
                            nextNodeValue = (String) nextUserTaskNode.get("nextNodeId");
                        }
                        // The key has the form "_and_<nodeId>_and_<isYunzhijia>", for example
                        // "_and_n2_and_false", and always starts with the value "false".
                        cacheMap.put("_and_"+nextNodeValue+"_and_"+isYunzhijiaTask, "false");
                        isChangePersonByNodeList.add("_and_"+nextNodeValue+"_and_"+isYunzhijiaTask);
                        DynamicObjectCollection collection = (DynamicObjectCollection) nextUserTaskNode.get("users");
                        if(null!=collection){
                            // This applies only in the "only" scene. For example, with way "mul",
                            // two users match and one user does not, and "allow" matches for any
                            // count. A single match sets the flag for the whole call.
                            if(isOpenAfterParticipant && "only".equals(personScene)){

                                if("empty".equals(presonWay) && collection.size()==0){
                                    matchNextParticipantWay = true;
                                }
                                else if("mul".equals(presonWay) && collection.size()>1){
                                    matchNextParticipantWay = true;
                                }
                                else if("multiorempty".equals(presonWay) && (collection.size()==0 || collection.size()>1)){
                                    matchNextParticipantWay = true;
                                }
                                else if("allow".equals(presonWay)){
                                    matchNextParticipantWay = true;
                                }
                            }
                        }
                        logger.info("得到下一步处理人"+collection);
                        StringBuilder nextDealPersonTextBySetting=new StringBuilder();
                        List<Long> participantInfo = new ArrayList<>();
                        if (null!=collection && !collection.isEmpty()){
                            for (DynamicObject obj : collection) {
                                // User ids are parsed as longs, so an id that is not numeric
                                // throws here.
                                nextDealPersonValue=obj.getString("id");
                                participantInfo.add(Long.valueOf(nextDealPersonValue));
                                nextDealPersonText=obj.getString("name");
                                // The avatar is taken from the first user that has a picture. The
                                // user-info lookup runs only while no avatar has been found yet.
                                if(WfUtils.isEmpty(avatar)) {
                                    avatar = obj.getString("picturefield");
                                }
                                // Every id is followed by '、', so ids 11 and 12 give "11、12、" with
                                // a trailing separator.
                                nextDealPersonValueSb.append(nextDealPersonValue).append('、');
                                nextDealPersonValueMsg.append(nextDealPersonValue).append('、');
                                nextDealPersonTextMsg.append(nextDealPersonText).append('、');
                                // The node map may hold a display text keyed by a user id. If any
                                // user has one, the joined texts replace the plain names at 287.
                                if(WfUtils.isNotEmpty((String) nextUserTaskNode.get(nextDealPersonValue))) {
                                    nextDealPersonTextBySetting.append(nextUserTaskNode.get(nextDealPersonValue)).append('、');
                                }
                                if(WfUtils.isEmpty(avatar)) {
                                    Map<String,Object> userInfo = taskService.getUserInfosByUserId(Long.valueOf(nextDealPersonValue));
                                    if(WfUtils.isNotEmptyForMap(userInfo)) {
                                        Object avatarObj = userInfo.get("avatar");
                                        if(WfUtils.isNotEmptyString(avatarObj)) {
                                            avatar = avatarObj.toString();
                                        }
                                    }
                                }

                            }
                            // The placeholder is used only when the node has users. A node with no
                            // users keeps a null avatar.
                            if(WfUtils.isEmpty(avatar)) {
                                avatar = PictureResourceEnum.NOBODY.getValue();
                            }
                        }
                        if("approve".equals(auditType)) {
                            nextNodeInfo.put("nextnodeid", nextNodeValue);
                            nextNodeInfo.put("nextnodetext", nextNodeText);
                            nextNodeInfo.put("nextnodetype", nextNodeType);
                            nextNodeInfo.put("nextparticipant", participantInfo);
                            nextNodeParticipantInfo.add(nextNodeInfo);
                            // The cache entry is rewritten on every pass with the list built so
                            // far, so after the loop it holds all nodes. This happens only for
                            // approve.
                            getPageCache().put("nextparticipantinfo", SerializationUtils.toJsonString(nextNodeParticipantInfo));
                        }
                        // The suffix uses the same format as the key at 219. With ids 11 and 12
                        // and node "n2" the value becomes "11、12、_and_n2_and_false", while
                        // nextDealPersonValueSb keeps the bare "11、12、".
                        nextDealPersonValueMsg.append("_and_").append(nextNodeValue).append("_and_").append(isYunzhijiaTask);
                        mapParam = new HashMap<>();
                        mapParam.put("nextNodeValue", nextNodeValue);
                        mapParam.put("nextNodeText", nextNodeText);
                        mapParam.put("nextNodeType", nextNodeType);
                        mapParam.put("nextDealPersonValueSb", nextDealPersonValueSb.toString());
                        mapParam.put("nextDealPersonValue", nextDealPersonValueMsg.toString());
                        mapParam.put("nextDealPersonText", nextDealPersonTextMsg.toString());
                        if(WfUtils.isNotEmpty(nextDealPersonTextBySetting.toString())) {
                            mapParam.put("nextDealPersonText", nextDealPersonTextBySetting.toString());
                        }
                        mapParam.put("avatar", avatar);
                        mapParam.put("isEndEvent", isEndEvent);
                        mapParam.put("issinglepersonassign",isSinglePersonAssign);
                        mapParam.put("isemptyparticipant",isEmptyparticipant);
                        // The same JSON is stored under two keys. With auditNumber "A1" and node
                        // "n2" these are "A1n2" and "A1n2recall".
                        cacheMap.put(auditNumber+nextNodeValue,SerializationUtils.toJsonString(mapParam));
                        cacheMap.put(auditNumber+nextNodeValue+"recall",SerializationUtils.toJsonString(mapParam));
                        currentNodeForNextDealPersonItems.add(auditNumber+nextNodeValue);

                        dataItems.add(mapParam);
                    }
                }


            } else {
                isOpenAfterParticipant = false;
            }
            cacheMap.put("currentNodeForNextDealPersonItems",SerializationUtils.toJsonString(currentNodeForNextDealPersonItems));
            cacheMap.put("isChangePersonByNodeList",SerializationUtils.toJsonString(isChangePersonByNodeList));
            //接口返回结果内容
            mapParam = new HashMap<>();
            mapParam.put("dataItems", dataItems);
            // This must run after the loop, because the flags it reads are collected across all
            // nodes.
            Boolean isShowOrHidePariticipant = calcShowOrHideParticipant(elements,taskInfo, isOpenAfterParticipant, editParticipant, personScene,matchNextParticipantWay);
            getView().setVisible(isShowOrHidePariticipant, "imageap_showchoosepage");
            if("approve".equals(auditType)) {
                getPageCache().put("isshoworhidepariticipant", String.valueOf(isShowOrHidePariticipant));
            }
            mapParam.put("isShowHref", isShowOrHidePariticipant);
            // getNextNodeData reads this entry back as its cached result, so the stored map must
            // match what this method returns.
            cacheMap.put(auditNumber+"pcMode",SerializationUtils.toJsonString(mapParam));
            if(WfUtils.isNotEmptyForMap(cacheMap)){
                getPageCache().put(cacheMap);
            }
            return mapParam;
        }

    /**
     * Decides whether the link to choose the next handler is shown. When no task is passed in, the
     * "toHandle" task is loaded from the cached task id.
     */
    private Boolean calcShowOrHideParticipant(AuditTask elements, TaskInfo taskInfo,boolean isOpenAfterParticipant, boolean editParticipant, String personScene,boolean matchNextParticipantWay) {
            Boolean isShowOrHidePariticipant = Boolean.FALSE;
            if(taskInfo==null) {
                String taskId = getPageCache().get("taskid");
                if(WfUtils.isNotEmpty(taskId)) {
                    TaskService taskService = ((WorkflowService)ServiceFactory.getService(WorkflowService.class)).getTaskService();
                    taskInfo = taskService.findTaskByIdAndType(Long.valueOf(taskId), "toHandle");
                }
            }
            // 可再指派的节点已有结束的历史活动时不显示
            if(taskInfo != null && elements!=null
                    && elements.getAllowNextPersonSettingModel()!=null
                    && elements.getAllowNextPersonSettingModel().getAllowNextPersonSetting()!=null
                    && elements.getAllowNextPersonSettingModel().getAllowNextPersonSetting().getReAssignPerson()!=null
                    && elements.getAllowNextPersonSettingModel().getAllowNextPersonSetting().getReAssignPerson() )
            {
                // When reassignment is enabled and the history shows this activity already ended
                // for the same business key, the link is hidden, whatever the other flags say.
                QFilter q1 = new QFilter("businessKey", "=", taskInfo.getBusinessKey());
                QFilter q2 = new QFilter("activityId", "=", elements.getId());
                QFilter q3 = new QFilter("endTime", "is not null", null);
                boolean exists = QueryServiceHelper.exists("wf_hiactinst", new QFilter[]{q1, q2, q3});
                if(exists) {
                    return isShowOrHidePariticipant;
                }
            }
            // 在显不显示中判断是否可以编辑下一节点
            if (isOpenAfterParticipant && editParticipant) {
                // The link is shown only when choice is on and editing is allowed. In the "only"
                // scene a handler-count rule must also have matched, and in the "assign" scene the
                // cached "isPCShow" must parse as true. Every other case hides it.
                if ("only".equals(personScene) && matchNextParticipantWay){
                    isShowOrHidePariticipant = Boolean.TRUE;
                }
                else if (("assign").equals(personScene)) {
                    String isPCShow = getPageCache().get("isPCShow");
                    if(isPCShow!=null && Boolean.parseBoolean(isPCShow)) {
                        isShowOrHidePariticipant = Boolean.TRUE;
                    }
                    else {
                        isShowOrHidePariticipant = Boolean.FALSE;
                    }
                }
                else{
                    isShowOrHidePariticipant = Boolean.FALSE;
                }
            }
            else {
                isShowOrHidePariticipant = Boolean.FALSE;
            }
            return isShowOrHidePariticipant;
        }

    public List<Map<String,Object>>getFeedbackInfo(){
            // The process instance id comes from the page cache, so it must be cached before this
            // is called.
            String processInstanceId=getPageCache().get("processInstanceId");
            TaskService taskService = super.getTaskService();
            List<Map<String,Object>> feedbackInfos=taskService.getFeedbackInfosByProcessInstanceId(processInstanceId);
            return feedbackInfos;
        }

    public void saveFeedbackInfo(ILocaleString feedbackMsg) {
            HashMap<String,Object> customParam=new HashMap<>();
            customParam.put("businesskey",getPageCache().get("businesskey"));
            // Long.parseLong throws NumberFormatException when the cached id is missing or not
            // numeric.
            customParam.put("processInstanceId",Long.parseLong(getPageCache().get("processInstanceId")));
            customParam.put("feedbackMsg",feedbackMsg);
            getTaskService().saveFeedbackInfo(customParam);
        }

    public void deleteFeedbackInfoById(String feedbackId) {
            getTaskService().deleteFeedbackInfoById(feedbackId);
        }

    protected String getValueFromMap(Map<String,Object> map,String key) {
            if(WfUtils.isNotEmptyForMap(map)){
                Object value = map.get(key);
                if(null!=value){
                    return value.toString();
                }
            }
            return null;
        }

    /**
         *生成新的pageId
         */
    protected String getPageId(String taskId){
            // Each call makes a new random id and replaces any earlier one stored for the same
            // task.
            String tabItemPageid = UUID.randomUUID().toString();
            getPageCache().put("hasCurrentPageTab"+taskId, tabItemPageid);
            return tabItemPageid;
        }

    /**
         * 检查当前是否有tab页
         *
         */
    protected boolean hasCurrentPageTab(String taskId) {
            // If a page id is cached but its view no longer exists, the stale key is removed and
            // false is returned, so the caller opens a new tab.
            String pageId = getPageCache().get("hasCurrentPageTab"+taskId);
            if(WfUtils.isNotEmpty(pageId)) {
                IFormView formView = getView().getViewNoPlugin(pageId);
                if(formView != null) {
                    // An existing tab is brought to the front instead of being opened again.
                    formView.activate();
                    getView().sendFormAction(formView);
                    return true;
                }else {
                    getPageCache().remove("hasCurrentPageTab"+taskId);
                }
            }
            return false;
        }

    protected DynamicObject getSelectRowData(String entryEntityName) {
            AbstractGrid grid = this.getView().getControl(entryEntityName);
            if (grid != null ) {
                int row = grid.getEntryState().getFocusRow();
                logger.info("getSelectRowData -- row:"+row);
                // A focus row of -1 means no row is selected, and null is returned. Null is also
                // returned when the grid control is missing.
                if (row > -1 ){
                    IDataModel model = (IDataModel)this.getModel();
                    DynamicObject dataEntity = model.getDataEntity(true);
                    DynamicObjectCollection entrys = (DynamicObjectCollection)dataEntity.get(entryEntityName);
                    logger.info("getSelectRowData -- entrys:"+entrys);
                    return (DynamicObject)entrys.get(row);
                }
            }
            return null;
        }

    /**
     * Returns the cached result of getNextUserTaskNode when possible. It recomputes when an
     * add-sign flag is cached, when no result is cached for this audit number, or when
     * "auditCacheUnUsable" is true.
     */
    protected Map<String,Object> getNextNodeData(String auditNumber,String auditType,TaskHandleContext context) {
            Map<String,Object> nextUserTaskNodeMap = null;
            String auditNumberCache = getPageCache().get(auditNumber+"pcMode");
            String auditCacheUnUsable = getPageCache().get("auditCacheUnUsable");
            String addsign = getPageCache().get("addsign");// 加签标识
            if(addsign != null || (auditNumberCache == null || (WfUtils.isNotEmpty(auditCacheUnUsable) && Boolean.parseBoolean(auditCacheUnUsable)))) {
                AuditTask auditTask = null;
                // The flow element from the handle context is used when a context is given.
                // Otherwise the current audit task elements are used.
                if(context==null) {
                    auditTask = (AuditTask) getAuditTaskElements();
                }
                else {
                    auditTask = (AuditTask) context.getFlowElement();
                }
                // The cached task id must be numeric, because Long.valueOf throws otherwise.
                nextUserTaskNodeMap = getNextUserTaskNode(auditType, auditNumber,auditTask , getPageCache().get("businesskey"), Long.valueOf(getPageCache().get("taskid")),context==null?null:context.getTask());
                // The unusable flag is cleared after one recompute, so the next call can use the
                // cache again.
                getPageCache().remove("auditCacheUnUsable");
            }else {
                nextUserTaskNodeMap = (Map<String, Object>)SerializationUtils.fromJsonString(auditNumberCache, Map.class);
            }

            return nextUserTaskNodeMap;

        }

}
