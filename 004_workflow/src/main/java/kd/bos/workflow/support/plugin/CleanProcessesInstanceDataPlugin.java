/*
 * Removes process instance data left behind for an entity number whose entity metadata can no
 * longer be found. click requires a non-empty entity number, asks MetadataServiceHelper for the
 * entity type, and calls cleanProcessesData only when the type is missing. An entity that still
 * resolves gets a tip that nothing needs clearing, and other lookup failures show an error with
 * the stack trace. cleanProcessesData passes the entity number and a sourceFlag to the same
 * service method the bill number cleaner uses.
 */
package kd.bos.workflow.support.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 清除流程实例(实体丢失，数据残留)数据工具插件。
 */
public class CleanProcessesInstanceDataPlugin extends AbstractWorkflowSupportPlugin {

    /**
     * 日志打印。
     */
    private static Log logger = LogFactory.getLog(CleanProcessesInstanceDataPlugin.class);

    /**
     * 清除按钮。
     */
    private static final String BUTTON_CLEAN = "button_clean";


    /**
     * 监听页面按钮点击事件。
     */
    @Override
    public void registerListener(EventObject e) {
        // Only the clean button is registered for clicks.
        this.addClickListeners(new String[] {BUTTON_CLEAN });
    }


    /**
     * 页面按钮点击事件处理。
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        if (BUTTON_CLEAN.equals(ctrl.getKey())) {
            IDataModel model = this.getModel();
            Object entitynumberObj = model.getValue("entitynumber");
            // An absent entity number stops with a tip before any metadata lookup.
            if (checkParams(entitynumberObj)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请输入实体编码", "CleanProcessesInstanceDataPlugin_1", "bos-wf-formplugin", new Object[0]));
                return;
                }

            // The value is known to be non-null here, so String.valueOf gives its text rather than
            // "null".
            String entitynumber = String.valueOf(entitynumberObj);
            try {
                // Data is cleaned only when the entity no longer resolves: a null type or the
                // lookup's business exception (entity not found) counts as the entity being gone,
                // while any other lookup exception stops without cleaning.
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entitynumber);
                if (null == mainEntityType) {
                    this.cleanProcessesData(entitynumberObj);
                    return;
                }
            } catch (KDBizException e) {
                this.cleanProcessesData(entitynumberObj);
                return;
            } catch (Exception e) {
                logger.error("metadata lookup failed: " + entitynumber, e);
                this.getView().showErrMessage(
                        ResManager.loadKDString("清除失败。", "CleanProcessesInstanceDataPlugin_4", "bos-wf-formplugin", new Object[0]),
                        ResManager.loadKDString(String.format("%s%s", "原因描述：", WfUtils.getExceptionStacktrace(e)), "CleanHistoricalProcessesDataPlugin_4", "bos-wf-formplugin", new Object[0]));
                return;
            }
            // Reached only when the lookup returned a type, meaning the entity still exists and
            // its data is left alone.
            this.getView().showTipNotification(
                    ResManager.loadKDString("实体编码仍存在，无需清除。", "CleanProcessesInstanceDataPlugin_2", "bos-wf-formplugin", new Object[0]));
        }


    }


    private void cleanProcessesData(Object entitynumberObj) {
        logger.info("execete business logic: clean processes data");

        Map<String, Object> params = new HashMap<String, Object>();
        // The null branch does not apply when called from click, which has already rejected a null
        // value.
        params.put("entitynumber", entitynumberObj == null ? "" : String.valueOf(entitynumberObj));
        // Unlike the bill number cleaner, this request also carries sourceFlag set to
        // sourceflag_entitynumber next to the entitynumber entry.
        params.put("sourceFlag", "sourceflag_entitynumber");

        try {
            // Any exception is caught and shown as an error message with its stack trace.
            this.getWorkflowSupportToolService().cleanHistoricalProcessesData(params);
            this.getView().showSuccessNotification(ResManager.loadKDString("清除成功。", "CleanProcessesInstanceDataPlugin_3", "bos-wf-formplugin", new Object[0]));
        } catch (Exception e1) {
            this.getView().showErrMessage(
                    ResManager.loadKDString("清除失败。", "CleanProcessesInstanceDataPlugin_4", "bos-wf-formplugin", new Object[0]),
                    ResManager.loadKDString(String.format("%s%s", "原因描述：", WfUtils.getExceptionStacktrace(e1)), "CleanHistoricalProcessesDataPlugin_4", "bos-wf-formplugin", new Object[0]));
        }
    }

    /**
     * 判断输入参数是否为空。
     */
    private boolean checkParams(Object entitynumberObj) {
        // Only null or a zero-length string form counts as empty; for example " " has length 1 and
        // passes.
        if (Objects.isNull(entitynumberObj) || String.valueOf(entitynumberObj).length() == 0) {
            return true;
        } else {
            return false;
        }
    }

}
