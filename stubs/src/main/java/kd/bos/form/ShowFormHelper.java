/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Builds the show parameter of a list of an entity, to browse it or to pick from it. */
public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entityId, boolean isLookUp) {
        return createShowListForm(entityId, isLookUp, 0);
    }

    public static ListShowParameter createShowListForm(String entityId, boolean isLookUp, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        parameter.setFormId(isLookUp ? "bos_listf7" : "bos_list");
        parameter.setLookUp(isLookUp);
        parameter.getOpenStyle().setShowType(isLookUp ? ShowType.Modal : ShowType.MainNewTabPage);
        return parameter;
    }
}
