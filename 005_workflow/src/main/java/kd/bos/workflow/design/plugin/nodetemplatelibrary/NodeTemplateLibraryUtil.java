/*
 * Recognises the preset node template groups by fixed id strings, and checks through a query
 * whether a group exists with no parent (parent 0 or null).
 */
package kd.bos.workflow.design.plugin.nodetemplatelibrary;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 节点模板库分组工具类
*/  
                   
public class NodeTemplateLibraryUtil {

    // 节点模板库中的预置分组id
    public final static String GROUPID_SYSTEMNODE= "1392695779386227712";
    public final static String GROUPID_HRNODE = "1392710806595991552";
    public final static String GROUPID_SHAREDNODE = "1392710537170679808";

    /**
     * Holds only static members and is not instantiated.
     */
    private NodeTemplateLibraryUtil() {
    }

    /**
     * 是否系统节点分组
     * @param selectedId 选择的Id
     * @return 是系统节点分组时返回 true
     */
    public static boolean isSystemNodeGroup(String selectedId) {
        // Plain string comparison, so null or any other text returns false.
        return GROUPID_SYSTEMNODE.equals(selectedId) ;
    }

    /**
     * 是否预置分组
     * @param selectedId 选择的Id
     * @return 是预置分组时返回 true
     */
    public static boolean isSystemInitializationGroup(String selectedId) {
        // True for any of the three preset group ids.
        return GROUPID_SYSTEMNODE.equals(selectedId) || GROUPID_HRNODE.equals(selectedId) || GROUPID_SHAREDNODE.equals(selectedId) ;
    }

    /**
     * 是否二级分组（父分组为空的分组）
     * @param selectedIdStr 选择的Id
     * @return 存在该id且无父分组的分组时返回 true
     */
    public static boolean isSecondaryGroup(String selectedIdStr) {
        // 父分组为 0 或为空
        QFilter qFilter1 = new QFilter("parent", "=", 0L).or("parent", "is null", null);
        // An empty or null id is queried as 0.
        long selectedId = WfUtils.isEmpty(selectedIdStr)?0L :Long.parseLong(selectedIdStr);
        QFilter qFilter2 = new QFilter("id", "=", selectedId);
        QFilter[] qFilters = { qFilter1,qFilter2};
        // Both filters must hold: the id matches and the group's parent is 0 or null.
        return QueryServiceHelper.exists("wf_nodetemplategroup", qFilters);
    }
}
