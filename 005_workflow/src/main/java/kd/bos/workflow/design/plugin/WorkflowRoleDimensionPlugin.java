/*
 * Edits a workflow role's filter dimensions as rows of an entry grid, each holding a base data
 * object in basedatafield and a label in index. On creation it writes a help text, then rebuilds
 * rows from the JSON dimension list passed by the caller, resolving each entity number against
 * bos_entityobject. When the role has base data reference records and the form is not a copy, rows
 * whose dimension a participant model of the role already uses are locked. The add and remove
 * toolbar items keep at most four rows and renumber labels after deletion. The F7 selector hides
 * objects already chosen, and OK returns the filled rows to the parent as JSON.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;

/**
 * 工作流引擎插件：工作流维度设置
 **/
public class WorkflowRoleDimensionPlugin extends AbstractWorkflowPlugin implements BeforeF7SelectListener {

    private static final String BASEDATAFIELD = "basedatafield";

    private static final String ENTRYENTITY = "entryentity";

   private static final String INDEX = "index";

    @Override
    public void initialize(){
        super.initialize();
        // OK and cancel clicks are handled in click; items of both toolbars are routed to
        // itemClick.
        this.addClickListeners(new String[]{"btncancel","btnok"});
        this.addItemClickListeners(new String[]{"advcontoolbarap", "operationcolumnap"});
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the field makes beforeF7Select run before each lookup opens.
        final BasedataEdit formmetaBasedata = this.getControl("basedatafield");
        formmetaBasedata.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        final StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("1、增加维度配置后，将按照审批组织和增加的筛选维度（如城市、费用类型等）对工作流角色审批人进行筛选；",
                "WorkflowRoleDimensionPlugin_1", "bos-wf-formplugin", new Object[0]));
        sb.append("\n");
        sb.append(ResManager.loadKDString("2、最多允许增加4个筛选维度；", "WorkflowRoleDimensionPlugin_7",
                "bos-wf-formplugin", new Object[0]));
        sb.append("\n");
        sb.append(ResManager.loadKDString("3、筛选维度的数据范围为：基础资料类型业务对象；", "WorkflowRoleDimensionPlugin_8",
                "bos-wf-formplugin", new Object[0]));
        sb.append("\n");
        sb.append(ResManager.loadKDString("4、已使用的工作流角色只允许增加筛选维度，不允许删除筛选维度，请谨慎保存；", "WorkflowRoleDimensionPlugin_9",
                "bos-wf-formplugin", new Object[0]));
        sb.append("\n");
        sb.append(ResManager.loadKDString("5、增加维度配置后，将在“工作流角色”—>“人员明细”中动态增加对应列，该列上设置的值，将作为工作流角色在流程节点上计算参数人时的筛选依据。",
                "WorkflowRoleDimensionPlugin_10", "bos-wf-formplugin", new Object[0]));
        sb.append("\n");
        // The help text is set before the dimensions check, so it shows even when no dimensions
        // were passed in.
        this.getModel().setValue("largetextfield", sb.toString());
        final FormShowParameter fsp = this.getView().getFormShowParameter();

        final String dimensions = (String) fsp.getCustomParam("dimensions");
        // Without a dimensions parameter the grid stays empty and nothing below runs.
        if (WfUtils.isEmpty(dimensions)) {
            return;
        }

        Boolean isCopy = false;
        final String copyParam = (String) fsp.getCustomParam("iscopy");
        // A missing iscopy parameter keeps false; otherwise Boolean.valueOf yields true only for
        // "true" in any case.
        isCopy = WfUtils.isEmpty(copyParam) ? isCopy : Boolean.valueOf(copyParam);

        final List<RoleDimension> rdList = (List) SerializationUtils.fromJsonStringToList(dimensions, RoleDimension.class);
        if (!rdList.isEmpty()) {
            // Rows are created up front and then filled by position 0..n-1, so list order becomes
            // grid order.
            this.getModel().batchCreateNewEntryRow("entryentity", rdList.size());
        }
        Set<String> usedDimensionList = new HashSet<String>(4);
        Boolean isUsed = false;

