/*
 * Checks, when the check button is clicked, that the bill entity number typed into the form has a
 * business model record and both PC and mobile view pages, then reports the result as a
 * notification. checkBillProperties reads the number, and getEntityIdByNumber maps it to the
 * billId of the matching wf_billsubjectmodel row. The repository service then looks up the bill
 * subject for that id, the management service returns the PC pages, and BillPagePluginUtil derives
 * the mobile pages from that PC list. The first failed step ends the check with its tip, and every
 * message text comes from getFormatTipsStr.
 */
package kd.bos.workflow.support.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单据属性检测插件。
 */
public class CheckBillPropertyPlugin extends AbstractWorkflowPlugin {
    
    /**
     * 检测按钮。
     */
    private static final String BUTTON_CHECK = "button_check";
    
    /**
     * 单据编码。
     */
    private static final String ENTITYNUMBER = "entitynumber";
    
    /**
     * 单据ID。
     */
    private static final String BILLID = "billId";

    /**
     * 业务模型标识。
     */
    private static final String ENTITYID = "wf_billsubjectmodel";

    /**
     * 提示信息：请输入参数。
     */
    private static final String PARAM_TIPS = "param_tips";
    
    /**
     * 提示信息：单据编码不存在，请确认。
     */
    private static final String EXIST_TIPS = "exist_tips";

    /**
     * 提示信息：【PC端查看页面属性】不存在。
     */
    private static final String CHECK_PC_TIPS = "check_pc_tips";

    /**
     * 提示信息：【移动端查看页面属性】不存在。
     */
    private static final String CHECK_MOB_TIPS = "check_mob_tips";

    /**
     * 提示信息：单据属性检验通过。
     */
    private static final String CHECK_PASS_TIPS = "check_pass_tips";
    
    /**
     * 监听页面按钮点击事件。
     */
    @Override
    public void registerListener(EventObject e) {
        // Only the check button is registered, so click receives events from that control alone.
        this.addClickListeners(new String[] {BUTTON_CHECK });
    }

    /**
     * 页面按钮点击事件处理。
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        // equals is called on the constant, so a control whose key is null just fails the match
        // instead of throwing.
        if (BUTTON_CHECK.equals(ctrl.getKey())) {
            // 单据属性检测
            checkBillProperties();
        }
    }
    
    /**
     * 单据属性检测。
     */
    private void checkBillProperties() {
        String entitynumber = (String) this.getModel().getValue(ENTITYNUMBER);
        // A null or empty entity number stops here with the "please enter parameters" tip, and no
        // query runs.
        if (StringUtils.isNotEmpty(entitynumber)) {
            // May be null when no business model row matches the number; the subject lookup below
            // then decides whether the EXIST tip appears.
            String entityId = getEntityIdByNumber(entitynumber);
            BillSubjectModelEntity entity = this.getWFService().getRepositoryService().findBillSubject(entityId);
            // No bill subject for the id means the number is unknown to the workflow models, so
            // the EXIST tip is shown instead of the page checks.
            if (Objects.nonNull(entity)) {
                logger.info(String.format("billId[%s]--billName[%s]", entity.getBillId(), entity.getBillName()));
                
                // 检测PC界面属性
                List<Map<String, Object>> pcData = this.getWFService().getManagementService().getBillPageByType(entityId, "BillFormModel");
                // The PC check comes first because the mobile lookup takes pcData as input; with
                // no PC pages the mobile check is never reached.
                if(CollectionUtils.isEmpty(pcData)) {
                    this.getView().showTipNotification(getFormatTipsStr(CHECK_PC_TIPS));
                    return;
                }
                
                // 检测移动端界面属性
                List<Map<String, Object>> mobData = BillPagePluginUtil.getBillPagesForMob(pcData, entityId, true, entitynumber, null);
                // Both page lists must be non-empty before the success notification is shown.
                if(CollectionUtils.isEmpty(mobData)) {
                    this.getView().showTipNotification(getFormatTipsStr(CHECK_MOB_TIPS));
                    return;
                }
                
                // 界面属性检测通过
                this.getView().showSuccessNotification(getFormatTipsStr(CHECK_PASS_TIPS));
            } else {
                this.getView().showTipNotification(getFormatTipsStr(EXIST_TIPS));
            }
        } else {
            this.getView().showTipNotification(getFormatTipsStr(PARAM_TIPS));
        }
    }
    
    /**
     * 获取流程引擎接口。
     *
     * @return the WorkflowService
     */
    protected WorkflowService getWFService() {
        // The service is fetched from ServiceFactory on each call rather than kept in a field.
        return ServiceFactory.getService(WorkflowService.class);
    }

    /**
     * 根据实体编码获取实体id。
     */
    private String getEntityIdByNumber(String entityNumber) {
        String entityId = null; // 业务模型标识

        // 构建查询条件
        List<QFilter> qFilters = new ArrayList<QFilter>();
        // Matches rows whose entitynumber field equals the input exactly.
        qFilters.add(new QFilter(ENTITYNUMBER, "=", entityNumber));
        // 根据实体编码查询业务模型数据
        DynamicObjectCollection dyCollections = this.getWFService().getManagementService().getBillSubjectModelData(ENTITYID, 0, 10, qFilters, null);
        // Only the first returned row is used; its billId is read as a String and any further rows
        // are ignored, and with no rows the method returns null.
        if (CollectionUtils.isNotEmpty(dyCollections)) {
            entityId = (String) dyCollections.get(0).get(BILLID);
        }

        return entityId;
    }
    
    /**
     * 格式化提示信息字符串。
     * 
     * @param type 哪种类型的提示信息
     * @return String 提示信息字符串
     */
    private String getFormatTipsStr(String type) {
        // Starts empty, so a type that matches none of the five keys returns an empty string.
        String tips = "";
        // The branches are separate ifs, but the keys are distinct, so at most one assigns tips;
        // String.format with a lone %s returns the text unchanged before it goes to ResManager
        // with its resource id.
        if (PARAM_TIPS.equals(type)) {
            // 请输入参数
            tips = ResManager.loadKDString(
                    String.format("%s", "请输入参数。"), "CheckBillPropertyPlugin_1",
                    "bos-wf-formplugin", new Object[0]);
        }
        if (EXIST_TIPS.equals(type)) {
            // 单据编码不存在，请确认
            tips = ResManager.loadKDString(
                    String.format("%s", "单据编码不存在，请确认。"), "CheckBillPropertyPlugin_2",
                    "bos-wf-formplugin", new Object[0]);
        }
        if (CHECK_PC_TIPS.equals(type)) {
            // 【PC端查看页面属性】不存在
            tips = ResManager.loadKDString(String.format("%s",
                    "【PC端查看页面属性】不存在。"), "CheckBillPropertyPlugin_3",
                    "bos-wf-formplugin", new Object[0]);
        }
        if (CHECK_MOB_TIPS.equals(type)) {
            // 【移动端查看页面属性】不存在
            tips = ResManager.loadKDString(String.format("%s",
                    "【移动端查看页面属性】不存在。"), "CheckBillPropertyPlugin_4",
                    "bos-wf-formplugin", new Object[0]);
        }
        if (CHECK_PASS_TIPS.equals(type)) {
            // 单据属性检验通过
            tips = ResManager.loadKDString(String.format("%s",
                    "单据属性检验通过。"), "CheckBillPropertyPlugin_5",
                    "bos-wf-formplugin", new Object[0]);
        }
      
        return tips;
    }
}
