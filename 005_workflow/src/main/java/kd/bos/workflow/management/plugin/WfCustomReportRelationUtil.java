/*
 * Builds the show parameters for the dimension selector and for basedata F7 lists, so that a
 * calling plugin can open either of them. openWindow copies a FilterDimemsionParam into the
 * selector's custom parameters and registers the calling plugin as the close callback. The
 * selector's result therefore reaches that plugin's closedCallBack under ACTION_REFERFILTER.
 * createShowListForm stands apart from this flow and only shapes a list parameter for the caller
 * to show.
 */
package kd.bos.workflow.management.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.workflow.engine.impl.cmd.task.BasedataFormListType;
import kd.bos.workflow.management.plugin.basedatafiltertools.FilterDimemsionParam;

/**
 * Opens the role dimension selector and the basedata lists it picks constants from.
 */
public class WfCustomReportRelationUtil {

    /** The dimension selector form (its plugin is FilterDimemsionsPlugin). */
    public static final String FORM_FILTERDIMENSIONS = "wf_filterdimensions";

    /** Action id the selector returns its choice under. */
    public static final String ACTION_REFERFILTER = "referfilter";

    private WfCustomReportRelationUtil() {
    }

    /**
     * The F7 list of a basedata entity in the given list style (a BasedataFormListType number).
     */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int listType) {
        // The helper is always asked for a multi-select list here; setMultiSelect below then
        // applies the caller's real choice.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entityNumber, true, listType);
        // Replaces the helper's form id with the one BasedataFormListType maps listType to, so the
        // list opens in the requested style.
        parameter.setFormId(BasedataFormListType.fromNumber(listType).getFormId());
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }

    /**
     * Opens the dimension selector for the plugin's form, with the earlier choice preset; its
     * choice comes back to the plugin's closedCallBack under ACTION_REFERFILTER.
     */
    public static void openWindow(AbstractFormPlugin plugin, FilterDimemsionParam params) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("filterdimension", params.getFilterDimension());
        customParams.put("entityNumber", params.getEntityNumber());
        // The model is sent only when present, so a null model leaves no bpmnModel key at all.
        if (params.getModelJson() != null) {
            customParams.put("bpmnModel", params.getModelJson());
        }
        FilterDimemsionParam.SelectInfo selectInfo = params.getSelectInfo();
        // Without an earlier choice, none of the three option keys is sent.
        if (selectInfo != null) {
            customParams.put("radio_option", selectInfo.getSelectType());
            customParams.put("name_option", selectInfo.getShowName());
            customParams.put("info_option", selectInfo.getParseInfo());
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_FILTERDIMENSIONS);
        // Without a control name, the caption is left as the form's own.
        if (params.getControlName() != null) {
            parameter.setCaption(params.getControlName());
        }
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback points at the plugin passed in, so that plugin must handle
        // ACTION_REFERFILTER in its closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(plugin, ACTION_REFERFILTER));
        plugin.getView().showForm(parameter);
    }
}