        final Object roleId = this.getView().getFormShowParameter().getCustomParam("roleid");
        // Any base data reference record for the role marks it as used, and only then is the used
        // dimension set loaded.
        final List<BaseDataRefRecordEntity> entities = this.getManagementService().getBaseDataRefEntities("workflowRole",
                (Long) roleId);
        if (WfUtils.isNotEmptyForCollection(entities)) {
            isUsed = true;
            usedDimensionList = this.getUsedDimensionSet((Long) roleId);
        }
        int i = 0;
        final List<String> list = new ArrayList<String>(rdList.size());
        for (final RoleDimension rd : rdList) {
            list.add(rd.getEntityNumber());
        }
        // One query loads every listed entity number, and the map then lets each dimension be
        // found by number.
        final DynamicObject[] objList = BusinessDataServiceHelper.load("bos_entityobject", "name, number",new QFilter[] { new QFilter("number", "in", (Object)list) });
        final Map<String,DynamicObject> objMap = new HashMap<String,DynamicObject>(objList.length);
        DynamicObject[] array = objList;
        for (int length = array.length, j = 0; j < length; ++j) {
            final DynamicObject obj = array[j];
            objMap.put(obj.getString("number"), obj);
        }
        StringBuilder delNumber = new StringBuilder();
        for (final RoleDimension rd : rdList) {
            final String entityNumber = rd.getEntityNumber();
            // A number with no matching object sets the field to the map's null result and is
            // collected below for the error message.
            this.getModel().setValue("basedatafield", (Object)objMap.get(entityNumber), i);
            this.getModel().setValue("index",rd.getIndex(), i);

            if (objMap.containsKey(entityNumber)) {
                // Locking needs all three conditions: not a copy, role in use, and this dimension
                // found in a participant model; a locked row also gets candelete false, which
                // removeDimension checks.
                if (!isCopy && isUsed && usedDimensionList.contains(rd.getEntityNumber())) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[] { "basedatafield" });
                    this.getModel().setValue("candelete", Boolean.valueOf(false), i);
                }
            }
            else {
                // Each missing number is followed by a separator, for example "a、b、" for two
                // missing numbers.
                delNumber = delNumber.append(entityNumber).append("、");
            }
            ++i;
        }
        if (delNumber.length() != 0) {
            // The substring drops the trailing separator, turning "a、b、" into "a、b".
            this.getView().showErrorNotification(String
                    .format(ResManager.loadKDString("number为%s的元数据不存在，请调整维度设置。","WorkflowRoleDimensionPlugin_6", "bos-wf-formplugin", new Object[0]), new Object[] { delNumber.substring(0, delNumber.length() - 1) }));
        }
    }

    /**
     * 收集该角色在参与人模型中已使用的维度编码
     */
    private Set<String> getUsedDimensionSet(final Long roleId) {
        // Gathers the key sets of the JSON maps in the role's participant models;
        // afterCreateNewData tests entity numbers against these keys.
        final Set<String> usedDimensionSet = new HashSet<String>(4);
        final List<ParticipantModelEntity> participantModels = this.getRepositoryService().findEntitiesByFilters("wf_participantmodel", new QFilter[] { new QFilter("roleid", "=", roleId) });
        for (final ParticipantModelEntity model : participantModels) {
            final String field = model.getDimensionField();
            // Models with an empty dimension field add nothing.
            if (WfUtils.isNotEmpty(field)) {
                final Map<String,String> infoMap = (Map<String,String>) SerializationUtils.fromJsonString(field, (Class) Map.class);
                usedDimensionSet.addAll(infoMap.keySet());
            }
        }
        return usedDimensionSet;
    }



    @Override
    public void itemClick(final ItemClickEvent evt) {
        // Any other toolbar item is ignored.
        switch (evt.getItemKey()) {
            case "add": {
                this.addDimension();
                break;
            }
            case "remove": {
                this.removeDimension();
                break;
            }
            default:
                break;
        }
    }

    private void removeDimension() {
        final EntryGrid grid = this.getControl("entryentity");
        final int[] selectRows = grid.getEntryState().getSelectedRows();
        if (selectRows.length > 0) {
            boolean canDelete = true;
            // Once one row is false, the && short-circuit skips reading the candelete flag of the
            // later rows.
            for (final int index : selectRows) {
                canDelete = canDelete && (Boolean) this.getModel().getValue("candelete", index);
            }
            // Every selected row's candelete flag is checked; the selected rows are deleted only
            // when all of them are true.
            if (canDelete) {
                this.getModel().deleteEntryRows("entryentity", selectRows);
            }
            else {
                this.getView().showTipNotification(ResManager.loadKDString("已使用角色不允许删除原有维度", "WorkflowRoleDimensionPlugin_3",
                        "bos-wf-formplugin", new Object[0]));
            }
        }
        else {
            // With no selection only a tip is shown, passed 1000 as its second argument.
            this.getView().showTipNotification(ResManager.loadKDString("请先选中数据。", "WorkflowRoleDimensionPlugin_4",
                    "bos-wf-formplugin", new Object[0]), Integer.valueOf(1000));
        }
    }



    private void addDimension() {
        final int size = this.getModel().getEntryRowCount("entryentity");
        // The limit of four rows is enforced only here, when a row is added.
        if (size == 4) {
            this.getView().showTipNotification(ResManager.loadKDString("最多允许增加4个筛选维度", "WorkflowRoleDimensionPlugin_2",
                    "bos-wf-formplugin", new Object[0]));
        }
        else {
            // The returned value is the new row's zero-based position, so the label is one-based:
            // after three rows the new row at position 3 gets "dimension4".
            int index = this.getModel().createNewEntryRow("entryentity");
            int i = index + 1;
            this.getModel().setValue("index", (Object)("dimension" + i), index);
        }
    }

    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        // Relabels every remaining row from one so labels stay gapless; deleting the second of
        // three rows leaves "dimension1" and "dimension2".
        int size = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < size;i++){
            int j = i + 1;
            this.getModel().setValue("index", "dimension" + j, i);
        }

    }
    @Override
    public void click(final EventObject evt) {
        // Only btnok is handled here; other clicks fall through.
        final Control ctrl = (Control) evt.getSource();
        final String key = ctrl.getKey();
        if ("btnok".equals(key)) {
            final int size = this.getModel().getEntryRowCount("entryentity");
            final List<RoleDimension> list = new ArrayList<RoleDimension>(size);
            for (int i = 0; i < size; ++i) {
                final DynamicObject obj = (DynamicObject) this.getModel().getValue("basedatafield", i);
                // Rows with no object chosen are skipped, so empty rows never reach the parent.
                if (!WfUtils.isNullObject(obj)) {

                    final String index = (String) this.getModel().getValue("index", i);
                    final RoleDimension rd = new RoleDimension(obj.getString("number"), index);
                    list.add(rd);
                }
            }
            // The JSON list of RoleDimension values is what the parent receives, followed by
            // closing this view.
            this.getView().returnDataToParent((Object) SerializationUtils.toJsonString(list));
            this.getView().close();
        }
    }



    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final int rowCount = this.getModel().getEntryRowCount("entryentity");
        final Set<Object> removeId = new HashSet<Object>(4);
        // Collects the ids of objects in every row, including the row being edited, so its current
        // value is hidden from the list too.
        for (int i = 0; i < rowCount; ++i) {
            final Object basedatafield  =  this.getModel().getValue("basedatafield", i);
            if (!WfUtils.isNullObject((DynamicObject)basedatafield)) {
                removeId.add(((DynamicObject)basedatafield).get("id"));
            }
        }
        final List<QFilter> qFilter = new ArrayList<QFilter>(1);
        // The "not in" filter on those ids means one base data object cannot be picked for two
        // dimensions.
        qFilter.add(new QFilter("id", "not in", removeId));
        beforeF7SelectEvent.setCustomQFilters(qFilter);
        FormShowParameter param = beforeF7SelectEvent.getFormShowParameter();
        param.setCaption(ResManager.loadKDString("维度","WorkflowRoleDimensionPlugin_5",
                "bos-wf-formplugin",new Object[0]));
    }
}
