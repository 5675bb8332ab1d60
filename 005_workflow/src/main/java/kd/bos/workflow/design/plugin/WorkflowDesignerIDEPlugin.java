/*
 * Drives the workflow designer form: it builds the left node-toolbox sidebar and the right
 * configuration panels from node templates, then handles toolbar clicks for save, publish, check,
 * simulated testing and adding nodes to the diagram. Sidebar building runs through initStencils,
 * which gathers enabled template ids, groups their stencil configs by category or by business
 * entity, and renders each group as a collapsible JSON panel. The category numbers it caches are
 * read later to register matching entity properties and to set the initial fold state. Save and
 * publish both go through saveModel, which validates the graph and copies process properties onto
 * the stored model before saving it. The page cache carries state between requests: the saved
 * model id, the opened test page, the last node-add time and the category list.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.event.BeforeAddNodeToDigramEvent;
import kd.bos.workflow.design.plugin.event.BeforeSaveDigramEvent;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.plugin.validate.IValidateResult;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.DesignerEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeToolBoxEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeToolBoxEntityConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

import org.apache.commons.beanutils.MethodUtils;

/**
 * Page plugin whose handlers are called by the form framework; it declares no instance fields, so
 * anything that must survive between requests is kept in the page cache, and selectionCellId and
 * modelType come from the superclass.
 */
