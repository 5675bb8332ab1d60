/*
 * A selection dialog for workflow nodes. The opener passes the nodes as a JSON array string under
 * the custom parameter "nodes". After the form is created, each node becomes one grid row holding
 * its id and name. When OK is clicked, the id and name of the first selected row go back to the
 * parent as a map and the dialog closes. If no row is selected, the dialog shows a tip and stays
 * open.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * The same instance listens to both buttons and to the grid's row clicks. The click method below
 * reacts only to btnok.
 */
public class WfBackNodeSelectPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        // 注册事件
        Button btnok = this.getView().getControl("btnok");
        btnok.addClickListener(this);

        Button btncancel = this.getView().getControl("btncancel");
        btncancel.addClickListener(this);

        // Grid row clicks are delivered to this plugin as a RowClickEventListener.
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eo) {

        // A null or empty string skips the whole block, so the grid stays empty and OK can only
        // show the tip.
        String nodesStr = (String) this.getView().getFormShowParameter().getCustomParam("nodes");

        if (WfUtils.isNotEmpty(nodesStr)) {
            // Each node map (a node of the model) carries its "id" and "name". The id is stored as
            // nodeid and is returned to the parent as "id".
            List<Map<String, Object>> nodes = SerializationUtils.fromJsonStringToList(nodesStr, Map.class);
            IDataModel model = this.getModel();
            if (!nodes.isEmpty()) {
                // All rows are created in one batch before the loop. This is why index i can
                // address row i directly; for example, three nodes give rows 0, 1 and 2, filled in
                // list order.
                model.batchCreateNewEntryRow(ENTRYENTITY, nodes.size());

                Iterator<Map<String, Object>> iter = nodes.iterator();
                int i = 0;
                while (iter.hasNext()) {
                    Map<String, Object> node = iter.next();
                    this.getModel().setValue("nodeid", node.get("id"), i);
                    this.getModel().setValue("nodename", node.get("name"), i);
                    i++;
                }
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        if (key.equalsIgnoreCase("btnok")) {
            this.returnDataToParent();
        }
    }

    private void returnDataToParent() {
        AbstractGrid grid = this.getControl(ENTRYENTITY);
        // Only the first selected index is read, so any further selected rows are ignored. Both
        // values are cast to String.
        int[] rowIndexs = grid.getEntryState().getSelectedRows();
        if (rowIndexs.length > 0) {
            Map<String, String> ret = new HashMap<>();
            ret.put("id", (String) this.getModel().getValue("nodeid", rowIndexs[0]));
            ret.put("name", (String) this.getModel().getValue("nodename", rowIndexs[0]));
            // Data is handed back before the view closes, so the parent's close callback receives
            // this map.
            this.getView().returnDataToParent(ret);
            this.getView().close();
        } else {
            // The tip shows for 3000 ms. Nothing is returned and the dialog stays open for another
            // choice.
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择节点。", "WfBackNodeSelectPlugin_1", "bos-wf-formplugin", new Object[0]), 3000);
        }
    }

}
