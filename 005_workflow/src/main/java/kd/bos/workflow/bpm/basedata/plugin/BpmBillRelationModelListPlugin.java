/*
 * Switches bill relation configurations on and off from the list. When the enable or disable item
 * is clicked, it takes the primary keys of the selected rows and checks the user's permission item
 * for that action. It then loads the bpm_billrelationmodel records, sets their "enable" field to
 * '1' or '0' and writes an operation log listing each record as name-number. Finally it saves the
 * records, shows a success notice and refreshes the list. beforeDoOperation cancels the
 * framework's StatusConvert enable and disable operations and refuses Modify when more than one
 * row is selected.
 */
package kd.bos.workflow.bpm.basedata.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.Modify;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 单据关系列表界面插件
 */
public class BpmBillRelationModelListPlugin extends AbstractListPlugin implements ClickListener {

    /**
     * 启用
     */
    public static final String BTN_ENABLE = "enable";

    /**
     * 禁用
     */
    public static final String BTN_DISABLE = "disable";

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The item key selects the branch; keys other than "enable" and "disable" do nothing here,
        // whether or not rows are selected.
        String key = evt.getItemKey();
        ListView view = (ListView) this.getView();
        ListSelectedRowCollection rows = view.getSelectedRows();
        if (!rows.isEmpty()) {
            // Keys are copied in selection order, so three selected rows give a three-element
            // array that is passed to load.
            Object[] pkArr = new Object[rows.size()];
            for(int i=0;i<rows.size();i++){
                pkArr[i]=rows.get(i).getPrimaryKeyValue();
            }
            // Collects "name-number," for every record; the trailing comma is cut off with
            // substring before the text goes into the log message, so "A-001,B-002," becomes
            // "A-001,B-002".
            StringBuilder sblog=new StringBuilder();
            // Each branch checks its own permission item: enable or disable.
            if (BTN_ENABLE.equals(key)) {
                // 启用
                if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "194JD185SVFC","bpm_billrelationmodel", "4730fc5d000000ac")){
                    // Without the permission the method returns before anything is loaded, so no
                    // record is changed or logged.
                    this.getView().showTipNotification(ResManager.loadKDString("无“单据关系配置”的“启用”权限，请联系管理员。", "BpmBillRelationModelListPlugin_1", "bos-wf-formplugin", new Object[0]));
                    return;
                }
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("bpm_billrelationmodel");
                DynamicObject[] objs = BusinessDataServiceHelper.load(pkArr, entityType);
                for (DynamicObject obj : objs) {
                    // The flag is stored as the char '1' for enabled and '0' for disabled,
                    // matching the disable branch below.
                    obj.set("enable", '1');
                    sblog.append(obj.get("name")).append('-').append( obj.get("number")).append(',');
                }
                String enableName = ResManager.loadKDString("启用", "BpmBillRelationTypeListPlugin_11", "bos-wf-formplugin", new Object[0]);
                // In this branch the log entry is written before save, whereas the disable branch
                // saves first and then logs.
                WfUtils.addLog("bpm_billrelationmodel",enableName,String.format(ResManager.loadKDString("关系配置%1$s被%2$s。", "BpmBillRelationTypeListPlugin_15", "bos-wf-formplugin", new Object[0]),sblog.substring(0,sblog.length()-1),enableName));
                BusinessDataServiceHelper.save(entityType, objs);
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "BpmBillRelationTypeListPlugin_5", "bos-wf-formplugin", new Object[0]), 3000);
                // Reloads the list so the changed enable column is shown.
                view.updateView();
            } else if (BTN_DISABLE.equals(key)) {
                // 禁用
                if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "194JD185SVFC","bpm_billrelationmodel", "47160c2b000000ac")){
                    this.getView().showTipNotification(ResManager.loadKDString("无“单据关系配置”的“禁用”权限，请联系管理员。", "BpmBillRelationModelListPlugin_2", "bos-wf-formplugin", new Object[0]));
                    return;
                }
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("bpm_billrelationmodel");
                DynamicObject[] objs = BusinessDataServiceHelper.load(pkArr, entityType);
                for (DynamicObject obj : objs) {
                    obj.set("enable", '0');
                    sblog.append(obj.get("name")).append('-').append( obj.get("number")).append(',');
                }
                BusinessDataServiceHelper.save(entityType, objs);
                String disableName = ResManager.loadKDString("禁用", "BpmBillRelationTypeListPlugin_9", "bos-wf-formplugin", new Object[0]);
                WfUtils.addLog("bpm_billrelationmodel",disableName,String.format(ResManager.loadKDString("关系配置%1$s被%2$s。", "BpmBillRelationTypeListPlugin_15", "bos-wf-formplugin", new Object[0]),sblog.substring(0,sblog.length()-1),disableName));
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "BpmBillRelationTypeListPlugin_6", "bos-wf-formplugin", new Object[0]), 3000);
                view.updateView();
            }
        } else if (BTN_ENABLE.equals(key) || BTN_DISABLE.equals(key)) {
            // With nothing selected, only the enable and disable items produce this notice; other
            // items are ignored.
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BpmBillRelationTypeListPlugin_1", "bos-wf-formplugin", new Object[0]), 3000);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        Object key = evt.getSource();
        if (key instanceof Modify) {
            //修改特殊校验
            List<Object> list = collectionToList(evt.getListSelectedData());
            // Modify goes ahead with zero or one selected row and is cancelled with a notice for
            // two or more.
            if(list.size()>1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BpmBillRelationTypeListPlugin_7", "bos-wf-formplugin", new Object[0]), 3000);
                evt.setCancel(Boolean.TRUE);
                return;
            }
        }else if (key instanceof StatusConvert) {
            StatusConvert sc = (StatusConvert) key;
            // StatusConvert operations keyed enable or disable are cancelled, because the flag for
            // these buttons is changed in itemClick instead.
            if (BTN_ENABLE.equals(sc.getOperateKey()) || BTN_DISABLE.equals(sc.getOperateKey())) {
                evt.setCancel(true);
                return;
            }
        }
    }
    
    /**
     * Each primary key is cast to Long, so the selected rows must carry Long keys; the list keeps
     * iteration order and is empty for an empty selection.
     */
    public static List<Object> collectionToList(ListSelectedRowCollection key){
        List<Object> list=new ArrayList<>();
        Iterator<ListSelectedRow> iterator = key.iterator();
        while (iterator.hasNext()){
            ListSelectedRow next = iterator.next();
            Long id = (Long) next.getPrimaryKeyValue();
            list.add(id);
        }
        return list;
    }
}