public class WorkflowDesignerIDEPlugin extends AbstractWorkflowDesignerPlugin implements IValidateResult {
	private static final String KEY_WFDESIGNER = "wfdesigner";
	protected static final String STYLE_CENTER = "center";
    private static final String BTN_SAVE = "save";
    private static final String BTN_PUBLISH = "publish";
    private static final String BTN_SETUP = "processsetup";
    private static final String BTN_CHECK = "checkbtn";
    private static final String BTN_AUTOTEST = "autotest";
    private static final String HIDDENVECTOR = "hiddenvector";
    private static final String SHOWVECTOR = "showvector";
    /**
     * Key of the sidebar control whose metadata is replaced with the generated stencil panels,
     * both on first load and in refreshStencilsPanel.
     */
    private static final String PANEL_SIDEBAR = "flexpanelap3";
    /**
     * Page cache key for the id of the last successfully saved model; publishOrUpdateModel refuses
     * to open the test page until it is set.
     */
    private static final String SAVED_MODEL_ID = "savedModelId";
    /**
     * Action id of the deployment confirm form's close callback, matched in closedCallBack.
     */
    private static final String ACTIONID_PUBLISH = "modelPublishCallBack";
    /**
     * Page cache key for the page id of the opened testing form, so a repeated test run
     * re-activates that page instead of opening another one.
     */
    private static final String KEY_OPENED_PAGE_ID = "opened_page_id";
    /**
     * Page cache key for the millisecond time of the last accepted node add; validateFrequency
     * reads it and beforeClosed removes it.
     */
    private static final String KEY_LAST_ADDNODETIME = "lasttime";
    /**
     * Permission item checked on the wf_model entity in save before anything is written.
     */
    public static final String SAVEPERMISSION = "0=KX5+QVF5+R";
	/**
	 * Format for per-category control ids, prefix first and then category number: with FOLD and
	 * the number 'approve' it gives 'fold_approve_category'. The click handler relies on these ids
	 * starting with 'fold_', 'unfold_' or 'label'.
	 */
	private static final String KEY_CATEGORY = "%s_%s_category";
	/**
	 * With the number 'approve' this gives 'approve_category', the id of the panel that holds a
	 * category's stencils; removing the 'fold_' or 'unfold_' prefix from an icon id yields exactly
	 * this id.
	 */
	private static final String NUMBER_CATEGORY = "%s_category";
	private static final String CATEGORYNUMBER = "categoryNumber";
	private static final String FLEXPANEL = "flexpanel";
	private static final String FOLD = "fold";
	private static final String FOLDUNDERLINE = "fold_";
	private static final String LABEL = "label";
	private static final String NUMBER = "number";
	private static final String UNFOLD = "unfold";
	private static final String UNFOLDUNDERLINE = "unfold_";
	private static final String NODETEMPLATE = "nodetemplate";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 'rightpanel' is listened to together with the toolbar buttons; the fold icons and the
        // stencil images and labels get their listeners when onGetControl creates them.
        addClickListeners(BTN_SAVE, BTN_PUBLISH, "rightpanel", BTN_SETUP, BTN_CHECK, BTN_AUTOTEST, HIDDENVECTOR, SHOWVECTOR);
    }
    
    /**
     * Builds both dynamic areas in one pass: initStencils fills the sidebar stencils and their
     * configuration panels, addOtherConfigPanel adds panels for elements that have no stencil, and
     * every panel is then hidden until a cell is selected.
     */
    protected void initDynamicPanels() {
    	FormShowParameter showParameter = this.getView().getFormShowParameter();
		// The model_type custom parameter selects which domain stencil set is offered in the
		// sidebar.
		String modelType = (String) showParameter.getCustomParam("model_type");
    	List<StencilConfig> configs = this.getDomainModelStencils(modelType);
    	
    	Set<String> types = new HashSet<String>(16);
    	JSONArray confPanels = new JSONArray();
    	JSONArray stencils = new JSONArray();
    	this.initStencils(stencils, confPanels, configs, types);	//stencils, confPanels, domain stencils, stencil types
    	
    	Map<String, Object> sidebarDatas = new HashMap<String, Object>();
    	sidebarDatas.put("items", stencils);
    	this.getView().updateControlMetadata(PANEL_SIDEBAR, sidebarDatas);
    	
    	// Must run after initStencils so the extra panels are appended to the same array and their
    	// types join the set that gets hidden below.
    	this.addOtherConfigPanel(confPanels, types);
    	
    	Map<String, Object> datas = new HashMap<String, Object>();
        datas.put("items", confPanels);
        this.getView().updateControlMetadata("rightpanel", datas);
        
        // Hide all configuration panels, then show it by the selected cell
        Set<String> panelIds = new HashSet<String>(types.size());
        for(String type: types){
        	panelIds.add(this.getConfigurePanelId(type));
        }
        this.getView().setVisible(Boolean.FALSE, panelIds.toArray(new String[]{}));
        // Every created panel type is cached as JSON under 'allType' so later requests on this
        // page can see them.
        this.getPageCache().put("allType", SerializationUtils.toJsonString(types));
    }

    /**
     * Overridable source of the domain stencil configs; getStencilMap matches each config id
     * against the stencil type of a node template.
     */
    protected List<StencilConfig> getDomainModelStencils(String modelType) {
    	return DesignerModelUtil.getStencilConfigs(modelType,true);
    }
    
    /**
     * Loads only bpmnxmlid and entrabillid of the wf_model record named by the 'id' custom
     * parameter; Long.valueOf throws if that parameter is absent or not numeric.
     */
    protected DesignerEntity getDesignerEntity() {
    	String modelId = (String) this.getView().getFormShowParameter().getCustomParam("id");
        String fields = String.format("%s,%s", "bpmnxmlid", "entrabillid");
        return (DesignerEntity) this.getRepositoryService().findEntityById(Long.valueOf(modelId), "wf_model", fields);
    }
    
	/**
	 * Steps: enabled template ids in toolbox order, their entities in the same order, lookups by
	 * template number, one stencil config per template, grouping by category or entity, then JSON
	 * rendering with category groups placed before entity groups. The numbers of the categories
	 * that got a header are cached for registerDynamicProps and afterCreateNewData.
	 */
	protected void initStencils(JSONArray stencils, JSONArray confPanels, List<StencilConfig> configs, Set<String> types) {
		List<Long> nodeTemplateIds = this.getNodeTemplateIdsForToolBox();

		List<NodeTemplateEntity> nodeTemplateEntitys = getNodeTemplateEntitys(nodeTemplateIds);
		Map<String,NodeTemplateEntity> toolNodeTemplateMap = getToolNodeTemplateMap(nodeTemplateEntitys);
		Map<String,StencilConfig> stencilMap = getStencilMap(configs, nodeTemplateEntitys);
		Map<String,List<StencilConfig>> groupStencilMap = new LinkedHashMap<>();
		Map<String,List<StencilConfig>> entityStencilMap = new LinkedHashMap<>();
		Map<String,DynamicObject> groupMap = new LinkedHashMap<>();
		Map<String,DynamicObject> entityMap = new LinkedHashMap<>();
		this.initGroupingInformation(stencilMap, toolNodeTemplateMap, groupStencilMap, entityStencilMap, groupMap, entityMap);
		List<String> categoryNumbers = new ArrayList<>();
		// Both calls share categoryNumbers, so 'fistCategory' is set only by the first group
		// rendered overall, which is a category group whenever one exists.
		addStencilsJsonObject(stencils, confPanels, types, groupStencilMap, groupMap, categoryNumbers);
		addStencilsJsonObject(stencils, confPanels, types, entityStencilMap, entityMap, categoryNumbers);
		this.getPageCache().put(CATEGORYNUMBER, SerializationUtils.toJsonString(categoryNumbers));
	}

	/**
	 * Re-reads the templates with the enabled filter and returns them in the order of
	 * nodeTemplateIds, so the query's row order does not matter. An id with no matching enabled
	 * row leaves a null entry, which getToolNodeTemplateMap skips.
	 */
	private List <NodeTemplateEntity> getNodeTemplateEntitys(List<Long> nodeTemplateIds) {
		RepositoryService repositoryService = this.getRepositoryService();
		QFilter nodeTemplateFilter1 = new QFilter("id", "in", nodeTemplateIds);
		QFilter nodeTemplateFilter2 = new QFilter("enable", "=", "1");
		QFilter[] nodeTemplateFilters = {nodeTemplateFilter1,nodeTemplateFilter2};
		List <NodeTemplateEntity> nodeTemplateEntitys = repositoryService.findEntitiesByFilters("wf_nodetemplate",nodeTemplateFilters);
		Map< Long, NodeTemplateEntity> nodeTemplateEntitysMap = new HashMap< Long, NodeTemplateEntity>(nodeTemplateEntitys.size());

		for(NodeTemplateEntity nodeTemplateEntity: nodeTemplateEntitys){
			nodeTemplateEntitysMap.put(nodeTemplateEntity.getId(), nodeTemplateEntity);
		}
		List <NodeTemplateEntity> orderedNodeTemplateEntitys =new ArrayList<NodeTemplateEntity>(nodeTemplateIds.size());
		for(Long nodeTemplateId: nodeTemplateIds){
			orderedNodeTemplateEntitys.add(nodeTemplateEntitysMap.get(nodeTemplateId));
		}
		return orderedNodeTemplateEntitys;
	}

	/**
	 * 记录节点模板编码和工具箱图标配置的对应关系
	 * 用类型模板的工具箱图标来创建用户自定义的节点模板图标配置
	 */
	private Map<String, StencilConfig> getStencilMap(List<StencilConfig> configs, List<NodeTemplateEntity> nodeTemplateEntitys) {
		// First keyed by domain config id, which is a stencil type; each template's clone is then
		// added under the template number, so a template number equal to a stencil type replaces
		// that domain entry.
		Map<String, StencilConfig> stencilConfigMap = new HashMap<>(nodeTemplateEntitys.size());
		for(StencilConfig config: configs){
			stencilConfigMap.put(config.getId(), config);
		}
		for(NodeTemplateEntity nodeTemplateEntity: nodeTemplateEntitys){
			// A template whose stencil type has no domain config gets no clone; unless its number
			// happens to match a config id it maps to null below, and addStencilsJsonObject skips
			// null configs.
			StencilConfig config = stencilConfigMap.get(nodeTemplateEntity.getStencilType());
			if(config == null) {
				log.info(String.format("The config of %s is null.", nodeTemplateEntity.getStencilType()));
				continue;
			}
			// Cloned so the config objects in configs keep their own id and name; setTemplate
			// records the underlying stencil type, which addNodeToDiagram later uses as the real
			// node type.
			StencilConfig clone = config.clone();
			clone.setId(nodeTemplateEntity.getNumber());
			clone.setStencilName(nodeTemplateEntity.getName());
			clone.setTemplate(nodeTemplateEntity.getStencilType());
			//nodeTemplateEntity就是用户自定义的节点模板
			clone.setVisible(true);
			stencilConfigMap.put(nodeTemplateEntity.getNumber(), clone);
		}

		// Rebuilt in template order so the sidebar follows the toolbox order, and domain configs
		// that no template refers to are dropped.
		Map<String, StencilConfig>  stencilMap = new LinkedHashMap<String, StencilConfig>(stencilConfigMap.size());
		for(NodeTemplateEntity nodeTemplateEntity: nodeTemplateEntitys){
			stencilMap.put(nodeTemplateEntity.getNumber(),stencilConfigMap.get(nodeTemplateEntity.getNumber()));
		}
		return stencilMap;
	}

	/**
	 *按类别封装stencils,左侧设计器是按照item[{{item[{}]}}]放置的。
	 */
	private void addStencilsJsonObject(JSONArray stencils, JSONArray confPanels, Set<String> types, Map<String, List<StencilConfig>> groupInfoMap,
                                       Map<String, DynamicObject> categoryMap, List<String> categoryNumbers) {
		// Each map entry becomes one collapsible block: an outer panel whose id is the category
		// number, holding the header label, the fold icon, the unfold icon and the panel of
		// stencils.
		Set<Map.Entry<String, List<StencilConfig>>> groupInfoEntrySet  = groupInfoMap.entrySet();
		for (Map.Entry<String, List<StencilConfig>> groupInfo: groupInfoEntrySet){
			// 1.创建每组的标题（标题可能是从类别模板的，也有可能是单据实体的，看是否从工具箱配置的节点模板）
			DynamicObject category = categoryMap.get(groupInfo.getKey());
			// A group whose key has no category or entity record, for example an entity not found
			// in bos_entityobject, gets no header and is skipped entirely.
			if(category == null){
				log.info(String.format("The category of %s is null.", groupInfo.getKey()));
				continue;
			}
			// categoryNumbers is empty only before the first header, so this records the first
			// rendered category, which afterCreateNewData leaves expanded.
			if(categoryNumbers.isEmpty()){
				getPageCache().put("fistCategory", category.getString(NUMBER));
			}
			// Added before it is known whether any stencil is visible, so a category whose
			// stencils are all hidden still gets its properties registered and its visibility
			// toggled, although no panel is rendered for it.
			categoryNumbers.add(category.getString(NUMBER));
			JSONArray items = new JSONArray();
			// 2.创建组内节点
			for (StencilConfig  stencilConfig: groupInfo.getValue()) {
				if(stencilConfig == null){
					continue;
				}
				initStencil(items, confPanels, types, stencilConfig);
			}
			// No visible stencil in this group, so no panel is emitted.
			if(items.isEmpty()){
				continue;
			}
			JSONObject wholePanel = this.getWholePanel(category.getString(NUMBER));
			JSONObject categoryPanel = this.getCategoryNodeJSON(category);
			// 3.将这组节点的创建信息封装成JSONObject。
			categoryPanel.put("items", items);
			JSONArray array =new JSONArray();
			// The order of these four children fixes the layout: label, fold icon, unfold icon,
			// then the stencils panel.
			array.add(this.getCategoryLable(category));
			array.add(this.getFoldIconJson(category, FOLD, "kdfont kdfont-bottom"));
			array.add(this.getFoldIconJson(category, UNFOLD, "kdfont kdfont-top"));
			array.add(categoryPanel);
			wholePanel.put("items", array);
			stencils.add(wholePanel);
		}
	}
        
	/**
	 * Templates with an entity id are grouped under that entity and all others under their group's
	 * number. The maps are LinkedHashMaps, so groups appear in the order their first template
	 * appears in stencilMap. Entity display records are loaded afterwards in a single query.
	 */
	private void initGroupingInformation(Map<String, StencilConfig> stencilMap, Map<String, NodeTemplateEntity> toolNodeTemplateMap,
                                         Map<String, List<StencilConfig>> groupInfoMap, Map<String, List<StencilConfig>> entityInfoMap, Map<String, DynamicObject> groupMap, Map<String, DynamicObject> entityMap) {
		Set<String> entityIds = new HashSet<>();
		Set<Map.Entry<String, StencilConfig>> entrySet = stencilMap.entrySet();
		for(Map.Entry<String, StencilConfig> entry : entrySet){

			String key = entry.getKey();
			NodeTemplateEntity nodeTemplate = toolNodeTemplateMap.get(key);
			// Only stencils whose key is an enabled toolbox template are grouped; any other key is
			// logged and dropped.
			if(nodeTemplate == null){
				logger.info(String.format("nodeTemplate is null. %s",key));
				continue;
			}
			// 如果属于实体,则按实体分组
			String entityId = nodeTemplate.getEntityId();
			if(WfUtils.isNotEmpty(entityId)) {
				List<StencilConfig> entityIdStencilConfig = entityInfoMap.get(entityId);
				// A key present with an empty list is treated as new; entityIds is a set, so
				// adding the same entity again does no harm.
				if(entityIdStencilConfig == null || entityIdStencilConfig.isEmpty()){
					entityIdStencilConfig = new ArrayList<>();
					entityIdStencilConfig.add(entry.getValue());
					entityInfoMap.put(entityId, entityIdStencilConfig);
					entityIds.add(entityId);
				}else {
					entityIdStencilConfig.add(entry.getValue());
				}
			}else{
				// 如果属于类别,则按类别分组
				DynamicObject group = nodeTemplate.getGroup();
				String groupNumber = group.getString(NUMBER);
				List<StencilConfig> groupIdStencilConfig = groupInfoMap.get(groupNumber);
				if(groupIdStencilConfig == null){
					groupIdStencilConfig = new ArrayList<>();
					groupIdStencilConfig.add(entry.getValue());
					groupInfoMap.put(groupNumber, groupIdStencilConfig);
					// The group record is stored once, from the first template seen, and later
					// supplies the header label.
					groupMap.put(groupNumber, group);
				}else{
					groupIdStencilConfig.add(entry.getValue());
				}
			}
		}
		if(!entityIds.isEmpty()) {
			QFilter [] entityFilters = new QFilter[] {new QFilter(NUMBER,"in", entityIds)};
			// Loads number and name of each bos_entityobject whose number is in entityIds; the
			// number becomes the key that addStencilsJsonObject looks up.
			DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_entityobject", "number,name" , entityFilters);
			for(DynamicObject entity : entitys) {
				entityMap.put(entity.getString(NUMBER), entity);
			}
		}

	}
	
	/**
	 * Indexes templates by number, keeping list order and skipping null entries; a later template
	 * with the same number replaces the earlier one.
	 */
	private Map<String,NodeTemplateEntity> getToolNodeTemplateMap(List<NodeTemplateEntity> nodeTemplateEntitys) {
		Map<String,NodeTemplateEntity> toolNodeTemplateMap = new LinkedHashMap<>();
		if(!nodeTemplateEntitys.isEmpty()) {
			for(NodeTemplateEntity entity : nodeTemplateEntitys) {
				if(entity != null) {
					toolNodeTemplateMap.put(entity.getNumber(), entity);
				}
			}
		}
		return toolNodeTemplateMap;
		
	}

	/**
	 * 获取工具箱中已启用的节点模板ID
	 */
	private List<Long> getNodeTemplateIdsForToolBox() {

		// Ids come from two sources: templates of the model's cloud, or those allowed by
		// getNodeTemplateFilter, then the default toolbox entries not yet listed. The combined
		// list is then reduced to enabled templates while keeping its order. Example: app ids [5,
		// 7] and toolbox [7, 9] give [5, 7, 9]; if 7 is disabled the result is [5, 9].
		RepositoryService repositoryService = this.getRepositoryService();
		 List<Long> nodeTemplateIds = new ArrayList<>();
         List<NodeTemplateEntity> customNodeTemplates = new ArrayList<>();
         String modelIdStr = (String) getView().getFormShowParameter().getCustomParam("id");
         // Without an 'id' parameter the model is looked up with id 0.
         Long modelId = Long.valueOf(0);
         if(WfUtils.isNotEmpty(modelIdStr)) {
         	modelId = Long.valueOf(modelIdStr);
         }
		ModelEntity model = (ModelEntity) getRepositoryService().getModel(modelId);
		 
		 AppInfo appInfo=null;
		 if(null!=model) {
			 // The application, and from it the cloud, is resolved from the model's entry bill
			 // form; with no model or no app info no app templates are added.
			 String appId =MetadataDao.getAppIdByFormId(model.getEntraBillId());
			 log.info(String.format("appId is %s", appId));
			 appInfo=AppMetadataCache.getAppInfo(appId);
		 }
		 if(null!=appInfo) {
			 QFilter filter = new QFilter("cloudid", "=" , appInfo.getCloudId());
    		
    		 //构建根据实体ID排除业务域不存在的节点模板
			 QFilter templateFilter = this.getNodeTemplateFilter(model);
    		 // A non-null template filter replaces the cloud filter rather than being combined
    		 // with it.
    		 QFilter [] filters = {(templateFilter!=null)?templateFilter:filter};
    		 customNodeTemplates	= repositoryService.findEntitiesByFilters("wf_nodetemplate", filters);
		 }else{
			 log.info("AppInfo is null.");
		 }
		 if(customNodeTemplates != null && !customNodeTemplates.isEmpty()) {
			 for(NodeTemplateEntity nodeTemplate:customNodeTemplates) {
				 if(nodeTemplate==null) {
					continue; 
				 }
				 nodeTemplateIds.add(nodeTemplate.getId());
			 }
		}
		NodeToolBoxEntity nodeToolBoxEntity = (NodeToolBoxEntity)repositoryService.findEntityById(NodeToolBoxEntityConstants.DEFAULTID, "wf_nodetoolbox");
		// Without the default toolbox record only the app template ids are returned, and the
		// enabled check below is skipped.
		if(nodeToolBoxEntity==null) {
			return nodeTemplateIds;
		}
		DynamicObjectCollection nodeTemplateEntrys = nodeToolBoxEntity.getNodeTemplateEntry();
		for(DynamicObject nodeTemplateEntry : nodeTemplateEntrys) {
			DynamicObject nodeTemplate = nodeTemplateEntry.getDynamicObject(NODETEMPLATE);
			// The contains check keeps the list free of duplicates and preserves first-seen order.
			if(nodeTemplate == null || nodeTemplateIds.contains(nodeTemplate.getLong("id"))){
				continue;
			}
			nodeTemplateIds.add(nodeTemplate.getLong("id"));
		}
		log.info(String.format("WorkflowDesignerIDEPlugin:getNodeTemplateIdsForToolBox nodeTemplateIds is :%S", Arrays.toString(nodeTemplateIds.toArray())));
		QFilter filter1 = new QFilter("id", "in", nodeTemplateIds);
		QFilter filter2 = new QFilter("enable", "=", "1");
		QFilter[] filters = {filter1,filter2};
		List <NodeTemplateEntity> nodeTemplates = this.getRepositoryService().findEntitiesByFilters("wf_nodetemplate",filters);
		// Used as a set of enabled ids: the lookup below returns null for ids that are disabled or
		// not found.
		Map< Long, Long> orderNodeTemplates = new HashMap<>(nodeTemplates.size());

		for(NodeTemplateEntity nodeTemplateEntity: nodeTemplates){
			Long id =nodeTemplateEntity.getId();
			orderNodeTemplates.put(id, id);
		}
		List <Long> enableNodeTemplateIds =new ArrayList<>(nodeTemplates.size());
		for(Long id: nodeTemplateIds){
			Long nodeTemplateId =orderNodeTemplates.get(id);
			if(WfUtils.isNotEmpty(nodeTemplateId)){
				enableNodeTemplateIds.add(nodeTemplateId);
			}

		}
		return  enableNodeTemplateIds;

	}

	
	/**
	 * Builds a clickable vector icon with id '<key>_<number>_category'; fontClass picks the glyph,
	 * the bottom arrow for fold and the top arrow for unfold.
	 */
	private JSONObject getFoldIconJson(DynamicObject category, String key, String fontClass) {
		String number = category.getString(NUMBER);
		JSONObject foldIcon = new JSONObject();
		foldIcon.put("showStyle", Integer.valueOf(0));
		foldIcon.put("clickable", Boolean.TRUE);
		foldIcon.put("type", "vector");
		foldIcon.put("text-align", STYLE_CENTER);
		foldIcon.put("fontClass", fontClass);
		foldIcon.put("fs", "16px");
		foldIcon.put("id", String.format(WorkflowDesignerIDEPlugin.KEY_CATEGORY, key, number));
		JSONObject style = new JSONObject();
		JSONObject margin = new JSONObject();
		margin.put("b", "0px");
		margin.put("t", "16px");
		margin.put("l", "0px");
		margin.put("r", "0px");
		style.put("m", margin);
		foldIcon.put("s", style);
		
		JSONObject width = new JSONObject();
		this.setLocaleProperties(width, "15%");
		foldIcon.put("w", width);
		foldIcon.put("fc", "#B2B2B2");
		return foldIcon;
	}
	
	/**
	 * Outer flex panel for one category: row direction, wrapping, full width, with the category
	 * number as its id.
	 */
	private JSONObject getWholePanel(String number) {
		JSONObject categoryPanel = new JSONObject();
		categoryPanel.put("id", number);
		categoryPanel.put("type", FLEXPANEL);
		categoryPanel.put("wr", Boolean.TRUE);
		categoryPanel.put("gr", "1");
		categoryPanel.put("dr", "row");
		JSONObject width = new JSONObject();
		this.setLocaleProperties(width, "100%");
		categoryPanel.put("w", width);
		return categoryPanel;
	}
	
	/**
	 * Category header label with id 'label_<number>_category'; its caption copies every locale
	 * entry of the category name. Clicks on it do nothing, because click returns for keys starting
	 * with 'label'.
	 */
	private JSONObject getCategoryLable(DynamicObject category) {
		JSONObject categoryLable = new JSONObject();
		JSONObject style = new JSONObject();
		JSONObject margin =new JSONObject();
		margin.put("b", "0px");
		margin.put("t", "12px");
		margin.put("l", "5%");
		margin.put("r", "0px");
		style.put("m", margin);
		categoryLable.put("s", style);
		categoryLable.put("showStyle", Integer.valueOf(0));
		categoryLable.put("clickable", Boolean.TRUE);
		categoryLable.put("type", LABEL);
		categoryLable.put("fs", "14px");
		categoryLable.put("fw", "bold");
		JSONObject width = new JSONObject();
		this.setLocaleProperties(width, "80%");
		categoryLable.put("w", width);
		categoryLable.put("gr", "0");
		categoryLable.put("sk", "1");
		String number = category.getString(NUMBER);
		categoryLable.put("id", String.format(KEY_CATEGORY, LABEL, number));
		JSONObject caption =new JSONObject();
		ILocaleString name = category.getLocaleString("name");
		Set<Map.Entry<String, String>> nameentrySet = name.entrySet();
		for(Map.Entry<String, String> entry:nameentrySet){
			caption.put(entry.getKey(), entry.getValue());
		}
		categoryLable.put("caption", caption);
		return categoryLable;
	}
	
	/**
	 * Panel holding the category's stencils, shown or hidden by the fold icons. Its text and width
	 * maps get one entry per locale of the category name, while the height map stays empty.
	 */
	private JSONObject getCategoryNodeJSON(DynamicObject category) {
		JSONObject categoryNodePanel = new JSONObject();
		categoryNodePanel.put("type", FLEXPANEL);

		String number = category.getString(NUMBER);
		categoryNodePanel.put("id", String.format(NUMBER_CATEGORY, number));
		JSONObject text = new JSONObject();
		JSONObject height = new JSONObject();
		JSONObject width = new JSONObject();
		
		ILocaleString name = category.getLocaleString("name");
		Set<Map.Entry<String, String>> nameEntrySet = name.entrySet();
		for(Map.Entry<String, String> entry:nameEntrySet){
			text.put(entry.getKey(), entry.getValue());
			width.put(entry.getKey(), "100%");
		}
		
		categoryNodePanel.put("text", text);
		categoryNodePanel.put("h", height);
		categoryNodePanel.put("w", width);
		JSONObject style = new JSONObject();
		JSONObject padding = new JSONObject();
		padding.put("l", "5px");
		padding.put("r", "0px");
		padding.put("b", "15px");
		style.put("p", padding);
		JSONObject border = new JSONObject();
		border.put("b", "1px_solid_#e5e5e5");
		style.put("b", border);
		categoryNodePanel.put("s", style);
		categoryNodePanel.put("wr", Boolean.TRUE);
		categoryNodePanel.put("gr", "1");
		categoryNodePanel.put("dr", "row");
		categoryNodePanel.put("bc", "#FFFFFF");
		return categoryNodePanel;
	}
	
	/**
	 * Optional hook: when the named extension plugin can be instantiated, its getActivityIds is
	 * called with the default value of the process variable 'hr_scheme', and a Collection result
	 * becomes a bizidentification 'in' filter. Returning null makes the caller fall back to the
	 * cloud filter.
	 */
	@SuppressWarnings("unchecked")
	protected QFilter getNodeTemplateFilter(DesignerEntity designerEntity) {
		QFilter filter = null;
		final String clazz= "kd.bos.ext.hr.wf.plugin.ActivityWFDesignerExtendPlugin";
		final String method = "getActivityIds";
		Object plugin = null;
		try {
			// A createInstance failure is only logged; plugin stays null and the method returns
			// null just below.
			plugin = TypesContainer.createInstance(clazz);
		} catch (Exception e) {
			log.info(e.getMessage());
		}

		try {
			if(plugin == null) {
				log.info(String.format("%s not found.", clazz));
				return filter;
			}
			// node_1's properties come from the open graph when there is one, otherwise from the
			// stored resource JSON of the given designer entity.
			GraphModel graphModel = this.getGraphModel();
			Map<String,Object> properties = null;
			if(graphModel != null) {
				properties = graphModel.getCellProperties("node_1");
			}else {
				String json = this.getRepositoryService().getResourceById(designerEntity.getResourceId()).getData();
				JSONObject data = JSON.parseObject(json);
				properties = (Map<String, Object>) data.getJSONObject("properties");
			}
			// Stays an empty string when no variable named 'hr_scheme' exists, and that empty
			// value is still passed to the plugin.
			Object value = "";
			List<Map<String,Object>> variables=(List<Map<String, Object>>) BpmnModelUtil.
					getProperty(properties, String.format("%s.%s", "variableGroup", "variables"));
			if(variables!=null && !variables.isEmpty()) {
				for(Map<String,Object> variable:variables) {
					if("hr_scheme".equals(variable.get("name"))) {
						value = variable.get("defaultvalue");
						break;
					}
				}
			}

			Object result = MethodUtils.invokeMethod(plugin, method, value);
			// A result that is not a Collection, null included, leaves filter null, so the cloud
			// filter is used.
			if(result instanceof Collection<?>) {
				filter = new QFilter("bizidentification", "in", result);
			}
		} catch (InvocationTargetException e) {
			log.error(String.format("Invoke %s's %s Error! %s",clazz,method,WfUtils.getExceptionStacktrace(e)));
			// A business exception thrown inside the plugin is shown to the user and yields the
			// filter '1' != 1 instead of null, so the cloud filter is not used in its place; any
			// other failure only logs and returns null.
			if(e.getTargetException() instanceof KDBizException){
				this.getView().showTipNotification(e.getTargetException().getMessage());
				filter = new QFilter("1","!=",1);
			}
		} catch (Exception e) {
			log.error(String.format("Invoke %s's %s Error! %s",clazz,method,WfUtils.getExceptionStacktrace(e)));
		}
		return filter;
	}
	
    /**
     * Only visible configs produce a sidebar stencil, a configuration panel when confPanels is
     * non-null, and an entry in types; a hidden config adds nothing, which is how a group can end
     * up empty in addStencilsJsonObject.
     */
    protected void initStencil(JSONArray stencils, JSONArray confPanels, Set<String> types, StencilConfig config) {
    	if(config.isVisible()) {	//Stencils/ConfigurePanels for user
    		log.info("IDE Sidebar add stencil: " + config.getId());
    		stencils.add(this.getStencilJSON(config.getId(), config.getStencilName(), config.getImage()));
    		if(confPanels != null) {	//avoid Domain model configure
    			confPanels.add(this.getConfigureFlexJSON(config.getId()));
    		}
    		types.add(config.getId());
    	}
	}
    
    /**
     * Adds configuration panels for sequence flows, image upload and the diagram itself; these
     * have no sidebar stencil but still need panels, and adding them to types lets
     * initDynamicPanels hide them with the rest.
     */
    protected void addOtherConfigPanel(JSONArray confPanels, Set<String> types){
    	confPanels.add(this.getConfigureFlexJSON("SequenceFlow"));
    	types.add("SequenceFlow");
    	
    	confPanels.add(this.getConfigureFlexJSON("SSCImageUpload"));
    	types.add("SSCImageUpload");
    	
    	confPanels.add(this.getConfigureFlexJSON("Diagram"));
    	types.add("Diagram");
    }
	/**
	 * Sidebar tile: a column-direction flex panel holding an image and a label whose ids are
	 * derived from type. 'wr' is put twice and JSONObject keeps the later value, so it ends up as
	 * 'unset'.
	 */
	protected JSONObject getStencilJSON(String type, String name, String imgPath) {
		JSONObject stencil = new JSONObject();
		JSONObject style =new JSONObject();
		JSONObject margin = new JSONObject();
		margin.put("b", "0px");
		margin.put("t", "12px");
		margin.put("l", "5%");
		margin.put("r", "0px");
		JSONObject  padding = new JSONObject();
		padding.put("b", "0px");
		padding.put("t", "12px");
		padding.put("l", "0px");
		padding.put("r", "0px");
		JSONObject  border = new JSONObject();
		border.put("c","#EDF4F8");
		style.put("p", padding);
		style.put("m", margin);
		style.put("b", border);
		stencil.put("s", style);
		stencil.put("ai", STYLE_CENTER);
		stencil.put("id", type);
		JSONObject text = new JSONObject();
		this.setLocaleProperties(text, name);
		stencil.put("text", text);
		stencil.put("wr", Boolean.TRUE);
		stencil.put("type", FLEXPANEL);
		stencil.put("items", this.getStencilItems(type, name, imgPath));
		stencil.put("dr", "column");
		stencil.put("bc","#F4F8FC");
		JSONObject height = new JSONObject();
		this.setLocaleProperties(height, "65px");
		stencil.put("h",height);
		JSONObject width = new JSONObject();
		this.setLocaleProperties(width,"40%");
		stencil.put("w", width);
		stencil.put("wr", "unset");
		log.info(String.format("getStencilJSON: %s %s",type,name));
		return stencil;
	}

	/**
	 * Image and label children of a tile; their keys from DesignerModelUtil are what onGetControl
	 * and click receive. The image's text fills the localized '%s节点' pattern with the stencil
	 * name.
	 */
	protected JSONArray getStencilItems(String type, String name, String imgPath) {
		JSONArray items = new JSONArray();
		JSONObject image = new JSONObject();
		image.put("showStyle", Integer.valueOf(0));
        JSONObject width = new JSONObject();
        this.setLocaleProperties(width,"20px");
        image.put("w", width);
        image.put("imageKey", imgPath);
        image.put("clickable", Boolean.TRUE);
        JSONObject height = new JSONObject();
        this.setLocaleProperties(height,"20px");
        image.put("h", height);
        image.put("id", DesignerModelUtil.getStencilImageKey(type));
        JSONObject text = new JSONObject();
        this.setLocaleProperties(text,String.format(ResManager.loadKDString("%s节点", "WorkflowDesignerIDEPlugin_1", "bos-wf-formplugin"), name));
        image.put("text", text);
        image.put("type", "image");
        JSONObject label = new JSONObject();
        label.put("showStyle", Integer.valueOf(0));
        label.put("clickable", Boolean.TRUE);
        JSONObject caption = new JSONObject();
        this.setLocaleProperties(caption,name);
        label.put("caption", caption);
        label.put("id", DesignerModelUtil.getStencilLabelKey(type));
        label.put("text", caption);
        label.put("fs", "12px");
        label.put("type", LABEL);
        label.put("atw", Boolean.TRUE);
        label.put("text-align", STYLE_CENTER);
        JSONObject lableHeight = new JSONObject();
        this.setLocaleProperties(lableHeight,"30px");
        label.put("h", lableHeight);
        items.add(image);
        items.add(label);
		return items;
	}
	@Override
	public void click(EventObject evt) {
        // Keys are tested in this order: fold and unfold icons, category labels, toolbar buttons;
        // anything else is treated as a stencil image or label.
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        // Unfold icon: removing 'unfold_' leaves the stencil panel id, e.g.
        // 'unfold_approve_category' gives 'approve_category'. That panel and this icon are hidden
        // and the fold icon shown, which collapses the group.
        if(key.startsWith(WorkflowDesignerIDEPlugin.UNFOLDUNDERLINE)){
        	String value = key.replace(WorkflowDesignerIDEPlugin.UNFOLDUNDERLINE,"");
    		String incon = WorkflowDesignerIDEPlugin.FOLDUNDERLINE+value;
    		this.getView().setVisible(Boolean.TRUE, incon);
    		this.getView().setVisible(Boolean.FALSE, new String[]{value,key});
    		return;
        }else if(key.startsWith(WorkflowDesignerIDEPlugin.FOLDUNDERLINE)){
    		String value = key.replace(WorkflowDesignerIDEPlugin.FOLDUNDERLINE,"");
    		String incon = WorkflowDesignerIDEPlugin.UNFOLDUNDERLINE+value;
    		this.getView().setVisible(Boolean.FALSE, key);
    		this.getView().setVisible(Boolean.TRUE, new String[]{value,incon});
    		return;
        }else if(key.startsWith(WorkflowDesignerIDEPlugin.LABEL)){
        	return;
        }
		switch (key) {
            case WorkflowDesignerIDEPlugin.BTN_SAVE:
                save(true);
                break;
            case WorkflowDesignerIDEPlugin.BTN_PUBLISH:
                this.publish();
                break;
            case WorkflowDesignerIDEPlugin.BTN_SETUP:
                this.showProcessConfigure();
                break;
            case WorkflowDesignerIDEPlugin.BTN_CHECK:
                this.check();
                break;
            case WorkflowDesignerIDEPlugin.BTN_AUTOTEST:
                // Simulated testing needs its own permission item and then a save without
                // notification; testing starts only when that save returned a model.
                if (!PermissionServiceHelper.hasSpecificPerm(
                			Long.parseLong(RequestContext.get().getUserId()),
                			this.getPermissionAppId(),
                			"wf_model",
            				"1//JGEENPGO0")){
                    this.getView().showTipNotification(
                    		ResManager.loadKDString("您没有模拟测试的权限。", 
                    				"WorkflowDesignerIDEPlugin_24", "bos-wf-formplugin"));
                    return;
                }
                if(null != this.save(false)){
                	this.publishOrUpdateModel();
                }
                break;
            // hiddenvector hides 'flexpanelap1' and itself and shows the showvector icon;
            // showvector reverses both.
            case WorkflowDesignerIDEPlugin.HIDDENVECTOR:
				this.getView().setVisible(Boolean.FALSE, WorkflowDesignerIDEPlugin.HIDDENVECTOR,"flexpanelap1");
				this.getView().setVisible(Boolean.TRUE, WorkflowDesignerIDEPlugin.SHOWVECTOR);
                break;
            case WorkflowDesignerIDEPlugin.SHOWVECTOR:
				this.getView().setVisible(Boolean.TRUE, WorkflowDesignerIDEPlugin.HIDDENVECTOR,"flexpanelap1");
				this.getView().setVisible(Boolean.FALSE, WorkflowDesignerIDEPlugin.SHOWVECTOR);
                break;
            default:
	            // Removes the first occurrence of 'image' or 'label' to recover the stencil id,
	            // e.g. 'AutoTaskimage' gives 'AutoTask'.
	            key = key.replaceFirst("image|label", "");
	            this.addNodeToDiagram(key);
		}
	}

    /***** start Create stencils and their configure panels by node template *****/
    
    public void refreshStencilsPanel() {
    	// Rebuilds only the sidebar: confPanels is null, so initStencil creates no panels, and
    	// addNodeConfigurePanelIfNecessary receives the resulting types instead. modelType here is
    	// the inherited field, not the 'model_type' parameter read in initDynamicPanels.
    	JSONArray stencils = new JSONArray();
		Set<String> newTypes = new HashSet<String>();
		this.initStencils(stencils, null, this.getDomainModelStencils(modelType), newTypes);
		
		Map<String, Object> sidebarDatas = new HashMap<String, Object>();
    	sidebarDatas.put("items", stencils);
    	this.getView().updateControlMetadata(PANEL_SIDEBAR, sidebarDatas);
		this.addNodeConfigurePanelIfNecessary(newTypes);
    }
    
    /**
     * Creates click-enabled controls on demand for the dynamically added ids: an 'image' suffix
     * gives an Image, a 'label' suffix or prefix gives a Label, and a 'fold' or 'unfold' prefix
     * gives a Vector. The checks run in this order, so a key matching several of them gets the
     * first match.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.endsWith("image")) {
            Image image = new Image();
            image.setKey(key);
            image.setView(this.getView());
            image.addClickListener(this);
            e.setControl(image);
        } else if (key.endsWith("label") || key.startsWith("label")) {
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }else if(key.startsWith(WorkflowDesignerIDEPlugin.UNFOLD) || key.startsWith(WorkflowDesignerIDEPlugin.FOLD)){
        	Vector vector =new Vector();
        	vector.setKey(key);
        	vector.addClickListener(this);
        	e.setControl(vector);
        	return;
        }
	}
    
    /**
     * Replaces the form's entity type with a clone that carries the per-category properties; if
     * cloning fails, registerDynamicProps returns at once and null is passed to setNewEntityType.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
    	MainEntityType oldMainType = e.getOriginalEntityType();
    	MainEntityType newMainType;
    	try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (Exception e2) {
			log.info(String.format("getEntityType has error;error infomation is: %s",WfUtils.getExceptionStacktrace(e2)));
			newMainType = null;
		}
    	registerDynamicProps(newMainType);
    	e.setNewEntityType(newMainType);
    }
    
    /**
     * Registers three database-ignored properties per cached category, named after the stencil
     * panel, fold icon and unfold icon ids, e.g. 'approve_category', 'fold_approve_category' and
     * 'unfold_approve_category'; the header label id gets none. Nothing is registered until
     * initStencils has cached the category list.
     */
    private void registerDynamicProps(MainEntityType newMainType) { //create a new EntityType and build dynamic props into it
        if (newMainType == null) return;
        
        String categoryNumberStr = getPageCache().get(WorkflowDesignerIDEPlugin.CATEGORYNUMBER);
        if(WfUtils.isEmpty(categoryNumberStr)){
        	return;
        }
        List<String> categoryNumbers = SerializationUtils.fromJsonStringToList(categoryNumberStr, String.class);
        
		for(String categoryNumber : categoryNumbers){
			FieldProp fieldProp = new FieldProp();
			fieldProp.setName(String.format(NUMBER_CATEGORY, categoryNumber));
			fieldProp.setDbIgnore(true);
			fieldProp.setAlias(""); 
			newMainType.registerSimpleProperty((fieldProp));
			
			FieldProp foldProp = new FieldProp();
			foldProp.setName(String.format(KEY_CATEGORY, FOLD,categoryNumber));
			foldProp.setDbIgnore(true);
			foldProp.setAlias(""); 
			newMainType.registerSimpleProperty((foldProp));
			
			FieldProp unfoldProp = new FieldProp();
			unfoldProp.setName(String.format(KEY_CATEGORY, UNFOLD,categoryNumber));
			unfoldProp.setDbIgnore(true);
			unfoldProp.setAlias(""); 
			newMainType.registerSimpleProperty((unfoldProp));
		}
    }
    
    /***** end Create stencils and their configure panels by node template *****/
    
	/***** start methods for basic operations: save/publish/check/testing/addNode *****/
    protected DesignerEntity save(boolean showNotification) {
    	// Returns the saved model, or null when the permission check fails, saveModel declines or
    	// an exception occurs. Only a successful save records SAVED_MODEL_ID; the success message
    	// and the after-save event fire only when showNotification is true, so the autotest path
    	// saves silently.
    	if(!PermissionServiceHelper.hasSpecificPerm(
    			Long.parseLong(RequestContext.get().getUserId()), 
    			this.getPermissionAppId(),
    			"wf_model",
    			WorkflowDesignerIDEPlugin.SAVEPERMISSION)) {
    		this.getView().showTipNotification(ResManager.loadKDString("您没有保存的操作权限。", "WorkflowDesignerIDEPlugin_21", "bos-wf-formplugin"));
    		return null;
    	}
        ModelEntity model = null;
        try {
            model = saveModel(false);
            if(model!=null) {
            	this.getPageCache().put(WorkflowDesignerIDEPlugin.SAVED_MODEL_ID, String.valueOf(model.getId()));
            }
            if(model != null && showNotification) {
            	this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "WorkflowDesignerIDEPlugin_2", "bos-wf-formplugin"));
            	this.fireAfterSaveDigram(model.getKey(), model.getVersion(), WorkflowDesignerIDEPlugin.KEY_WFDESIGNER);
            }
            // Reached only when saveModel did not throw; the catch branch shows the stack trace as
            // the error detail instead.
            showBlock(false, this.getView());
        } catch (Exception e) {
        	String error = WfUtils.getExceptionStacktrace(e);
        	log.error(error);
        	this.getView().showErrMessage(e.getMessage(), String.format(ResManager.loadKDString("保存失败！%s", "WorkflowDesignerIDEPlugin_3", "bos-wf-formplugin"),error));
        }
        return model;
    }
    
    /**
     * Lets listeners veto a save through the cancel flag of a beforeSaveDigram event that carries
     * the root's child shapes. A graph with no root allows the save; an exception is shown and
     * blocks it.
     */
    private boolean fireBeforeSaveDigram() {
    	GraphModel graphModel = this.getGraphModel();
    	try {
			if(graphModel == null || graphModel.getRootCell() == null) {
				return true;
			}
			BeforeSaveDigramEvent evt = new BeforeSaveDigramEvent(this.getView(), WorkflowDesignerIDEPlugin.KEY_WFDESIGNER, "beforeSaveDigram", null, 
					   graphModel.getRootCell().getChildShapes());
			fireCutomeEvent(evt);
			return !evt.isCancel();
		} catch (Exception e) {
			this.getView().showErrorNotification(e.getMessage());
		}
    	return false;
    }
    
    /**
     * Publishes in two steps: a save through saveModel, then a modal wf_modeldeploymentconfirm
     * form whose result returns through closedCallBack under ACTIONID_PUBLISH. flag tells a thrown
     * save apart from one that returned null, though both stop here.
     */
    protected void publish() {
    	if(!PermissionServiceHelper.hasSpecificPerm(
    			Long.parseLong(RequestContext.get().getUserId()), 
    			this.getPermissionAppId(),
    			"wf_model",
    			"/8M0INTY9FDA")) {
    		this.getView().showTipNotification(ResManager.loadKDString("您没有发布流程的权限。", "WorkflowDesignerIDEPlugin_23", "bos-wf-formplugin"));
    		return;
    	}
        ModelEntity model = null;
        boolean flag = true;
        try {
            model = saveModel(true);
        } catch (Exception e) {
        	log.error(WfUtils.getExceptionStacktrace(e));
        	this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("保存失败! ", "WorkflowDesignerIDEPlugin_3", "bos-wf-formplugin"));
            flag = false;
        }
        if(model != null && flag) {
	    	// Keys made of a digit followed by at least one more character are refused, e.g.
	    	// '2proc' is rejected while 'proc2' passes.
	    	if(model.getKey().matches("^\\d+.+")) {
	    		this.getView().showErrorNotification(ResManager.loadKDString("编码以数字开头的流程不允许发布！", "WorkflowDesignerIDEPlugin_11", "bos-wf-formplugin"));
	            return;
	    	}
	    	if(model.isDiscard()){
	    		this.getView().showErrorNotification(ResManager.loadKDString("流程已废弃，请恢复后再发布。", "WorkflowDesignerIDEPlugin_8", "bos-wf-formplugin"));
	        }else {
	        	// When the configuration requires it, the startup condition is checked on the
	        	// current graph before the confirm form opens.
	        	if(WfConfigurationUtil.isMustStartupCondition()) {	//必须设置启动条件
		        	GraphModel graphModel = this.getGraphModel();
		        	if(!this.hasStartupCondition(graphModel)) {
		        		this.getView().showTipNotification(ResManager.loadKDString("必须设置启动条件才能发布。", "WorkflowDesignerIDEPlugin_15", "bos-wf-formplugin"));
		        		return;
		        	}
	        	}
	        	HashMap<String, Object> map = new HashMap<String, Object>();
		        map.put("id", model.getId());
		        map.put("name", model.getName());
		        map.put("businessid", model.getBusinessId());
		        map.put("number", model.getKey());
		        map.put("version", model.getVersion());
		        FormShowParameter parameter = new FormShowParameter();
		        parameter.getOpenStyle().setShowType(ShowType.Modal);
		        parameter.setFormId("wf_modeldeploymentconfirm");
		        parameter.setCustomParam("message", map);
		        parameter.setCloseCallBack(new CloseCallBack(this, WorkflowDesignerIDEPlugin.ACTIONID_PUBLISH));
		        this.getView().showForm(parameter);
	        }
    	}
    }
    
    /**
     * For business flows, every start item with allowstart true and every event start item that
     * names an event needs a non-empty condition, and no items at all counts as true; other
     * process types only need a non-null 'startupcondrule' property. Example: [{allowstart: true,
     * condition: ''}] gives false, [{allowstart: false}] gives true.
     */
    @SuppressWarnings("unchecked")
    private boolean hasStartupCondition(GraphModel graphModel) {
    	Object processType = graphModel.getRootCellProperty("processType");
    	if(ModelType.BizFlow.name().equals(processType)) {
    		List<Map<String,Object>> startItems = (List<Map<String, Object>>) graphModel.getRootCellProperty("startItems");
    		boolean hasStartCondition = startItems != null && !startItems.isEmpty(); 
    		if(hasStartCondition) {
	    		for(Map<String, Object> item : startItems) {
	    			Boolean allowStart = (Boolean) item.get("allowstart");
	    			Object condition = item.get("condition");
	    			if(Boolean.TRUE.equals(allowStart) && this.isConditionEmpty(condition)) {
	    				return false;
	    			}
	    		}
    		}
    		List<Map<String,Object>> eventStartItems = (List<Map<String, Object>>) graphModel.getRootCellProperty("evtStartItems");
    		boolean hasEvtStartCondition = eventStartItems != null && !eventStartItems.isEmpty(); 
    		if(hasEvtStartCondition) {
	    		for(Map<String, Object> item : eventStartItems) {
	    			String eventNumber = (String) item.get("eventNumber");
	    			Object condition = item.get("condition");
	    			if(WfUtils.isNotEmpty(eventNumber) && this.isConditionEmpty(condition)) {
	    				return false;
	    			}
	    		}
    		}
    		return true;
    	}else {
    		return graphModel.getRootCellProperty("startupcondrule") != null;
    	}
    }
    
    /**
     * A String counts as empty through WfUtils.isEmpty; any other non-null object counts as a
     * condition that is set.
     */
    private boolean isConditionEmpty(Object condition) {
    	if(condition instanceof String) {
			return WfUtils.isEmpty((String) condition);
		}
    	return condition == null;
    }
    
    /**
     * Opens or re-activates the wf_testinginput page for the last saved model after validating the
     * current graph; validation errors stop it, while warnings alone let it continue.
     */
    private void publishOrUpdateModel() {
    	String modelId = this.getPageCache().get(WorkflowDesignerIDEPlugin.SAVED_MODEL_ID);
        if(modelId == null) {
        	this.getView().showTipNotification(ResManager.loadKDString("请先保存页面!", "WorkflowDesignerIDEPlugin_5", "bos-wf-formplugin"));
        	return;
        }
        try {
            Map<String, Object> content = new HashMap<String, Object>();
            content.put("graph_json", this.getGraphModel().getBpmnModelJson());
            List<ValidationError> result = this.validateBpmnModel(content);
            if(null != result && !result.isEmpty()){
            	if(ValidatorUtil.hasErrorInfo(result)){
                	DesignerModelUtil.showProcessValidateInfo(this, result);
                    return;
            	}
            }
            
            // An earlier testing page that is still open is brought to the front instead of
            // opening a second one; once it is closed getView returns null and a new page is
            // opened.
            String openedPageId = this.getPageCache().get(KEY_OPENED_PAGE_ID);
            if(null != openedPageId) {
            	IFormView openedView = this.getView().getView(openedPageId);
            	if(openedView != null) {
            		openedView.activate();
            		this.getView().sendFormAction(openedView);
            		return;
            	}
            }
	        IFormView parentView = DesignerModelUtil.getTabControlView(this.getView());
	        FormShowParameter parameter = new FormShowParameter();
	        parameter.setCustomParam("modelId", modelId);
	        parameter.setCustomParam("sp", "workflowDesinger");
	        parameter.setFormId("wf_testinginput");
	        // Inside a tab container the page opens as a new tab in '_submaintab_'; otherwise it
	        // opens as a non-modal window.
	        if(parentView != null) {
	        	parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
	            parameter.getOpenStyle().setTargetKey("_submaintab_");
	            parameter.setStatus(OperationStatus.EDIT);
	            parentView.showForm(parameter);
	            this.getView().sendFormAction(parentView);
	        }else {
	            parameter.getOpenStyle().setShowType(ShowType.NonModal);
	            this.getView().showForm(parameter);
	        }
	        // The page id is cached after showForm so the next test run can find this page.
	        this.getPageCache().put(KEY_OPENED_PAGE_ID, parameter.getPageId());
        } catch (Exception e) {
        	this.getView().showMessage(String.format(ResManager.loadKDString("测试出错，详细信息：%s", "WorkflowDesignerIDEPlugin_12", "bos-wf-formplugin"), e.getMessage()));
		}
    }
    
    /**
     * Validates the current graph, shows the results and fires the after-check event with them;
     * showBlock(false) runs after both success and failure.
     */
    private void check() {
    	if(!this.checkVerificationPermission()) {
    		return;
    	}
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("graph_json", this.getGraphModel().getBpmnModelJson());
        try {
            List<ValidationError> result = this.validateBpmnModel(content);
            DesignerModelUtil.showProcessValidateInfo(this, result);
            this.fireAfterCheckDigram(result, WorkflowDesignerIDEPlugin.KEY_WFDESIGNER);
        } catch (Exception e) {
        	this.getView().showMessage(String.format(ResManager.loadKDString("校验出错，详细信息：%s", "WorkflowDesignerIDEPlugin_10", "bos-wf-formplugin"), e.getMessage()));
        	log.error(WfUtils.getExceptionStacktrace(e));
        }
        showBlock(false, this.getView());
    }
    
    /**
     * Unlike the other permission checks this one uses a fixed app id rather than
     * getPermissionAppId; subclasses can override it.
     */
    protected boolean checkVerificationPermission() {
    	if(PermissionServiceHelper.hasSpecificPerm(
    			Long.parseLong(RequestContext.get().getUserId()), 
    			"a479ec06000000ac",
    			"wf_model",
    			"47150e89000000ac")) {
    		return true;
    	}else {
    		this.getView().showTipNotification(ResManager.loadKDString("您没有校验的权限。", "WorkflowDesignerIDEPlugin_22", "bos-wf-formplugin"));
    		return false;
    	}
    }
    
    /**
     * Adds a node for a clicked stencil after throttling, config lookup and placement checks. For
     * a template stencil, the template number becomes nodeTemplate and the config's template
     * becomes the real stencil type, whose configuration panel is created if needed. Listeners of
     * beforeAddNode may replace the name.
     */
    private void addNodeToDiagram(String key) {
    	long time = WfUtils.now().getTime();
    	boolean ret = this.validateFrequency(time);
    	if(!ret) {
    		return;
    	}

		StencilConfig config = DesignerModelUtil.getStencilConfig(modelType, key);
		if(config == null) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("添加失败，找不到 %s 的节点配置。", "WorkflowDesignerIDEPlugin_26", "bos-wf-formplugin"), key));
			return;
		}
		
		String template = config.getTemplate();//获取工具箱图标指向的节点模板
    	String tip = this.validateWhenAddNode(key, template);
    	if(WfUtils.isNotEmpty(tip)) {
    		this.getView().showTipNotification(tip,3000);
    		return;
    	}
    	// Stored only after every check has passed, so a rejected attempt does not restart the
    	// one-second window.
    	this.getPageCache().put(KEY_LAST_ADDNODETIME, String.valueOf(time));
    	String stencilType = key;
    	String nodeTemplate = null;
    	if(WfUtils.isNotEmpty(config.getTemplate())) {
    		nodeTemplate = key;
    		stencilType = config.getTemplate();
    		Set<String> newTypes = new HashSet<String>();
    		newTypes.add(stencilType);
    		this.addNodeConfigurePanelIfNecessary(newTypes);
    	}
    	
    	String style = this.getDefaultNodeStyle(key);
    	Map<String, String> nodeInfo = new HashMap<String, String>();
    	nodeInfo.put("name", config.getStencilName());
    	nodeInfo.put("style", style);
    	BeforeAddNodeToDigramEvent evt = new BeforeAddNodeToDigramEvent(this.getView(), WorkflowDesignerIDEPlugin.KEY_WFDESIGNER, "beforeAddNode", 
    			null, nodeInfo);
    	fireCutomeEvent(evt);
    	// A null name from the event keeps the stencil name.
    	String name = evt.getName() == null ? config.getStencilName() : evt.getName();
    	this.getDesigner().addNodeToDiagram(config.getBaseType(),stencilType,nodeTemplate,name,style, config.isContainer());
    }

	/**
	 * Rejects a node add less than 1000 ms after the last accepted one: last 10000 and now 10600
	 * differ by 600, so the add is refused. Synchronous runs and the first call always pass, and a
	 * failure while reading the cache is logged and allowed.
	 */
	private boolean validateFrequency(long time) {
		if(WfUtils.isSyncRun()) {
			return true;
		}
		try {
			String lasttime = this.getPageCache().get(KEY_LAST_ADDNODETIME);
			if(lasttime == null) {
				this.getPageCache().put(KEY_LAST_ADDNODETIME, String.valueOf(time));
				return true;
			}
			if(time - Long.parseLong(lasttime) < 1000) {
				this.getView().showTipNotification(ResManager.loadKDString("您的操作过于频繁，请稍后再试。", "WorkflowDesignerIDEPlugin_25", "bos-wf-formplugin"));
				return false;
			}else {
				return true;
			}
		}catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		return true;
	}
	
    /**
     * Graph style strings: lanes and pools are drawn with horizontal=0, and every other stencil
     * gets wrapped, clipped text with spacing on both sides.
     */
    protected String getDefaultNodeStyle(String stencilType) {
    	if("Lane".equals(stencilType)) {
    		return "html=1;horizontal=0;swimlaneFillColor=white;swimlaneLine=0;strokeColor=#BBBBBB;strokeWidth=1;align=center;";
    	}else if("Pool".equals(stencilType)) {
    		return "html=1;horizontal=0;startSize=20;strokeColor=#BBBBBB;strokeWidth=1;align=center;fillColor=#FFF;";
    	}else {
    		return "whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;";
    	}
    }
    
    /**
     * Besides the superclass work, closes any page cached under the stencil id of each removed
     * cell.
     */
    @Override
    public void afterRemoveCells(List<GraphCell> cells) {
    	super.afterRemoveCells(cells);
    	
    	if(cells != null && !cells.isEmpty()) {
    		for(GraphCell cell : cells) {
    			this.removePageIdCache(cell.getStencil().getId());
    		}
    	}
    }
    
    /**
     * The cached value is split on ';' and its first part used as the page id; the view is closed
     * if still open, and the cache entry is removed in either case.
     */
    private void removePageIdCache(String type) {
    	String data = this.getPageCache().get(type);
    	if(WfUtils.isNotEmpty(data)) {
    		String pageId = data.split(String.valueOf(';'))[0];
    		IFormView view = this.getView().getView(pageId);
    		if(view != null) {
    			view.close();
    		}
    		this.getPageCache().remove(type);
    	}
    }

	/**
	 * Returns a tip that blocks the add, or null to allow it. Only one top-level pool is allowed.
	 * A boundary error event, matched by key or by template, needs a selected node with no
	 * boundary event yet that is a user task or AutoTask; a compensation event is matched by key
	 * only and also accepts CallActivity.
	 */
	protected String validateWhenAddNode(String key, String template) {
		if("Pool".equals(key)) {
			GraphModel graphModel = this.getGraphModel();
			List<GraphCell> children = graphModel.getRootCell().getChildShapes();
			for(GraphCell child : children) {
				if("Pool".equals(child.getStencil().getId())) {
					return ResManager.loadKDString("画布中只能添加一个池", "WorkflowDesignerIDEPlugin_13", "bos-wf-formplugin");
				}
			}
		}else if("BoundaryErrorEvent".equals(key) || "BoundaryErrorEvent".equals(template)) {
			GraphModel graphModel = this.getGraphModel();
			//In a node, only one boundary event node or escape event node can be defined.
			String tip = this.getBoundaryValidate();
			if(WfUtils.isNotEmpty(tip)) {
				return tip;
			}
			//Exception branches can only be added to artificial, bill, and automatic nodes.
			String parentType = this.getSelectionCellType();
			if(BpmnModelUtil.instanceofUserTask(parentType) || "AutoTask".equals(parentType)) {
				return null;
			}
			// Only the wording of the message differs between business-flow models and other
			// models.
			if(graphModel != null && "BizFlowModel".equals(graphModel.getModeType())) {
				return ResManager.loadKDString("异常分支只能添加到人工、单据、自动节点上。", "WorkflowDesignerIDEPlugin_20", "bos-wf-formplugin");
			}
			return ResManager.loadKDString("异常分支只能添加到人工、审批、自动节点上。", "WorkflowDesignerIDEPlugin_14", "bos-wf-formplugin");
		}else if("BoundaryCompensateEvent".equals(key)) {
			//In a node, only one boundary event node or compensate event node can be defined.
			String tip = this.getBoundaryValidate();
			if(WfUtils.isNotEmpty(tip)) {
				return tip;
			}
			//The compensation branch can only be added to artificial, bill, sub-process and automatic nodes.
			String parentType = this.getSelectionCellType();
			if(BpmnModelUtil.instanceofUserTask(parentType) || "AutoTask".equals(parentType) || 
					"CallActivity".equals(parentType)) {
				return null;
			}
			return ResManager.loadKDString("补偿分支只能添加到人工、单据、子流程、自动节点上。", "WorkflowDesignerIDEPlugin_27", "bos-wf-formplugin");
		}
		
		return null;
	}
	
	/**
	 * Scans top-level shapes for a boundary error or compensation event whose attachedToRefId
	 * equals the selected cell id; selectionCellId is the inherited field and must be non-null
	 * here.
	 */
	public String getBoundaryValidate() {
		List<GraphCell> cells = this.getGraphModel().getRootCell().getChildShapes();
		for(GraphCell cell: cells){
			String stencilType = cell.getStencil().getId();
			if("BoundaryCompensateEvent".equals(stencilType) 
					|| "BoundaryErrorEvent".equals(stencilType)) {
				if(selectionCellId.equals(cell.getProperties().get("attachedToRefId"))) {
					return ResManager.loadKDString("一个节点上只能定义一个异常分支节点或者补偿事件节点。", "WorkflowDesignerIDEPlugin_28", "bos-wf-formplugin");
				}
			}
		}
		return null;
	}
	
	/**
	 * Initial setup: build the dynamic panels, expand only the first category, hide save and
	 * publish in non-Chinese sessions, show autotest when allowed, then take the network mutex. A
	 * failure while building the panels is shown, but setup goes on.
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(Boolean.FALSE, WorkflowDesignerIDEPlugin.SHOWVECTOR);
        try {
			this.initDynamicPanels();
		} catch (Exception exception) {
			log.error(String.format("Init dynamic panels failed, the exception: {%s}", WfUtils.getExceptionStacktrace(exception)));
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("左侧节点菜单面板或节点属性配置面板初始化失败，原因：%s", "WorkflowDesignerIDEPlugin_30", "bos-wf-formplugin"),
					exception.getMessage()));
		}
        
        //打开将折叠面板打开第一项，其余折叠
		String categoryNumberStr = getPageCache().get(WorkflowDesignerIDEPlugin.CATEGORYNUMBER);
		// With no cached categories the method returns here, which also skips the button, autotest
		// and mutex steps below.
		if(WfUtils.isEmpty(categoryNumberStr)){
			return;
		}
        List<String> categoryNumbers = SerializationUtils.fromJsonStringToList(categoryNumberStr, String.class);
		String fistCategory = this.getPageCache().get("fistCategory");
		// The first category gets its stencil panel and unfold icon visible and its fold icon
		// hidden; every other category gets the reverse, matching what click toggles.
		for(String categoryNumber : categoryNumbers){
			if(WfUtils.isNotEmpty(fistCategory) && fistCategory.equals(categoryNumber)){
				this.getView().setVisible(Boolean.TRUE, new String[]{String.format(NUMBER_CATEGORY, categoryNumber),String.format(KEY_CATEGORY, UNFOLD, categoryNumber)});
				this.getView().setVisible(Boolean.FALSE, new String[]{String.format(KEY_CATEGORY, FOLD, categoryNumber)});
				continue;
			}
			this.getView().setVisible(Boolean.FALSE, new String[]{String.format(NUMBER_CATEGORY, categoryNumber),String.format(KEY_CATEGORY, UNFOLD, categoryNumber)});
			this.getView().setVisible(Boolean.TRUE,   new String[]{String.format(KEY_CATEGORY, FOLD, categoryNumber)});
		}
		if(Lang.zh_CN != Lang.get()) {
			this.getView().setVisible(false, BTN_SAVE, BTN_PUBLISH);
		}
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		boolean permFlag = PermissionServiceHelper.hasSpecificPerm(
				userId,
				this.getPermissionAppId(),
				"wf_model",
				"1//JGEENPGO0");
		// Autotest shows only for models that are not business flows, outside production, with
		// auto testing enabled and the same permission that click checks.
		if(!BizFlowPluginUtil.isBizFlow(modelType) 
				&& !WfConfigurationUtil.isProdEnvironment()
				&& WfConfigurationUtil.canUseAutoTesting()
				&& permFlag) {//显示模拟测试
			this.getView().setVisible(true, BTN_AUTOTEST);
		}
		initNetMutualExclusion();
	}
	
	/**
	 * When network mutual exclusion is on, requests the 'donothing' lock on the wf_model record.
	 * If it is refused, save and publish are hidden and the reason collected in failInfo is shown;
	 * on success the lock keys are stored in the page cache under the MUTEX_ names.
	 */
	private void initNetMutualExclusion() {
		if(!WfConfigurationUtil.isNetMutuallyExclusiveOpened()) {
			return;
		}
		String modelId = (String) getView().getFormShowParameter().getCustomParam("id");
		if(modelId == null) {
			log.info("id is null.");
			return;
		}
		StringBuilder failInfo = new StringBuilder();
		boolean isAllowed = MutexHelper.require(this.getView(), "wf_model", modelId, "donothing", false, failInfo);
		if(!isAllowed) {	//不能发布、保存
			this.getView().setVisible(false, WorkflowDesignerIDEPlugin.BTN_SAVE, WorkflowDesignerIDEPlugin.BTN_PUBLISH);
			getView().showTipNotification(failInfo.toString());
			return;
		}
		Map<String,String> params = new HashMap<>();
		params.put("MUTEX_ENTITY_KEY", "wf_model");
		params.put("MUTEX_OPER_KEY", "donothing");
		params.put("MUTEX_OBJ_ID", modelId);
		this.getPageCache().put(params);
	}
	
	/**
	 * Supplies the designer's first graph: with modelId it loads the model's BPMN resource in the
	 * request language and turns it into graph XML, also returning the flow type; with graphXmlKey
	 * it returns that map's entries instead. If neither is given the result is an empty map.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
		Object id = params.get("modelId");
		Map<String, Object> result = new HashMap<String, Object> ();
		if(id != null) {
			RepositoryService service = this.getRepositoryService();
			Long modelId = Long.valueOf((String) id);
			ModelEntity model = (ModelEntity) service.getModel(modelId);
			if(model.getBPMNXMLID() != null){
				ResourceEntity resource = service.getResourceById(model.getBPMNXMLID());
				String lang = RequestContext.get().getLang().toString();

				String modelJson = ExtractMultiLanguageWordsUtil.getMultiLanguageResourceData(resource, lang);
				String graphXml = this.getInitGraphXml(modelId, null,null,modelJson,null);
				result.put("graph_xml", graphXml);
				result.put("flowType", model.getType());//流程类型传递到前端
			}else{
				this.getView().showErrorNotification(ResManager.loadKDString("设计器加载失败！该模型没有对应的资源！", "WorkflowDesignerIDEPlugin_4", "bos-wf-formplugin"));
			}
		}else if(params.get("graphXmlKey") != null){
			result.putAll((Map<String, Object>) params.get("graphXmlKey"));
		}
		return result;
	}
	
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }
    
    /**
     * Steps run in this order and any of them can stop with null: id parameter present,
     * before-save listeners allow it, model still exists, pool and lane layout valid, user allowed
     * to operate on the process's org. Only then are the properties copied onto the model and the
     * content saved.
     */
    private ModelEntity saveModel(boolean isPublish) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String modelId = (String)showParameter.getCustomParam("id");
        if (modelId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存页面!", "WorkflowDesignerIDEPlugin_5", "bos-wf-formplugin"));
            return null;
        }
        
        boolean canSave = this.fireBeforeSaveDigram();
        if(!canSave) {
        	return null;
        }
        
        RepositoryService service = this.getRepositoryService();
        ModelEntity model = (ModelEntity) service.getModel(Long.valueOf(modelId));

        if(model == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败！流程已被删除！", "WorkflowDesignerIDEPlugin_6", "bos-wf-formplugin"));
            return null;
        }
        Map<String, Object>  content = new HashMap<String, Object> ();
        GraphModel graphModel = this.getGraphModel();
        String result = this.validatePoolAndLane(graphModel);
        if(result != null) {
        	this.getView().showTipNotification(result);
        	return null;
        }
        // Geometry from the client designer is merged into graphModel before its JSON is taken, so
        // the saved positions match what the user sees.
        this.updateGeometry(graphModel);
        content.put("graph_json", graphModel.getBpmnModelJson());
        // node_1 holds the process-level properties; orgUnitId is read from it and must be present
        // for the permission check.
        Map<String, Object> properties = graphModel.getCellProperties("node_1");
        Object orgUnitId = properties.get("orgUnitId");
        if(!this.canDoOperation(Long.valueOf(orgUnitId.toString()))) {
			this.getView().showErrorNotification(WFMultiLangConstants.getNotAdminForOperation());
			return null;
		}
        //Update basic process properties
        this.updateProcessProperties(model, properties);
        service.saveModel(model, content);
        // The changed flag is cleared only after the service's saveModel returned without
        // throwing.
        this.clearDataChanged();
        return model;
    }

	/**
	 * If a pool is used, make sure that swimlanes are inside the pool, all other nodes are inside its swimlanes
	 * and the pool contains at least one swimlane.
	 * @param graphModel
	 * @return the tip when the check fails, otherwise null
	 */
	private String validatePoolAndLane(GraphModel graphModel) {
		// Only top-level shapes are checked. With a pool, any top-level lane or other node fails,
		// and the pool needs at least one child; without a pool, a top-level lane fails. Example:
		// [Pool, UserTask] fails with the nodes-in-lanes tip, while [UserTask, EndEvent] passes.
		GraphCell root = graphModel.getRootCell();
		List<GraphCell> cells = root.getChildShapes();
		String poolId = null;
		boolean hasPool = false, hasLaneNotInPool = false, hasNodesNotInPool = false;
		for(GraphCell cell : cells) {
			String stencilId = cell.getStencil().getId();
			if("Pool".equals(stencilId)) {
				hasPool = true;
				// With several top-level pools the id of the last one is kept.
				poolId = cell.getResourceId();
			}else if("Lane".equals(stencilId)) {
				hasLaneNotInPool = true;
			}else {
				hasNodesNotInPool = true;
			}
		}
		if(hasPool) {
			if(hasLaneNotInPool) {
				return ResManager.loadKDString("泳道需要添加到池中。", "WorkflowDesignerIDEPlugin_16", "bos-wf-formplugin");
			}
			if(hasNodesNotInPool) {
				return ResManager.loadKDString("当前流程中使用了池，所有节点需要添加到池的泳道中。", "WorkflowDesignerIDEPlugin_17", "bos-wf-formplugin");
			}
			GraphCell pool = graphModel.getGraphCell(poolId);
			if(pool.getChildShapes().isEmpty()) {
				return ResManager.loadKDString("池中至少需要添加一个泳道。", "WorkflowDesignerIDEPlugin_18", "bos-wf-formplugin");
			}
		}else if(hasLaneNotInPool) {
			return ResManager.loadKDString("泳道需要添加到池中。", "WorkflowDesignerIDEPlugin_16", "bos-wf-formplugin");
		}
		return null;
	}

	/**
	 * Only properties present in node_1 overwrite model fields; absent ones keep their stored
	 * values. The application id changes only when entraBillId is present and resolves to a
	 * non-empty id.
	 */
	private void updateProcessProperties(ModelEntity model, Map<String, Object> properties) {
		Object name = properties.get("name");
        Object businessId = properties.get("businessId");
        Object description = properties.get("documentation");
        Object entraBill = properties.get("entraBill");
        Object entraBillId = properties.get("entraBillId");
        Object orgUnitId = properties.get("orgUnitId");
        String applicationId = "";
        if(name != null) {
        	model.setName(name.toString());
        }
        if(businessId != null) {
        	model.setBusinessId(businessId.toString());
        }
        if(description != null) {
        	model.setDescription(description.toString());
        }
        if(entraBill != null) {
        	model.setEntraBill(entraBill.toString());
        }
        if(entraBillId != null) {
        	//如果配置了业务单据则修改应用ID
        	model.setEntraBillId(entraBillId.toString());
        	applicationId = WfUtils.getApplicationIdByBillId(entraBillId.toString());
        }
        if(orgUnitId != null) {
        	model.setOrgUnitId(Long.valueOf(orgUnitId.toString()));
        }
        //保存关联单据ID的同时保存应用ID
        if(!WfUtils.isEmpty(applicationId)) {
        	model.setApplicationId(applicationId);
        }
	}

	/**
	 * Reads the designer's current graph_json from the client content, turns it into a GraphCell
	 * tree and copies its geometry into graphModel.
	 */
	protected void updateGeometry(GraphModel graphModel) {
		Map<String, Object> data = this.getDesigner().getContent();
        String graphJson = (String) data.get("graph_json");
        GraphCell graphRoot = (GraphCell) SerializationUtils.fromJsonString(graphJson, GraphCell.class);
        graphModel.updateGraphGeometry(graphRoot);
	}

    /**
     * JSON parse failures are logged and a null model is passed on to validateProcesses, whose
     * result is returned as is.
     */
    private List<ValidationError> validateBpmnModel(Map<String, Object> content) {
        String graphJson = (String) content.get("graph_json");

        BpmnModel bpmnModel = null;
        try {
            bpmnModel = DesignerModelUtil.getBpmnModel(graphJson);
        } catch (JsonProcessingException e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        } catch (IOException e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        
        return this.getRepositoryService().validateProcesses(bpmnModel, null);
    }
    
    @Override
    protected String getDesignerFormId() {
        return "ide_workflowdesigner";
    }

    /**
     * Handles the deployment confirm form's result: validation results arrive as a JSON string and
     * are shown first; status 'S' reports success and fires the after-publish event, 'E+' lists
     * entity errors and 'E' reports a general failure. Null return data is ignored.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if(null == returnData){
            return;
        }
        if(WorkflowDesignerIDEPlugin.ACTIONID_PUBLISH.equals(actionId)){
            Map<String, Object> param = (Map<String, Object>) returnData;
            List<ValidationError> validateResults = null;
            Object strResults = param.get("validateResults");
            if(WfUtils.isNotEmptyString(strResults)) {
            	validateResults = SerializationUtils.fromJsonStringToList(strResults.toString(), ValidationError.class);
            	DesignerModelUtil.showProcessValidateInfo(this, validateResults);
            }
            String status = (String) param.get("status");
            
            if("S".equals(status)) {
            	this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "WorkflowDesignerIDEPlugin_7", "bos-wf-formplugin"), 3000);
            	this.fireAfterPublishDigram(param, WorkflowDesignerIDEPlugin.KEY_WFDESIGNER);
            }else if("E+".equals(status)) {
            	this.getView().showErrorNotification(this.spliceErrorNotification(validateResults));
            }else if("E".equals(status)) {
            	this.getView().showErrorNotification(ResManager.loadKDString("发布失败。", "WorkflowDesignerIDEPlugin_9", "bos-wf-formplugin"));
            }
            
        }
    }
    
    /**
     * Joins only business-flow entity errors, each naming the node and the entity, separated by
     * newlines; other error kinds are left out, and a null or empty list gives an empty string.
     */
    private String spliceErrorNotification(List<ValidationError> validateResults) {
    	StringBuilder sBuilder = new StringBuilder();
    	if(validateResults != null && WfUtils.isNotEmptyForCollection(validateResults)) {
    		for(int i = 0; i < validateResults.size(); i++) {
    			ValidationError error = validateResults.get(i);
    			if(error.isBizFlowEntityValidError()) {
    				sBuilder.append(String.format(ResManager.loadKDString("[%1$s]节点无[%2$s]实体，不允许发布。", "WorkflowDesignerIDEPlugin_29", 
    						"bos-wf-formplugin"), error.getActivityId(), error.getEntityNumber()));
    				if(i < validateResults.size()-1) {
    					sBuilder.append("\n");
    				}
    			}
    		}
    	}
    	return sBuilder.toString();
    	
    }
    
    /**
     * Tells the client designer this page is closing, then lets the superclass run, then drops the
     * node-add throttle time.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e){
        Map<String, Object> param = new HashMap<>();
        param.put("pageId", this.getView().getPageId());
        this.getDesigner().notify("close", param, this.getView());
        super.beforeClosed(e);
        this.getPageCache().remove(KEY_LAST_ADDNODETIME);
    }
    
	/***** end methods for basic operations: save/publish/check/testing/addNode *****/
	
	@Override
    protected String getType() {
        return "designer";
    }
	
	/**
	 * App id used for the save, publish and autotest permission checks, resolved from the current
	 * view.
	 */
	private String getPermissionAppId() {
		return ProcessInstancePluginUtil.getPermissionAppId(this.getView());
	}
}
